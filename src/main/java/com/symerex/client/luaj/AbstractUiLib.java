/*
 * Exposes a Lua 'ui' library whose functions load UI bundles, show elements and dialogs, navigate
 * and pick contacts, and lets scripts read and write element attributes through metatables on
 * userdata wrappers. Attribute names are mapped to integer ids and values are converted between
 * Lua and Java types in both directions. Attribute writes and table data updates are not applied
 * at once: they are collected into one batch, handed to the scheduler, and then run on the UI
 * thread by a subclass hook. UI events come back through the UiDelegate methods, which queue the
 * matching Lua callback with its arguments on the scheduler. Subclasses supply the platform parts:
 * bitmaps, showing elements and dialogs, the debug flag and contact lookup.
 */
package com.symerex.client.luaj;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Sys;
import com.symerex.client.ui.UiBundle;
import com.symerex.client.ui.UiDelegate;
import com.symerex.client.ui.UiElement;
import com.symerex.client.ui.UiElementFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.luaj.vm2.LuaBoolean;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

/**
 * Lua library functions that interface directly with 
 * the User Interface through a UiDelegate.
 */
public abstract class AbstractUiLib extends ZeroArgFunction implements UiDelegate {


	// Class ids used by fromNativeValue
	static final int
		CLASS_STRING = 0,
		CLASS_BYTE = 1,
		CLASS_CHAR = 2,
		CLASS_SHORT = 3,
		CLASS_INTEGER = 4,
		CLASS_LONG = 5,
		CLASS_FLOAT = 6,
		CLASS_DOUBLE = 7,
		CLASS_BOOLEAN = 8,
		CLASS_STRINGARRAY = 9;

	
	// The function index values for the 'ui' library table
	private static final int
		LOAD           =  0,
		SHOW           =  1,
		NOOP           =  5,
		TABLE_SETDATA  =  6,
		ALERT          =  7,
		NAVIGATE       =  8,
		LOADSHOW       =  9,
		ADDRBOOK       = 10,
		BACK           = 11,
		BACKENABLE     = 12;


	// The function index values for the uibundle and uielement metatables
	private static final int
		UIBUNDLE_INDEX   = 2,
		UIELEMENT_INDEX  = 3,
		UIELEMENT_NEWINDEX  = 4;


	// Loaded metatables used by common code
	static LuaTable uibundle_metatable;
	/**
	 * Metatable set on every UiElement userdata; its __index and __newindex route attribute reads
	 * and writes to UiLibFunction. Static and reassigned by each constructor, so all wrappers use
	 * the tables from the most recently built library.
	 */
	static LuaTable uielement_metatable;
	static LuaValue noop_element;
	
	
	// Lua key constants
	static final LuaValue STYLE = LuaValue.valueOf("style");
	/**
	 * Row key naming the template a table row uses; rows without it get "default".
	 */
	static final LuaValue TEMPLATE = LuaValue.valueOf("template");


	// The transitions constants
	public static final int
		FADE            = 0,
		FLIP            = 1,
		REVEAL          = 2,
		SLIDE_LEFT      = 3,
		SLIDE_RIGHT     = 4,
		SLIDE_UP        = 5,
		SLIDE_DOWN      = 6;

	
	// The attribute names array, must match ATTR_VALUES
	public static final String[] ATTR_NAMES = {
		"noop",
		"name",
		"visible",
		"text",
		"url",
		"checked",
		"minvalue",
		"maxvalue",
		"position",
		"percentage",
		"templates",
		"data",
		"player",
		"onclick",
		"onchange",
		"onrowselect",
		"onrowclick",
		"onrowchange",
		"placeholder",
		"transition",
		"date",
		"onpick",
		"labels",
		"urls",
		"selected",
		"onswipe",
		"onloaded",
		"setdata",
		"minwindow",
		"maxwindow",
		"fullscreen",
		"imgdata",
		"pages",
		"page",
		"tabs",
		"enabled",
		"onlongpress",
		"onrowlongpress",
	};
	
	
	// The attribute values
	public static final int[] ATTR_VALUES = {
		0,   // noop
		1,   // name
		2,   // visible
		3,   // text
		4,   // url
		5,   // checked
		6,   // minvalue
		7,   // maxvalue
		8,   // position
		9,   // percentage
		10,  // templates
		11,  // data
		12,  // player
		13,  // onclick
		14,  // onchange
		15,  // onrowselect
		16,  // onrowclick
		17,  // onrowchange
		18,  // placeholder
		19,  // transition
		20,  // date
		21,  // onpick
		22,  // labels
		23,  // urls
		24,  // selected
		25,  // onswipe
		26,  // onloaded
		27,  // setdata
		28,  // minwindow
		29,  // maxwindow
		30,  // fullscreen
		31,  // imgdata
		32,  // pages
		33,  // page
		34,  // tabs
		35,  // enabled
		36,  // onlongpress
		37,  // onrowlongpress
	};


	// The transition type names, must match *_* values
	static final String[] TRANSITION_TYPES = {
		"fade",         // FADE = 0
		"flip",         // FLIP = 1
		"reveal",       // REVEAL = 2
		"slideleft",    // SLIDE_LEFT = 3
		"slideright",   // SLIDE_RIGHT = 4
		"slideup",      // SLIDE_UP = 5
		"slidedown",    // SLIDE_DOWN = 6
	};
	
	
	// Hashed lookup tables for values above.	
	static Hashtable transitions = new Hashtable();
	/**
	 * Attribute name to id as a Lua table, so checkattribute can look up a LuaValue key directly;
	 * attrs holds the same mapping keyed by Java String for optattribute.
	 */
	static LuaTable attributes = new LuaTable();
	static Hashtable attrs = new Hashtable();
	
	/**
	 * Fills the lookup tables once at class load. ATTR_VALUES[i] equals i for every entry, so an
	 * attribute id can also index ATTR_NAMES, as invalidTypeError and the template toString do.
	 */
	static
	{
		int i;
		for ( i=0; i<ATTR_NAMES.length; i++ )
		{
			attributes.set( ATTR_NAMES[i], ATTR_VALUES[i] );
			attrs.put( ATTR_NAMES[i], new Integer( ATTR_VALUES[i] ) );
		}
		// Each transition name maps to its array index, which equals the matching FADE..SLIDE_DOWN
		// constant; for example "slideup" maps to 5.
		for ( i=0; i<TRANSITION_TYPES.length; i++ )
			transitions.put( TRANSITION_TYPES[i], new Integer(i));
	}
	

	// Hashed lookup table for class to class id mapping.
	static Hashtable classid;
	
	/**
	 * Class objects cached for userdata type checks; those not filled by the static block below
	 * are loaded on first use by the code that needs them.
	 */
	static Class stringClass;
	static Class byteClass;
	static Class characterClass;
	static Class shortClass;
	static Class integerClass;
	static Class longClass;
	static Class floatClass;
	static Class doubleClass;
	static Class booleanClass;
	static Class stringArrayClass;
	static Class uiElementClass;
	static Class uiBundleClass;
	static Class mobiTableClass;
	static Class playbackClass;
	
	/**
	 * The position of each class in CLASSES becomes its id, so the order must match the CLASS_*
	 * constants used by fromNativeValue. The fields are still null at this point, so each ternary
	 * takes the loadClass branch.
	 */
	static
	{
		classid = new Hashtable();
		Class[] CLASSES = new Class[] {
			stringClass != null? stringClass:
				(stringClass = loadClass( "java.lang.String" )),
			byteClass != null? byteClass:
				(byteClass = loadClass( "java.lang.Byte" )),
			characterClass != null? characterClass:
				(characterClass = loadClass( "java.lang.Character" )),
			shortClass != null? shortClass:
				(shortClass = loadClass( "java.lang.Short" )),
			integerClass != null? integerClass:
				(integerClass = loadClass( "java.lang.Integer" )),
			longClass != null? longClass:
				(longClass = loadClass( "java.lang.Long" )),
			floatClass != null? floatClass:
				(floatClass = loadClass( "java.lang.Float" )),
			doubleClass != null? doubleClass:
				(doubleClass = loadClass( "java.lang.Double" )),
			booleanClass != null? booleanClass:
				(booleanClass = loadClass( "java.lang.Boolean" )),
			stringArrayClass != null? stringArrayClass:
				(stringArrayClass = loadClass( "[Ljava.lang.String;" )),
		};
		for ( int i=0; i<CLASSES.length; i++ )
			classid.put( CLASSES[i], new Integer(i) );
	}

	
	protected final Sys sys;
	/**
	 * The batch of pending changes currently open; null means the next queued change starts a new
	 * batch and schedules it.
	 */
	private QueuedSysPropertyChanges changes = null;


	/**
	 * Builds the metatables that give bundle and element userdata their Lua behaviour; the
	 * functions carry opcodes that UiLibFunction.invoke switches on.
	 */
	protected AbstractUiLib( Sys sys, UiElementFactory uiElementFactory )
	{
		this.sys = sys;

		// set lua tables
		uibundle_metatable = new LuaTable();
		uibundle_metatable.set( INDEX, new UiLibFunction( env, "uibundle_index", UIBUNDLE_INDEX, this ) );
		uielement_metatable = new LuaTable();
		uielement_metatable.set( INDEX, new UiLibFunction( env, "uielement_index", UIELEMENT_INDEX, this ) );
		uielement_metatable.set( NEWINDEX, new UiLibFunction( env, "uielement_newindex", UIELEMENT_NEWINDEX, this ) );
		LuaValue noop = new UiLibFunction( env, "noop", NOOP, this );
		LuaTable noop_metatable = new LuaTable();
		noop_metatable.set( INDEX, noop  );
		noop_metatable.set( NEWINDEX, noop );
	}


	/** Main entry point to load this library into the global environment and set package loaded values. */
	public LuaValue call() {
		// create the 'ui' table of library functions
		LuaTable ui = new LuaTable();
		// Only these eight operations are reachable by name from Lua; the index, newindex and
		// setdata opcodes are reached only through the metatables.
		ui.set( "load",   new UiLibFunction( env, "load",   LOAD,   this ) );
		ui.set( "show",   new UiLibFunction( env, "show",   SHOW,   this ) );
		ui.set( "alert",  new UiLibFunction( env, "alert",  ALERT,  this ) );
		ui.set( "navigate",   new UiLibFunction( env, "navigate",   NAVIGATE,   this ) );
		ui.set( "loadshow",  new UiLibFunction( env, "loadshow",  LOADSHOW,  this ) );
		ui.set( "addrbook",  new UiLibFunction( env, "addrbook",  ADDRBOOK,  this ) );
		ui.set( "back",   new UiLibFunction( env, "back",   BACK,   this ) );
		ui.set( "backenable",   new UiLibFunction( env, "backenable",   BACKENABLE,   this ) );
		// Registers the table both as the global 'ui' and as a loaded package, so require("ui")
		// returns this same table.
		env.set( "ui", ui );
		PackageLib.instance.setIsLoaded( "ui", ui );
		return ui;
	}


	/**
	 * Default finds no bundle, so ui.load raises an error unless a subclass overrides this.
	 */
	protected UiBundle loadBundle( String name )
	{
		return null;
	}

	protected void navigate(LuaValue[] args){}

	protected void loadshow( String name, LuaFunction onLoaded, LuaFunction onChange, LuaFunction onBack )
	{
	}

	protected void alert( String name, LuaFunction onLoaded  , LuaFunction onCancel )
	{
	}
	
	protected void allowBackNavigation(boolean enabled){}
	
	protected void navigateBack(){}

	/**
	 * Get the uibundle value as a lua value.
	 * @param bundle the UiBundle to wrap.
	 * @return userdata wrapping the bundle with the uibundle metatable
	 */
	public LuaValue getUiBundle( UiBundle bundle )
	{
		return userdataOf( bundle, uibundle_metatable );
	}

	
	/**
	 * Get the class object for a class by string name.
	 * @param className String containing the class name.
	 * @return Class corresponding to the string
	 */
	static Class loadClass( String className ) 
	{
		// Class.forName on a missing class is turned into NoClassDefFoundError, an Error, so
		// callers do not need a checked-exception handler.
		try {
			return Class.forName( className );
		} catch ( ClassNotFoundException cnfe ) {
			throw new NoClassDefFoundError( cnfe.getMessage() );
		}
	}

	
	// Operators
	
	
	/** 
	 * Look up an attribute in the global attributes library, 
	 * or raise an error if not found.
	 */
	int checkattribute( LuaValue key ) {
		// Attribute names not in the table give a non-number value. In debug builds that raises a
		// Lua error; otherwise the name is logged and id 0 ("noop") is returned, which both
		// coercion methods treat through their default case.
		LuaValue v = attributes.get( key );
		if ( ! v.isnumber() ) {
			if ( ! isDebug() )
			{
				sys.log.log( "SysUi: unknown attribute: " + key );
				return 0;					
			}
			error( "Invalid attribute " + key );
		} 
		return v.toint();
	}

	
	/**
	 * Looks up by Java string and returns defval for unknown names; toTableTemplates uses this to
	 * fall back to 5 ("checked") for an unrecognised column attribute.
	 */
	int optattribute( String key, int defval ) {
		Integer value = (Integer) attrs.get( key );
		return value != null? value.intValue(): defval;
	}

	
	/** Coerce the attribute value from java into a lua value. */
	LuaValue coercePropertyJavaToLua( int attributeid, Object value ) {
		// Converts a value from UiElement.getProperty into what Lua reads for the attribute.
		// String attributes use toString and map null to nil; numeric ones go through
		// fromNativeValue; boolean ones give false for anything that is not a Boolean; any other
		// attribute reads as nil.
		switch (attributeid) {
		case 4:  // url
		case 1:  // name
		case 3:  // text
			return value != null? valueOf( value.toString() ): NIL;
		case 6:  // minvalue
		case 7:  // maxvalue
		case 8:  // position
		case 9:  // percentage
		case 20: // date
		case 24: // selected
		case 32: // pages
		case 33: // page
			return fromNativeValue( value );
		case 2:  // visible
		case 35: // enabled
		case 5:  // checked
		case 30: // fullscreen
			return value instanceof Boolean? 
				valueOf( ((Boolean)value).booleanValue() ): FALSE;
		default:
			return NIL;
		}
	}

	
	/** Coerce the value from luajava into an attribute. */
	Object coercePropertyLuaToJava( int attributeid, LuaValue value ) {
		// Checks the Lua value's type for the attribute and converts it into the Java object
		// passed to setProperty; a wrong type raises a Lua error through invalidTypeError naming
		// the attribute.
		switch (attributeid) {
		case 4:  // url
		case 3:  // text
		case 1:  // name
		case 18: // placeholder
			if ( ! value.isnil() && ! value.isstring() )
				invalidTypeError( value, attributeid );
			// Nil is allowed for string attributes and becomes null.
			return ! value.isnil()? value.checkjstring(): null;
		case 2:  // visible
		case 5:  // checked
		case 35: // enabled
		case 30: // fullscreen
			if ( ! value.isboolean() )
				invalidTypeError( value, attributeid );
			return value.checkboolean()? Boolean.TRUE: Boolean.FALSE;
		case 28: // minwindow
		case 29: // maxwindow
		case 6:  // minvalue
		case 7:  // maxvalue
		case 9:  // percentage
		case 8:  // position
		case 24: // selected
		case 32: // pages
		case 33: // page
			if ( ! value.isnumber() )
				invalidTypeError( value, attributeid );
			// Picks the narrowest Java type: 3 becomes Integer(3), a whole number beyond int range
			// becomes Long, and 2.5 becomes Double(2.5).
			return ( value.isint()? 
					new Integer( value.toint() ): 
					( value.islong()? 
						new Long( value.tolong() ): 
						( value.isnumber()?
							(Object) new Double( value.todouble() ):
							new Integer( 0 )
						)
					)
				);
		case 10: // templates
			if ( !value.istable() )
				invalidTypeError( value, attributeid );
			return toTableTemplates( value.checktable() );
		case 11: // data
			if ( !value.istable() )
				invalidTypeError( value, attributeid );			
			return toTableData( value.checktable() );
		case 12: // player
			// Nil is accepted and gives null from optuserdata; anything else must be
			// Media$Playback userdata.
			if ( ! value.isnil() ) {
				checkclass: {
					Class cls;
					// The Playback class is loaded on first use and cached in the static field.
					if ( playbackClass == null ) {
						cls = playbackClass = loadClass( "com.symerex.client.sys.Media$Playback" );
					} else {
						cls = playbackClass;
					}					
					if ( value.isuserdata( cls ) )
						break checkclass;
					invalidTypeError( value, attributeid );
				}
			}
			return value.optuserdata( null );
		case 13: // onclick
		case 14: // onchange
		case 15: // onrowselect
		case 16: // onrowclick
		case 17: // onrowchange
		case 21: // onpick
		case 25: // onswipe
		case 26: // onloaded
		case 36: // onlongpress
		case 37: // onrowlongpress
			if ( ! value.isfunction() )
				invalidTypeError( value, attributeid );
			return value.optfunction( null );
		case 19: // transition
			if ( ! value.isstring() )
				invalidTypeError( value, attributeid );
			// Returns the transition's Integer index, or null for a name not in TRANSITION_TYPES.
			return transitions.get( value.tojstring() );
		case 22: // labels
		case 23: // urls
			if ( ! value.istable() )
				invalidTypeError( value, attributeid );
			return toStrings( value.checktable() );
		// Numbers are taken as seconds and scaled to milliseconds, so 1000 becomes a Date at
		// 1000000 ms; any other value yields the current time.
		case 20: // date
			return value.islong()?
				new Date( value.tolong() * 1000 ):
				Calendar.getInstance().getTime();
		case 31: // imgdata
			if ( ! value.isnil() && ! value.isstring() )
				invalidTypeError( value, attributeid );			
			// The string's bytes are handed to the subclass to decode into a platform bitmap; nil
			// clears it with null.
			return ! value.isnil()?
				createBitmap( checkByteSegment( value ) ):
				null;
		case 34: // tabs
			if ( !value.istable() )
				invalidTypeError( value, attributeid );			
			return toTabControl( value.checktable() );
		default:
			return NIL;
		}
	}


	/**
	 * Copies the list part 1..n; nil entries become null.
	 */
	private String[] toStrings( LuaTable t )
	{
		int n = t.length();
		String[] strings = new String[n];
		for ( int i=0; i<n; i++ )
			strings[i] = t.get(i+1).optjstring( null );
		return strings;
	}

	/**
	 * Convert a lua table of named templates into table templates.
	 * Each template is a list of "name.attribute" column specs
	 * with an optional 'style' entry; the style defaults to the template name.
	 */
	private Hashtable toTableTemplates( LuaTable t )
	{
		// Keys are template names; entries whose value is not a table are skipped.
		Hashtable templates = new Hashtable();
		LuaValue[] keys = t.keys();
		int n = keys.length;
		for ( int i=0; i<n; i++ )
		{
			String key = keys[i].tojstring();
			LuaValue value = t.get( keys[i] );
			if ( value.istable() )
			{
				LuaTable table = value.checktable();
				int m = table.length();
				LuaString[] names = new LuaString[m];
				int[] attributes = new int[m];
				for ( int j=0; j<m; j++ )
				{
					// Each column spec is "name.attribute": "title.text" gives name "title" with
					// attribute 3, while "icon" with no dot keeps the whole string as name and
					// defaults to attribute 5.
					String namedotattr = table.get(j+1).tojstring();
					final int dot = namedotattr.indexOf('.');
					String name = namedotattr;
					int attr = 5;
					if ( dot >= 0 )
					{
						name = namedotattr.substring( 0, dot );
						attr = optattribute( namedotattr.substring(dot+1), 5 );
					}
					names[j] = LuaValue.valueOf( name );
					attributes[j] = attr;
				}
				LuaValue style = table.get(STYLE);
				// The style falls back to the template's own key when the table has no 'style'
				// entry.
				templates.put( key, createTableTemplate( names, attributes, !style.isnil()? style.tojstring(): key ) );					
			}			
		}
		return templates;
	}

	
	/**
	 * Overridable factory so a subclass can supply its own template implementation.
	 */
	protected MobiTableTemplate createTableTemplate( LuaString[] names, int[] attributes, String s )
	{
		return new MobiTableTemplateImpl( names, attributes, s );
	}

	
	/**
	 * Convert a lua list of row tables into table rows, 
	 * numbering the rows from 1.
	 */
	private MobiTableRow[] toTableData( LuaTable t )
	{
		// Rows are numbered from 1 to match Lua list positions; a non-table entry is passed on as
		// null.
		int n = t.length();
		MobiTableRow[] rows = new MobiTableRow[n];
		for ( int i=0; i<n; i++ )
			rows[i] = createTableRow( t.get(i+1).opttable(null), i+1 );
		return rows;
	}

	private TabControl toTabControl( final LuaTable t )
	{
		// Returns a view over the Lua table rather than a copy, so the tab items and selection are
		// read from the table each time these methods are called.
		return new TabControl()
		{
			/* (non-Javadoc)
			 * @see com.symerex.client.luaj.AbstractUiLib.TabControl#getTabItems()
			 */
			public TabItem[] getTabItems()
			{
				return toTabElements( t );
			}

			/* (non-Javadoc)
			 * @see com.symerex.client.luaj.AbstractUiLib.TabControl#getSelected()
			 */
			public int getSelected()
			{
				// The 'selected' key defaults to 1, the first tab.
				return t.get("selected").optint(1);
			}			
		};
	}

	
	private TabItem[] toTabElements( LuaTable t )
	{
		int n = t.length();
		TabItem[] elements = new TabItem[n];
		for ( int i=0; i<n; i++ )
			elements[i] = createTabElement( t.get(i+1).opttable(null) );
		return elements;
	}

	
	protected TabItem createTabElement( LuaTable t )
	{
		return new TabElementImpl( t );
	}


	ByteSegment checkByteSegment( LuaValue data )
	{
		// Builds the segment from the LuaString's backing array, offset and length, so only that
		// slice of the array is described.
		LuaString val = data.checkstring();
		return new ByteSegment( val.m_bytes, val.m_offset, val.m_length );
	}
	
	
	protected abstract Object createBitmap( ByteSegment seg );
	
	
	abstract protected boolean isDebug();
	
	
	protected abstract void showElement( UiElement el );
	

	/**
	 * error raises a Lua error, so callers do not continue past a failed check.
	 */
	void invalidTypeError( LuaValue value, int attributeid ) 
	{
		error("Invalid lua type \"" + value.typename() + "\" for attribute \"" + ATTR_NAMES[attributeid] + "\"");
	}


	protected MobiTableRow createTableRow( LuaTable t, int index )
	{
		return new MobiTableRowImpl( t, index );
	}


	/**
	 * Uses rawget so metatables on the table are ignored; each entry is converted with tojstring.
	 */
	private static String[] toArray( LuaTable t ) 
	{
		String[] array = new String[t.length()];		
		for ( int i=0; i<array.length; i++ ) 
			array[i] = t.rawget( i+1 ).tojstring();
		return array;
	}

	
	/**
	 * Builds a Lua list with the strings at positions 1..n.
	 */
	private static LuaTable fromArray( String[] array ) {
		LuaTable t = new LuaTable( array.length, 0 );
		for ( int i=0; i<array.length; i++ ) 
			t.rawset( i+1, LuaString.valueOf( array[i] ) );
		return t;
	}

	
	/** 
	 * Convert a java value to a lua value that makes sense.
	 * Convert a java value into the appropriate numeric lua value,
	 * and use strings for string and anything else. 
	 * Used for uielement properties and table row cell values.
	 */
	static public LuaValue fromNativeValue( Object obj ) 
	{
		// Dispatch uses the exact runtime class, so a subclass of a listed class falls through to
		// toString. For example, Integer 5 maps to id 4 and returns the number 5, and a String[]
		// {"a","b"} becomes the Lua list {"a","b"}.
		if ( obj == null ) 
			return NIL;
		Integer id = (Integer) classid.get( obj.getClass() );
		if ( id != null ) 
		{
			switch (id.intValue()) 
			{
				case CLASS_BYTE:     return valueOf( ((Byte) obj).byteValue());
				case CLASS_CHAR:     return valueOf( ((Character) obj).charValue());
				case CLASS_SHORT:    return valueOf( ((Short) obj).shortValue());
				case CLASS_INTEGER:  return valueOf( ((Integer) obj).intValue());
				case CLASS_LONG:     return valueOf( ((Long) obj).longValue() );
				case CLASS_FLOAT:    return valueOf( ((Float) obj).floatValue() );
				case CLASS_DOUBLE:   return valueOf( ((Double) obj).doubleValue() );
				case CLASS_BOOLEAN:  return valueOf( ((Boolean) obj).booleanValue() );
				case CLASS_STRINGARRAY: return fromArray( (String[]) obj );
			}
		}
		// Strings (id 0) and any class without an id end up here and are converted with toString().
		return valueOf( obj.toString() );
	}

	
	/**
	 * The first change after a batch was handed off creates a new batch and schedules it; later
	 * changes append to the same list until the scheduler runs it, so several writes in one script
	 * step are applied together.
	 */
	private void queueSetUielementProperty( UiElement uielement, int attributeid, Object javavalue ) 
	{
		if ( changes == null )  {
			changes = new QueuedSysPropertyChanges();
			sys.schedule.queue( changes, null, 1L );
		}
		changes.list.addElement( new SysPropertyChange( uielement, attributeid, javavalue ) );
	}


	/**
	 * Same batching as attribute writes, so table data updates keep their order relative to
	 * attribute changes.
	 */
	private void queueSetDataChange( MobiTable table, MobiTableRow[] data, int start, int delete )
	{
		if ( changes == null )  {
			changes = new QueuedSysPropertyChanges();
			sys.schedule.queue( changes, null, 1L );
		}
		changes.list.addElement( new SetDataChange( table, data, start, delete ) );
	}


	/**
	 * This needs to run on the platform's UI thread.
	 */
	protected void runQueuedSysPropertyChangesOnUiThread( QueuedSysPropertyChanges list )
	{
		// Default runs the batch on the calling thread; subclasses override this to post it to the
		// UI thread.
		list.run();
	}


	public void onContactPick( LuaFunction callback, String name, String phoneno, String emailid )
	{
		// Missing contact fields are passed to Lua as nil; a null callback means the event is
		// dropped.
		if ( callback != null )
			queueCallback( callback, varargsOf( 
				name != null? valueOf( name ): NIL,
				phoneno != null? valueOf( phoneno ): NIL,
				emailid != null? valueOf( emailid ): NIL
			) );
	}
	
	
	public void onButtonClick( LuaFunction callback )
	{
		if ( callback != null )
			queueCallback( callback, NONE );
	}

	public void onCheckChange( LuaFunction callback, boolean ischecked )
	{
		if ( callback != null )
			queueCallback( callback, valueOf( ischecked ) );
	}

	public void onSliderChange( LuaFunction callback, int value, int min, int max )
	{
		if ( callback != null )
			queueCallback( callback, varargsOf( new LuaValue[] {
				valueOf( value ),
				valueOf( min ),
				valueOf( max ),
			} ) );
	}

	
	public void onTextChange( LuaFunction callback, String text )
	{
		if ( callback != null )
			queueCallback( callback, valueOf( text ) );		
	}

	
	public void onRowClick( LuaFunction callback, MobiTableRow row )
	{
		// toTable copies the row, so the Lua callback receives a table that is independent of the
		// row object.
		if ( callback != null )
			queueCallback( callback, row.toTable() );		
	}

	
	public void onRowCheckChange( LuaFunction callback, MobiTableRow row, boolean ischecked )
	{
		if ( callback != null )
			queueCallback( callback, varargsOf( row.toTable(), valueOf( ischecked ) ) );		
	}

	
	public void onRowSliderChange( LuaFunction callback, MobiTableRow row, int value, int min, int max )
	{
		if ( callback != null )
			queueCallback( callback, varargsOf( new LuaValue[] {
				row.toTable(),
				valueOf( value ),
				valueOf( min ),
				valueOf( max ),
			} ) );		
	}

	
	public void onRowTextChange( LuaFunction callback, MobiTableRow row, String text )
	{
		if ( callback != null )
			queueCallback( callback, varargsOf( row.toTable(), valueOf( text ) ) );		
	}

	
	/**
	 * Lua callbacks are not run on the caller's thread but queued on the scheduler, which later
	 * invokes the function with the captured arguments.
	 */
	void queueCallback( final LuaFunction function, final Varargs varargs )
	{
		sys.schedule.queue( new Callback() {
			public void call( Object[] nil ) {
				function.invoke( varargs );
			}
		}, null, 3L );		
	}



	// ======================= Dialog and data setting ========================


	protected abstract void showDialog( UiElement uielment, boolean options );
	
	
	/**
	 * One queued attribute write: the target element, attribute id and converted Java value.
	 */
	static class SysPropertyChange 
	{		
		UiElement uielement;
		int attributeid;
		Object javavalue;
		public SysPropertyChange( UiElement uielement, int attributeid, Object javavalue )  
		{
			this.uielement = uielement;
			this.attributeid = attributeid;
			this.javavalue = javavalue;
		}
	}

	
	/**
	 * One queued table update: new rows plus the start position and the delete count passed to
	 * updateData.
	 */
	static class SetDataChange
	{		
		final MobiTable table;
		final MobiTableRow[] data;
		final int start, delete;
		public SetDataChange( MobiTable table, MobiTableRow[] data, int start, int delete )
		{
			this.table = table;
			this.data = data;
			this.start = start;
			this.delete = delete;
		}
	}

	
	protected class QueuedSysPropertyChanges implements Callback, Runnable
	{
		protected Vector list = new Vector();
		
		// On the Sys Thread
		public void call( Object[] nil )
		{			
			// Clears the open batch before handing it off, so changes queued from here on start a
			// new batch instead of joining a list that is already being run.
			changes = null;
			runQueuedSysPropertyChangesOnUiThread( this );
		}
		
		// On the Ui Thread.
		public void run() 
		{
			// Applies changes in the order they were queued; each failure is logged and does not
			// stop the rest of the batch.
			for ( int i=0, n=list.size(); i<n; i++ ) {
				Object change = list.elementAt( i );
				if ( change instanceof SysPropertyChange )
				{
					SysPropertyChange p = (SysPropertyChange) change;
					try
					{
						p.uielement.setProperty( p.attributeid, p.javavalue );
					} 
					catch ( Exception e ) 
					{
						sys.log.log( "UiLib.sysPorpertyChange", e );
					}					
				}
				else if ( change instanceof SetDataChange )
				{
					SetDataChange d = (SetDataChange) change;
					try
					{
						d.table.updateData( d.data, d.start, d.delete );
					} 
					catch ( Exception e ) 
					{
						sys.log.log( "UiLib.setDataChange", e );
					}
					
				}
			}
		}
	}

	
	public interface MobiTable
	{
		void setData( MobiTableRow[] rows );

		void updateData( MobiTableRow[] data, int start, int delete );

		void setTemplates( Hashtable templates );
	}

	
	public interface MobiTableTemplate
	{
		String style();

		int numColumns();
	
		int columnAttribute( int index );

		LuaString columnName( int index );
	}

	
	public interface MobiTableRow
	{
		boolean isSection();
		
		String template();

		Object valueAt( int index );
		
		void setValueAt( int index, Object value );
		
		LuaTable toTable();
	}

	
	public interface TabItem
	{
		String getId();
		String getTitle();
		String getIconName();
		UiBundle getContent();
	}


	public interface TabControl
	{
		TabItem[] getTabItems();
		int getSelected();
	}

	
	public static class MobiTableTemplateImpl implements MobiTableTemplate
	{		
		LuaString[] names;
		int[] attributes;
		String s;

		public MobiTableTemplateImpl( LuaString[] names, int[] attributes, String s )
		{
			this.names = names;
			this.attributes = attributes;
			this.s = s;
		}

		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.MobiTableTemplate#columnAttribute(int)
		 */
		public int columnAttribute( int index )
		{
			// Out-of-range indexes fall back to attribute 5, matching the default used when
			// parsing column specs.
			return index>=0 && index<attributes.length? attributes[index]: 5;
		}
	
		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.MobiTableTemplate#columnName(int)
		 */
		public LuaString columnName( int index )
		{
			return index>=0 && index<names.length? names[index]: EMPTYSTRING;
		}

		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.MobiTableTemplate#numColumns()
		 */
		public int numColumns()
		{
			return names.length;
		}

		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.MobiTableTemplate#style()
		 */
		public String style()
		{
			return s;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append( "template{" );
			for ( int i=0; i<names.length; i++ )
				sb.append( names[i] ).append( '.' ).append( i<attributes.length? ATTR_NAMES[ attributes[i] ]: "noop" ).append( ',' );
			sb.append( "style=" );
			sb.append( s );
			sb.append( "}" );		
			return sb.toString();
		}
	}


	static class MobiTableRowImpl implements MobiTableRow
	{
		boolean isSection;
		Object[] columns;
		String tmpl;
		Object index;

		/**
		 * A row with a 'section' key is a section row whose two columns are the header and footer;
		 * other rows take their columns from the list part 1..n.
		 */
		MobiTableRowImpl( LuaTable t, int index )
		{			
			int n = 0;
			// check for section headers/footers
			LuaValue sectionTable = t.get("section"); 
			if ( !sectionTable.isnil() )
			{
				this.isSection = true;
				final LuaTable section = (LuaTable) sectionTable;
				if ( !section.isnil() )
				{					
					columns = new Object[2];
					columns[0] = MobiTableRowImpl.toNativeValue( section.get("header") );
					columns[1] = MobiTableRowImpl.toNativeValue( section.get("footer") );
				}
			}
			else
			{
				if ( t != null )
					n = t.length();
				columns = new Object[n];
				for ( int i=0; i<n; i++ )
					columns[i] = toNativeValue( t.get(i+1) );
			}
			// The template name defaults to "default", and 'index' must be nil, boolean, number or
			// string, otherwise construction raises a Lua error.
			tmpl =  t.get(TEMPLATE).optjstring("default");
			LuaValue indexValue = t.get("index");
			if ( ! indexValue.isnil() && ! indexValue.isboolean() && ! indexValue.isnumber() && ! indexValue.isstring() )
				error( "invalid type <"+indexValue.typename()+"> for 'index'");
			this.index = MobiTableRowImpl.toNativeValue( indexValue );
		}

		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.MobiTableRow#isSection()
		 */
		public boolean isSection()
		{
			return isSection;
		}

		static public Object toNativeValue( LuaValue v ) {
			switch ( v.type() ) 
			{
			// Integer-typed numbers become Integer, other numbers Double, tables a String[] of
			// their list part, and nil or other types null.
			case LuaValue.TNUMBER:       return v.isinttype()? (Object) new Integer( v.toint() ): new Double( v.todouble() );
			case LuaValue.TBOOLEAN:      return v.toboolean()? Boolean.TRUE: Boolean.FALSE;
			case LuaValue.TSTRING:       return v.tojstring();
			case LuaValue.TTABLE:        return toArray( (LuaTable) v );
			default:                     return null;
			}
		}


		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.MobiTableRow#setValueAt(int, java.lang.Object)
		 */
		public void setValueAt( int index, Object value )
		{
			// Writes outside the column range are ignored, as reads outside it return null.
			if ( index >= 0 && index < columns.length )
				columns[index] = value;
		}

		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.MobiTableRow#template()
		 */
		public String template()
		{
			return tmpl;
		}

		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.MobiTableRow#valueAt(int)
		 */
		public Object valueAt( int index )
		{
			return index >= 0 && index < columns.length? columns[index]: null;
		}

		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append( "row{" );
			for ( int i=0; i<columns.length; i++ )
				sb.append( String.valueOf( columns[i] ) ).append( ',' );
			sb.append( "}" );
			return sb.toString();
		}

		/** 
		 * Fully copies the contents of this row into a lua table 
		 * so that the table is independent from this object.
		 */
		public LuaTable toTable() {
			// Builds a fresh table with the columns at 1..n plus 'template', and 'index' only when
			// the row has one.
			LuaTable t = new LuaTable( columns.length, 1 );
			for ( int i=0; i<columns.length; i++ )
				t.set( i+1, fromNativeValue( columns[i] ) );
			t.set( "template", tmpl );
			if ( this.index != null )
				t.set( "index", fromNativeValue( this.index ) );
			return t;
		}
	}


	static class TabElementImpl implements TabItem
	{
		String title;
		String iconName;
		UiBundle content;
		
		
		/**
		 * The tab table is positional: [1] title, [2] icon name, [3] UiBundle userdata; a missing
		 * or wrong-typed entry raises a Lua error.
		 */
		public TabElementImpl( LuaTable t )
		{
			title = t.get( 1 ).checkjstring();
			iconName = t.get( 2 ).checkjstring();
			LuaValue value = t.get( 3 );
			Class cls;
			if ( uiBundleClass == null ) {
				cls = uiBundleClass = loadClass( "com.symerex.client.ui.UiBundle" );
			} else {
				cls = uiBundleClass;
			}					
			content = (UiBundle) value.checkuserdata( cls );
		}

		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.TabItem#getContent()
		 */
		public UiBundle getContent()
		{
			return content;
		}

		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.TabItem#getTitle()
		 */
		public String getTitle()
		{
			return title;
		}

		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.TabItem#getIconName()
		 */
		public String getIconName()
		{
			return iconName;
		}

		/* (non-Javadoc)
		 * @see com.symerex.client.luaj.AbstractUiLib.TabItem#getId()
		 */
		public String getId()
		{
			// The tab id is taken from its content bundle.
			return content.id();
		}

	}

	/**
	 * One Lua-callable function whose behaviour is chosen by the opcode it was created with;
	 * uibinding is the library instance that does the real work.
	 */
	public static final class UiLibFunction
		extends VarArgFunction
	{
		public AbstractUiLib uibinding;


		public UiLibFunction( LuaValue env, String name, int opcode, AbstractUiLib uibinding )
		{
			this.env = env;
			this.name = name;
			this.opcode = opcode;
			this.uibinding = uibinding;
		}


		public Varargs invoke( Varargs args )
		{
			// Arguments beyond those passed read as nil, so reading four up front is harmless for
			// shorter calls.
			LuaValue arg1 = args.arg(1);
			LuaValue arg2 = args.arg(2);
			LuaValue arg3 = args.arg(3);
			LuaValue arg4 = args.arg(4);
			switch ( opcode )
			{
			case LOAD: {
				// ui.load( bundleid )
				String name = arg1.checkjstring();
				UiBundle uibundle = uibinding.loadBundle( name );
				if ( uibundle == null )
				{
					// error throws, so a null bundle is never wrapped.
					error( "SysUi: no bundle for: " + name );
				}
				return userdataOf( uibundle, uibundle_metatable );
			}
			
			case SHOW: {
				// ui.show( uielement )
				Class cls; UiElement uielement;
				if ( uiElementClass == null ) {
					cls = uiElementClass = loadClass( "com.symerex.client.ui.UiElement" );
				} else {
					cls = uiElementClass;
				}					
				// Raises a Lua error unless the argument is UiElement userdata.
				uielement = (UiElement) arg1.checkuserdata( cls );
				uibinding.showElement( uielement );
				break;
			}

			case UIBUNDLE_INDEX: {
				// uibundle["uielement"]
				Class cls;
				UiBundle uibundle;
				if ( uiBundleClass == null ) {
					cls = uiBundleClass = loadClass( "com.symerex.client.ui.UiBundle" );
				} else {
					cls = uiBundleClass;
				}					
				uibundle = (UiBundle) arg1.checkuserdata( cls );
				String name = arg2.checkjstring();
				// An unknown element name is logged and read as nil instead of raising an error,
				// so scripts can test for optional elements.
				UiElement uielement = uibundle.findUiElement( name );
				if ( uielement == null ) 
				{
					uibinding.sys.log.log( "SysUi: unknown uielement: " + name );
					return NIL;
				}
				return userdataOf( uielement, uielement_metatable );
			}

			case UIELEMENT_INDEX: {
				// uielement["attr"]
				Class cls; UiElement uielement;
				if ( uiElementClass == null ) {
					cls = uiElementClass = loadClass( "com.symerex.client.ui.UiElement" );
				} else {
					cls = uiElementClass;
				}					
				uielement = (UiElement) arg1.checkuserdata( cls );
				int attributeid = uibinding.checkattribute( arg2 );
				// Reading 'setdata' returns a new function whose env holds the element userdata;
				// TABLE_SETDATA then reads the table from env, so arg1 of that call must be the
				// row list.
				if ( attributeid == 27 ) // setdata
					return new UiLibFunction( arg1, "table_setdata", TABLE_SETDATA, uibinding );
				else
				{
					// Reads go straight to getProperty, while writes are queued, so a read just
					// after an assignment is served before the queued setProperty has run.
					Object value = uielement.getProperty( attributeid );
					return uibinding.coercePropertyJavaToLua( attributeid, value );
				}
			}

			case UIELEMENT_NEWINDEX: {
				// uielement["attr"] = value
				Class cls; UiElement uielement;
				if ( uiElementClass == null ) {
					cls = uiElementClass = loadClass( "com.symerex.client.ui.UiElement" );
				} else {
					cls = uiElementClass;
				}					
				uielement = (UiElement) arg1.checkuserdata( cls );
				int attributeid = uibinding.checkattribute( arg2 );
				// The value is checked and converted now, so type errors reach the script at the
				// assignment, but setProperty itself runs later with the batch.
				Object javavalue = uibinding.coercePropertyLuaToJava( attributeid, arg3 );
				uibinding.queueSetUielementProperty( uielement, attributeid, javavalue );
				break;
			}

			// TABLE METATABLE FUNCTIONS
			case TABLE_SETDATA: {
				Class cls; MobiTable table;
				if ( mobiTableClass == null ) {
					cls = mobiTableClass = loadClass( "com.symerex.client.luaj.AbstractUiLib$MobiTable" );
				} else {
					cls = mobiTableClass;
				}					
				// The element bound when 'setdata' was read must also be MobiTable userdata. Start
				// and delete count both default to 0.
				table = (MobiTable) this.env.checkuserdata( cls );
				MobiTableRow[] data = uibinding.toTableData( arg1.checktable() );
				int index = arg2.optint( 0 );
				int delete = arg3.optint( 0 );
				uibinding.queueSetDataChange( table, data, index, delete );
				break;
			}

			// LOADSHOW
			// ok,err = ui.loadshow( bundleid, onLoaded, onChange, onBack )
			case LOADSHOW: {
				// Any exception, including Lua argument errors, which are RuntimeExceptions, is
				// returned as false plus its message instead of being thrown.
				try
				{
					String name = arg1.checkjstring();
					LuaFunction onLoaded = arg2.optfunction( null );
					LuaFunction onChange = arg3.optfunction( null );
					LuaFunction onBack = arg4.optfunction( null );
					uibinding.loadshow( name, onLoaded, onChange, onBack );
					return LuaBoolean.TRUE;
				} catch ( Exception e ) {
					return LuaValue.varargsOf( LuaBoolean.FALSE, LuaString.valueOf( e.toString() ) );
				}
			}

			// ALERT
			// ok,err = ui.alert( bundleid, onLoaded, onCancel )
			case ALERT: {
				try
				{
					// A nil first argument calls alert with all nulls, with no bundle name and no
					// callbacks.
					if ( arg1.isnil() ) {
						uibinding.alert( null, null, null );
					} else {
						String name = arg1.checkjstring();
						LuaFunction onLoaded = arg2.optfunction( null );
						LuaFunction onCancel = arg3.optfunction( null );
						uibinding.alert( name, onLoaded, onCancel );
					}
					return LuaBoolean.TRUE;
				} catch ( Exception e ) {
					return LuaValue.varargsOf( LuaBoolean.FALSE, LuaString.valueOf( e.toString() ) );
				}
			}

			case ADDRBOOK:
				// The callback is required; checkfunction raises a Lua error when it is missing.
				LuaFunction cb = (LuaFunction) arg1.checkfunction();
				uibinding.getContactDetails(cb);
				break;
			case NAVIGATE:
				// The first three arguments are forwarded as given, nil included.
				uibinding.navigate(new LuaValue[]{arg1,arg2,arg3});
				break;
			case BACK:
				uibinding.navigateBack();
				break;
			case BACKENABLE:
				boolean enabled = arg1.checkboolean();
				uibinding.allowBackNavigation(enabled);
				break;
			case NOOP:
				break;
			}
			// Operations without a result of their own return nil to Lua.
			return NIL;
		}
	}

	protected abstract void getContactDetails( LuaFunction callback );

}
