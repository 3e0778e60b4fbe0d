/*
 * Plugs a native media kit player into the app. Construction registers with the dynamic library
 * registry, and onRegister installs the shared DRM object on MobiMKPlayer and maps URL schemes and
 * file extensions to that player. The DRM methods forward to static native calls on vome2player,
 * each given the native library path found from the context.
 */
import android.content.Context;
import android.util.Log;

import com.symerex.client.luaj.DynamicLib;
import com.symerex.client.luaj.DynamicLibRegistry;
import com.symerex.client.luaj.android.AndroidMobiDrm;
import com.symerex.client.sys.Sys;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.lib.vomeplayer.MobiMKPlayer;
import com.telvinex.vome.vome2player;

/*
 * Provide vome (MediaKit) support for this app.
 */
public class vomeplayer implements DynamicLib, AndroidMobiDrm.MediaKitDrm {
	private static final String VERSION = "2.0";
	/**
	 * Streamed http media uses only these types; local files also accept .3gp and .mp4, and
	 * playlists accept any type through the wildcard.
	 */
	private static final String [] SUPPORTED_MEDIA_FILE_TYPES = {".fmp4", ".mpm", ".m2g"};
	private static final String [] SUPPORTED_LOCAL_MEDIA_FILE_TYPES = {".fmp4", ".mpm", ".m2g", ".3gp", ".mp4"};
	private static final String [] SUPPORTED_ALL_MEDIA_FILE_TYPES   = {"*"};
	
	public vomeplayer() {
		DynamicLibRegistry dlr = DynamicLibRegistry.getInstance();
		if(dlr != null) {
			dlr.register(this);
		}
	}

	protected String getVersion() {
		return VERSION;
	}

	@Override
	public byte[] nativeCreateRsaKeys(Context ctx, String dir, String name) {
		// Each native call takes the library path looked up from ctx, so ctx must be a usable
		// Context.
		return vome2player.nativeCreateRsaKeys(vome2player.getLibPath(ctx), dir, name);
	}
	
	@Override
	public byte[] nativeGetRsaPubKey(Context ctx, String dir, String name) {
		return vome2player.nativeGetRsaPubKey(vome2player.getLibPath(ctx), dir, name);
	}

	@Override
	public long nativemkMobiDrmGetContentInfo(Context ctx, byte[] str_headerxml, Object ec3_processor) {
		return vome2player.nativemkMobiDrmGetContentInfo(vome2player.getLibPath(ctx), str_headerxml, ec3_processor);
	}

	@Override
	public long nativemkMobiDrmGetLicenseInfo(Context ctx, byte[] str_headerxml,
			byte[] str_file_name, String str_device_pin, 
			long nLocalPlaybackMode, Object ec3_processor) {
		return vome2player.nativemkMobiDrmGetLicenseInfo(vome2player.getLibPath(ctx), str_headerxml,str_file_name, str_device_pin,
				0, ec3_processor);
	}

	@Override
	public void onRegister( Object ctx, Sys sys ) {
		Log.i("vomeplayer", "onRegister, " + sys + ", " + sys.schedule );
		MobiMKPlayer.setMobiDrm(AndroidMobiDrm.getInstance());
		// Example: an http URL ending in .mpm maps to MobiMKPlayer, while an http .mp4 is not
		// registered here.
		AndroidMediaPlayerManager.registerPlayback("http", SUPPORTED_MEDIA_FILE_TYPES, MobiMKPlayer.class);
		AndroidMediaPlayerManager.registerPlayback("file",  SUPPORTED_LOCAL_MEDIA_FILE_TYPES, MobiMKPlayer.class);
		AndroidMediaPlayerManager.registerPlayback("playlist",  SUPPORTED_ALL_MEDIA_FILE_TYPES, MobiMKPlayer.class);
		Log.i("vomeplayer"," onReg vomeplayer ");
	}	
		
}
