/*
 * Binds the Lua os library to Android. It turns strftime patterns into Java date formatting, fills
 * the os table with locale names for days, months and AM/PM, opens URIs and the home screen
 * through intents, shuts the app down and looks up environment values. The context given to the
 * constructor is used by every intent, settings lookup and shutdown path, and its runtime type
 * decides what the shutdown does. exit hands this object's own run method to a new thread, so that
 * work happens off the caller's thread.
 */
package com.symerex.client.luaj.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.symerex.client.app.android.MobiCsiApplication;
import com.symerex.client.luaj.OsBinding;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.util.AndroidUtil;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.luaj.vm2.Buffer;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;

/**
 * Android native binding for the Os class library.
 *
 */
public class AndroidOsLib extends OsBinding implements Runnable {
    
    /**
     * Used for settings, date formats, activity starts and resource lookups; run also checks its
     * type to choose the shutdown path.
     */
    private Context context;
    /**
     * Shut down only when the context is the player activity.
     */
    private Schedule schedule;
    
    
    /**
     * Constructor
     * 
     * @param context  - Android services and resource access
     * @param schedule - schedule service
     */
    public AndroidOsLib( Context context, Schedule schedule ) {
        this.context  = context;
        this.schedule = schedule;
    }

    @Override
    public boolean nativeStrftime(Buffer lbuf, LuaString fmt, long timeInMs, Calendar cal ) {
        
        // The contains tests below read the original fmt, while the substitutions build up
        // nativeFmt.
        String nativeFmt = fmt.tojstring();
     
        if( fmt.tojstring().contains("%u") ) {
            // ISO weekday, Monday 1 to Sunday 7; DAY_OF_WEEK counts from Sunday 1.
            int dofw = ( cal.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7 + 1;
            // Sunday is DAY_OF_WEEK 1, so (1+5)%7+1 = 7; Monday is 2, so (2+5)%7+1 = 1.
            String dstring = Integer.toString( dofw );
            nativeFmt = nativeFmt.replace( "%u", dstring );
        }
        
        if( fmt.tojstring().contains("%D") || fmt.tojstring().contains("%x") ) {
            // The user's system date-format setting is used when it is set; when it is null or
            // empty, the locale's medium date format is used instead.
            String format = Settings.System.getString ( context.getContentResolver(), android.provider.Settings.System.DATE_FORMAT );
            DateFormat dateFormat;
            if (TextUtils.isEmpty( format ) )
                dateFormat = android.text.format.DateFormat.getMediumDateFormat( context );
            else
                dateFormat = new SimpleDateFormat( format );
            
            String dstring = dateFormat.format( cal.getTime() );
            nativeFmt = nativeFmt.replace( "%D", dstring ).replace( "%x", dstring );
        }
        
       if( fmt.tojstring().contains("%X") ) {
           // Follows the device's 12/24-hour choice.
           DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat( context );
           String dstring = timeFormat.format( cal.getTime() );
           nativeFmt = nativeFmt.replace( "%X", dstring );
        }
        
        try {            
            // Doubled percent sign "%%" needs to be left alone
            String[] pieces = nativeFmt.split( "%%", -1 );
            // count holds the number of single % signs left after splitting on %%, one per Java
            // conversion, so it sizes the Calendar arguments for String.format.
            int count = 0;
            for ( int i = 0; i < pieces.length; i++ ) {
                count += pieces[ i ].length() - pieces[ i ].replace("%", "").length();
                // Order matters: a literal %t becomes a tab before every remaining % becomes
                // Java's %t date prefix, otherwise those prefixes would turn into tabs too; %P
                // then becomes %Tp, the upper-case am/pm form. For example, "%H:%M %%" splits into
                // "%H:%M " and "", count is 2, and "%tH:%tM %%" formats to "14:05 %".
                pieces[ i ] = pieces[ i ].replace( "%t", "\t" ).replace( "%", "%t" ).replace( "%tP", "%Tp" );
            }
            nativeFmt = TextUtils.join( "%%", pieces );
            // Each conversion takes the next argument and every argument is the same cal; a
            // counted %t that became a tab only adds an extra argument, which String.format
            // ignores.
            Calendar[] cals = new Calendar[ count ];
            for ( int i = 0; i < count; i++ )
                cals[ i ] = cal;
            String formatted = String.format( nativeFmt, (Object[]) cals );
            lbuf.append( formatted );
        }
        catch( Exception e ) {
            // This is reached when, for example, a letter has no Java date conversion; nothing is
            // appended to lbuf.
            e.printStackTrace();
            return false;
        }
                
        return true;
    }
    
    
    @Override
    protected void addOsDateFormatTables( LuaTable os ) {
        // DateFormatSymbols.getInstance needs API level 9; below that, os gets none of these
        // tables.
        if (Build.VERSION.SDK_INT >= 9) {
            DateFormatSymbols dFSymbs = DateFormatSymbols.getInstance();
            String[] sdays     = dFSymbs.getShortWeekdays();
            String[] ldays     = dFSymbs.getWeekdays();
            String[] smonths   = dFSymbs.getShortMonths();
            String[] lmonths   = dFSymbs.getMonths();
            String[] amPmString = dFSymbs.getAmPmStrings();
           
            LuaTable AM_PM = new LuaTable();
            // Lua index 1 holds the AM string and index 2 the PM string.
            AM_PM.set( 1, LuaString.valueOf( amPmString[ 0 ] ) );
            AM_PM.set( 2, LuaString.valueOf( amPmString[ 1 ] ) );
           
            LuaTable SHORT_DAYS = new LuaTable();
            // Weekday arrays are indexed by Calendar constants and leave index 0 empty, so Lua 1
            // is Sunday and 7 is Saturday.
            for (int i = 1; i < sdays.length; i++)
                SHORT_DAYS.set( i, LuaString.valueOf(sdays[i]) );

            LuaTable DAYS = new LuaTable();
            for (int i = 1; i < ldays.length; i++)
                DAYS.set( i, LuaString.valueOf( ldays[i] ) );

            LuaTable SHORT_MONTHS = new LuaTable();
            // Month arrays have 13 entries, the last for a thirteenth month that is empty in the
            // Gregorian calendar, so 12 are copied and shifted to Lua's 1-based keys.
            for (int i = 0; i < smonths.length - 1 ; i++)
                SHORT_MONTHS.set( i + 1, LuaString.valueOf( smonths[ i ] ) );

            LuaTable MONTHS = new LuaTable();
            for (int i = 0; i < lmonths.length - 1; i++)
                MONTHS.set( i + 1, LuaString.valueOf( lmonths[ i ] ) );
           
            os.set( "AM_PM", AM_PM );
            os.set( "SHORT_DAYS", SHORT_DAYS );
            os.set( "DAYS", DAYS );
            os.set( "SHORT_MONTHS", SHORT_MONTHS );
            os.set( "MONTHS", MONTHS );
        }
       
    }
    
    @Override
    public boolean exec(String action) throws Exception {
    
        // If no activity can handle the URI, startActivity throws and the exception leaves exec.
        Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(action));
        // keep the launched activity out of the recent tasks list; a new task, as the context
        // may be the application
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return false;
    }


    @Override
    public void exit() {
        // exit returns at once; the shutdown runs on the thread named "ShutdownTasks".
        Thread terminator = new Thread( this, "ShutdownTasks" );
        terminator.start();
    }
    
    
    /**
     * shut down the drivers and make sure everything is shut down properly.
     */
    @Override
    public void run() {
        // The application shuts itself down; the player activity stops the schedule, broadcasts
        // "com.symerex.app.exit" and finishes; for any other context type, nothing happens.
        if( context instanceof MobiCsiApplication ) {
            ((MobiCsiApplication)context).shutdown();
        }
        else if( context instanceof AndroidLuaJPlayer) {
            schedule.shutdown();
            ((AndroidLuaJPlayer)context).sendBroadcast( new Intent( "com.symerex.app.exit" ) );
        	((AndroidLuaJPlayer) context).finish();
        	
        }
    }
    
    
    /**
     * attempts to retrieve the environment variable in lua specified
     * 
     * lookup order for the value
     * 1) see if a resource string has been defined with the same name.
     * 2) attempt to get the Android system property with the same name.
     * 3) check the environment file.
     * 4) attempt to get the Java system property with the same name.
     * 
     * @param envName the name of the environment variable being looked up.
     */
    
    @Override
    public String getenv(String envName) {
        
        String envValue = System.getenv( envName );
        
        // Each later source is read only while the value is still null, so any non-null result,
        // even an empty one, ends the search.
        envValue = AndroidUtil.getResourceString( context, envName );
        
        if ( envValue == null ) {
            envValue = AndroidUtil.getSystemProperty( envName );
        }
        if( null == envValue )
            envValue = AndroidUtil.getEnvFileProperty( envName);
        if ( envValue == null ) {
            envValue = System.getProperty( envName );
        }
        return envValue;
    }
    
    /**
     * sent to the home screen for the android device.
     */
    @Override
    public void pause() {
       
        // The app keeps running behind the home screen; NEW_TASK lets a context that is not an
        // activity start it.
        Intent startMain = new Intent( Intent.ACTION_MAIN );
        startMain.addCategory( Intent.CATEGORY_HOME );
        startMain.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity( startMain );
    }

    @Override
    public String getTimezone(TimeZone tz, Calendar c ) {

        // isDaylight chooses between the daylight and standard short names.
        return tz.getDisplayName( isDaylight(tz, c.getTimeInMillis(), c), TimeZone.SHORT);
    }

    @Override
    public boolean isDaylight(TimeZone tz, long msTime, Calendar c) {
        
       return tz.inDaylightTime(new Date(msTime));
    }

    @Override
    public long time(boolean[] isNetworkTime) {
        // The device clock is returned every time, and isNetworkTime is left unchanged.
        return System.currentTimeMillis();
    }
}
