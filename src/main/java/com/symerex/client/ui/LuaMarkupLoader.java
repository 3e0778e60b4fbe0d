/*
 * Builds UI element trees from declarations written as Lua tables. load runs "<name>.lua" the
 * first time a name is asked for and caches the returned table. Each load then wraps that table in
 * a new bundle, whose constructor walks it recursively, asks the factory for one element per node
 * and records the elements that carry an "id". Style subtables are wrapped by StyleImpl, which
 * answers typed lookups with a default supplied by the caller when a key is absent or holds the
 * wrong kind of value. The static key constants and the name-to-number tables are shared by both
 * nested classes.
 */
package com.symerex.client.ui;

import java.util.Hashtable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.BaseLib;

public class LuaMarkupLoader implements UiBundleLoader {

	/**
	 * Element type codes, stored as the values of elementsEnum. TYPE_CONTAINER (0) is also the
	 * fallback when "element" is missing or unknown.
	 */
	static final int TYPE_CONTAINER = 0;
	static final int TYPE_BUTTON = 1;
	static final int TYPE_LABEL = 2;
	static final int TYPE_TEXT = 3;
	static final int TYPE_ENTRY = 4;
	static final int TYPE_CHECKBOX = 5;
	static final int TYPE_TABPANEL = 6;
	static final int TYPE_TABLE = 7;
	static final int TYPE_SLIDER = 8;
	static final int TYPE_IMAGE = 9;

	/**
	 * Keys read from a node table. The group starting at VISIBLE is read from the node's "style"
	 * subtable instead.
	 */
	static final LuaValue STYLE = LuaValue.valueOf("style");
	static final LuaValue ID = LuaValue.valueOf("id");
	static final LuaValue ELEMENT = LuaValue.valueOf("element");
	static final LuaValue TEXT = LuaValue.valueOf("text");
	static final LuaValue DEFAULT = LuaValue.valueOf("default");
	static final LuaValue LABEL = LuaValue.valueOf("label");
	static final LuaValue CHECKED = LuaValue.valueOf("checked");
	static final LuaValue NAME = LuaValue.valueOf("name");
	static final LuaValue POSITION = LuaValue.valueOf("position");
	static final LuaValue MINVALUE = LuaValue.valueOf("minvalue");
	static final LuaValue MAXVALUE = LuaValue.valueOf("maxvalue");
	static final LuaValue SRC = LuaValue.valueOf("src");

	static final LuaValue VISIBLE = LuaValue.valueOf("visible");
	static final LuaValue LAYOUT = LuaValue.valueOf("layout");
	static final LuaValue HALIGN = LuaValue.valueOf("halign");
	static final LuaValue VALIGN = LuaValue.valueOf("valign");
	static final LuaValue WIDTH = LuaValue.valueOf("width");
	static final LuaValue HEIGHT = LuaValue.valueOf("height");
	static final LuaValue MINWIDTH = LuaValue.valueOf("min_width");
	static final LuaValue MINHEIGHT = LuaValue.valueOf("min_height");
	static final LuaValue BACKGROUND = LuaValue.valueOf("background");
	static final LuaValue FONT_COLOR = LuaValue.valueOf("font_color");
	static final LuaValue FONT_SIZE = LuaValue.valueOf("font_size");
	static final LuaValue FONT_NAME = LuaValue.valueOf("font_name");
	static final LuaValue MARGIN_LEFT = LuaValue.valueOf("margin_left");
	static final LuaValue MARGIN_TOP = LuaValue.valueOf("margin_top");
	static final LuaValue MARGIN_RIGHT = LuaValue.valueOf("margin_right");
	static final LuaValue MARGIN_BOTTOM = LuaValue.valueOf("margin_bottom");
	static final LuaValue PADDING_LEFT = LuaValue.valueOf("padding_left");
	static final LuaValue PADDING_TOP = LuaValue.valueOf("padding_top");
	static final LuaValue PADDING_RIGHT = LuaValue.valueOf("padding_right");
	static final LuaValue PADDING_BOTTOM = LuaValue.valueOf("padding_bottom");

	/**
	 * Maps each "element" string to its type code, for example "slider" to 8. The two arrays must
	 * stay in the same order.
	 */
	static final LuaTable elementsEnum = createAssociations(
		new String[] {
			"container",
			"button",
			"label",
			"text",
			"entry",
			"checkbox",
			"tabpanel",
			"table",
			"slider",
			"image",
		},
		new int[] {
			TYPE_CONTAINER,
			TYPE_BUTTON,
			TYPE_LABEL,
			TYPE_TEXT,
			TYPE_ENTRY,
			TYPE_CHECKBOX,
			TYPE_TABPANEL,
			TYPE_TABLE,
			TYPE_SLIDER,
			TYPE_IMAGE,
		});
	/**
	 * Layout names map to 1..3, and StyleImpl.layout returns that number or the caller's default.
	 */
	static final LuaTable layoutsEnum = createAssociations(
		new String[] {
			"horizontal",
			"vertical",
			"overlay",
		},
		new int[] {
			1,
			2,
			3,
		});
	/**
	 * Alignment names map to 1..4, so "center" is 2 for both the horizontal and the vertical
	 * table.
	 */
	static final LuaTable halignsEnum = createAssociations(
		new String[] {
			"left",
			"center",
			"right",
			"justify",
		},
		new int[] {
			1,
			2,
			3,
			4,
		});
	static final LuaTable valignsEnum = createAssociations(
		new String[] {
			"top",
			"center",
			"bottom",
			"justify",
		},
		new int[] {
			1,
			2,
			3,
			4,
		});

	/**
	 * Builds a Lua table from parallel arrays. values must be at least as long as names or the
	 * loop throws ArrayIndexOutOfBoundsException, and a repeated name keeps the last value.
	 */
	static final LuaTable createAssociations(String[] names, int[] values) {
		LuaTable t = new LuaTable();
		for (int i = 0; i < names.length; ++i)
			t.set(names[i], values[i]);
		return t;
	}

	/**
	 * Reads t[key] as an int only when it is a Lua number. A missing key yields nil, which gives
	 * the default.
	 */
	static int optint(LuaTable t, LuaValue key, int defaultValue) {
		LuaValue v = t.get(key);
		return v.isnumber() ? v.toint() : defaultValue;
	}

	static String optstring(LuaTable t, LuaValue key, String defaultValue) {
		LuaValue v = t.get(key);
		return v.isstring() ? v.tojstring() : defaultValue;
	}

	/**
	 * Only a real boolean counts here; nil, numbers and strings all give the default.
	 */
	static boolean optboolean(LuaTable t, LuaValue key, boolean defaultValue) {
		LuaValue v = t.get(key);
		return v.isboolean() ? v.toboolean() : defaultValue;
	}

	/**
	 * Holds every element built from one declaration, keyed by "main" for the root and by each
	 * node's "id". The map is filled only while the constructor runs and is only read afterwards.
	 */
	static class UiBundleImpl implements UiBundle {

		private final Hashtable elements = new Hashtable();
		private final String name;
		private final UiBundleLoader loader;

		public UiBundleImpl(String name, UiBundleLoader loader, UiElementFactory factory, UiDelegate delegate, LuaTable uidecl) {
			// The decorated name, for example "bundle<login>", serves as both toString and id.
			this.name = "bundle<" + name + ">";
			this.loader = loader;
			// The root is stored after the whole tree is built, so it replaces any descendant
			// whose id is also "main".
			elements.put("main", tableToElement(factory, delegate, uidecl));
		}

		public String toString() { return name; }

		/**
		 * Returns null for a name that was never registered.
		 */
		public UiElement findUiElement(String name) {
			return (UiElement)elements.get(name);
		}

		public UiElement getRootElement() {
			return findUiElement("main");
		}

		public String id() {
			return name;
		}

		/**
		 * Builds one element and, depth first, its children from the table's array part 1..n,
		 * where n is table.length(). A non-table entry makes checktable throw, which aborts the
		 * whole bundle. A case ignores every key it does not read, so children given to a label,
		 * for example, are dropped.
		 */
		private UiElement tableToElement(UiElementFactory factory, UiDelegate delegate, LuaTable table) {
			Style style = new StyleImpl(table.get(STYLE));
			final LuaValue ele = table.get(ELEMENT);
			// A nil "element" and a name missing from elementsEnum both end at TYPE_CONTAINER,
			// which the switch handles in its default branch.
			int type = ele.isnil() ? TYPE_CONTAINER : elementsEnum.get(ele).optint(TYPE_CONTAINER);
			UiElement uielement;
			switch ( type ) {
			case TYPE_BUTTON: {
				// A button without "text" gets "OK", and it may still hold child elements.
				String text = optstring(table, TEXT, "OK");
				int n = table.length();
				UiElement[] children = new UiElement[n];
				for (int i = 0; i < n; ++i)
					children[i] = tableToElement(factory, delegate, table.get(i+1).checktable());
				uielement = factory.createButton(text, children, style, delegate);
			} break;
			case TYPE_LABEL: {
				String text = optstring(table, TEXT, "");
				uielement = factory.createLabel(text, style);
			} break;
			case TYPE_TEXT: {
				String default_ = optstring(table, DEFAULT, "");
				uielement = factory.createText(default_, style);
			} break;
			case TYPE_ENTRY: {
				String text = optstring(table, TEXT, "");
				uielement = factory.createEntry(text, style, delegate);
			} break;
			case TYPE_CHECKBOX: {
				String label = optstring(table, LABEL, "");
				// This uses Lua truthiness: only nil and false leave the box unchecked.
				boolean checked = table.get(CHECKED).toboolean();
				uielement = factory.createCheckbox(label, checked, style, delegate);
			} break;
			case TYPE_TABPANEL: {
				int n = table.length();
				UiElement[] children = new UiElement[n];
				String[] names = new String[n];
				for (int i = 0; i < n; ++i) {
					final LuaTable child = table.get(i+1).checktable();
					children[i] = tableToElement(factory, delegate, child);
					// A child without a string "name" contributes null at the same index, which
					// keeps names aligned with children.
					names[i] = optstring(child, NAME, null);
				}
				uielement = factory.createTabpanel(children, names, style);
			} break;
			case TYPE_TABLE: {
				// The table element receives the loader itself rather than any value from the
				// declaration.
				uielement = factory.createTable(loader, style, delegate);
			} break;
			case TYPE_SLIDER: {
				int minvalue = optint(table, MINVALUE, 0);
				int maxvalue = optint(table, MAXVALUE, 100);
				// Position defaults to minvalue, so {element="slider", minvalue=10} gives position
				// 10, min 10 and max 100.
				int position = optint(table, POSITION, minvalue);
				uielement = factory.createSlider(position, minvalue, maxvalue, style, delegate);
			} break;
			case TYPE_IMAGE: {
				String src = optstring(table, SRC, "");
				uielement = factory.createImage(src, style);
			} break;
			default: {
				int n = table.length();
				UiElement[] children = new UiElement[n];
				for (int i = 0; i < n; ++i)
					children[i] = tableToElement(factory, delegate, table.get(i+1).checktable());
				uielement = factory.createContainer(children, style);
			} break;
			}
			// Ids are registered after the children, so when an id is repeated the element
			// finished last wins, and an outer node wins over its descendants.
			final LuaValue id = table.get(ID);
			if ( id.isstring() ) {
				String name = id.tojstring();
				elements.put(name, uielement);
				uielement.setProperty(UiElement.NAME, name);
			}
			return uielement;
		}
	}

	/**
	 * Wraps a node's "style" value. Any value other than a table leaves t null, and then every
	 * getter returns its default.
	 */
	static class StyleImpl implements Style {

		final LuaTable t;

		public StyleImpl(LuaValue luaValue) {
			t = luaValue.istable()? luaValue.checktable(): null;
		}

		int optint(LuaValue key, int defaultValue) {
			return t != null? LuaMarkupLoader.optint(t, key, defaultValue): defaultValue;
		}

		String optstring(LuaValue key, String defaultValue) {
			return t != null? LuaMarkupLoader.optstring(t, key, defaultValue): defaultValue;
		}

		boolean optboolean(LuaValue key, boolean defaultValue) {
			return t != null? LuaMarkupLoader.optboolean(t, key, defaultValue): defaultValue;
		}

		// Integers are taken as-is; strings ending in '%' are scaled against percentageBasis.
		int optpercent(LuaValue key, int defaultValue, int percentageBasis) {
			if ( t != null ) {
				LuaValue v = t.get(key);
				if ( v.isint() ) {
					defaultValue = v.toint();
				} else if ( v.isstring() ) {
					final LuaString s = v.checkstring();
					// Reads the LuaString's bytes directly, and the length check skips empty
					// strings. For example, "50%" with basis 320 gives 50*320/100 = 160, and
					// "33.3%" with basis 200 gives 66.6, truncated to 66. A string without a
					// trailing '%' keeps the default.
					if ( s.m_length > 0 && s.m_bytes[s.m_offset+s.m_length-1] == '%' )
						defaultValue = (int)(s.substring(0,s.m_length-1).todouble()*percentageBasis/100.0);
				}
			}
			return defaultValue;
		}

		/**
		 * Looks the style value up in enumTable, so valign="bottom" gives 3. A nil value or an
		 * unknown name keeps the default.
		 */
		int optenum(LuaValue key, LuaTable enumTable, int defaultValue) {
			if ( t != null ) {
				LuaValue v = t.get(key);
				if ( !v.isnil() ) {
					LuaValue i = enumTable.get(v);
					if ( i.isint() )
						defaultValue = i.toint();
				}
			}
			return defaultValue;
		}

		/**
		 * backgroundColor and backgroundImage both read "background", and each applies its own
		 * type test. The declared value's type therefore decides which of them returns something
		 * other than its default.
		 */
		public int backgroundColor(int defaultValue) {
			return optint(BACKGROUND, defaultValue);
		}

		public String backgroundImage(String defaultValue) {
			return optstring(BACKGROUND, defaultValue);
		}

		public int fontColor(int defaultValue) {
			return optint(FONT_COLOR, defaultValue);
		}

		public String fontName(String defaultValue) {
			return optstring(FONT_NAME, defaultValue);
		}

		public int fontSize(int defaultValue, int percentageBasis) {
			return optpercent(FONT_SIZE, defaultValue, percentageBasis);
		}

		public int halign(int defaultValue) {
			return optenum(HALIGN, halignsEnum, defaultValue);
		}

		public int height(int defaultValue, int percentageBasis) {
			return optpercent(HEIGHT, defaultValue, percentageBasis);
		}

		public int layout(int defaultValue) {
			return optenum(LAYOUT, layoutsEnum, defaultValue);
		}

		public int marginBottom(int defaultValue, int percentageBasis) {
			return optpercent(MARGIN_BOTTOM, defaultValue, percentageBasis);
		}

		public int marginLeft(int defaultValue, int percentageBasis) {
			return optpercent(MARGIN_LEFT, defaultValue, percentageBasis);
		}

		public int marginRight(int defaultValue, int percentageBasis) {
			return optpercent(MARGIN_RIGHT, defaultValue, percentageBasis);
		}

		public int marginTop(int defaultValue, int percentageBasis) {
			return optpercent(MARGIN_TOP, defaultValue, percentageBasis);
		}

		public int paddingBottom(int defaultValue, int percentageBasis) {
			return optpercent(PADDING_BOTTOM, defaultValue, percentageBasis);
		}

		public int paddingLeft(int defaultValue, int percentageBasis) {
			return optpercent(PADDING_LEFT, defaultValue, percentageBasis);
		}

		public int paddingRight(int defaultValue, int percentageBasis) {
			return optpercent(PADDING_RIGHT, defaultValue, percentageBasis);
		}

		public int paddingTop(int defaultValue, int percentageBasis) {
			return optpercent(PADDING_TOP, defaultValue, percentageBasis);
		}

		public int valign(int defaultValue) {
			return optenum(VALIGN, valignsEnum, defaultValue);
		}

		public int width(int defaultValue, int percentageBasis) {
			return optpercent(WIDTH, defaultValue, percentageBasis);
		}

		public int minwidth(int defaultValue, int percentageBasis) {
			return optpercent(MINWIDTH, defaultValue, percentageBasis);
		}

		public int minheight(int defaultValue, int percentageBasis) {
			return optpercent(MINHEIGHT, defaultValue, percentageBasis);
		}

		public boolean visible(boolean defaultValue) {
			return optboolean(VISIBLE, defaultValue);
		}
	}

	/**
	 * Caches each bundle name's declaration table. A chunk runs only on the first load of its
	 * name, and later loads build fresh elements from the same table.
	 */
	final Hashtable names2decls = new Hashtable();
	final UiElementFactory factory;

	public LuaMarkupLoader(UiElementFactory factory) {
		this.factory = factory;
	}

	/**
	 * If "<name>.lua" cannot be loaded, loadFile's second value goes to stderr as the message and
	 * null is returned, with nothing cached. A chunk that returns a non-table makes checktable
	 * throw.
	 */
	public UiBundle load(String name, UiDelegate delegate) {
		LuaTable uidecl = (LuaTable)names2decls.get(name);
		if ( uidecl == null ) {
			String filename = name + ".lua";
			Varargs loaded = BaseLib.loadFile(filename);
			LuaValue chunk = loaded.arg1();
			if ( !chunk.isfunction() ) {
				System.err.println("LuaMarkupLoader.load: " + loaded.arg(2).tojstring());
				return null;
			}
			// The chunk gets its filename as its only argument.
			LuaValue result = chunk.call(LuaValue.valueOf(filename));
			uidecl = result.checktable();
			names2decls.put(name, uidecl);
		}
		return new UiBundleImpl(name, this, factory, delegate, uidecl);
	}
}
