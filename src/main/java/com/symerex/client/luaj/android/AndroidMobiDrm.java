/*
 * Adapts a native DRM library to the Mobidrm interface. The constructor loads an implementation of
 * MediaKitDrm by class name through reflection. init, getLicenseInfo and getContentInfo each run
 * one native call on a new thread and report the outcome through the callback they are given. All
 * three share the context stored at construction and a keystore path inside the app's files
 * directory, and init keeps the device's RSA public key in m_mkpublicKey. Construct this object
 * first, because the constructor sets the static instance and MobiDrmBinding's static sys;
 * callbacks fire on the worker thread, not the caller's.
 */
package com.symerex.client.luaj.android;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.symerex.client.luaj.MobiDrmBinding;
import com.symerex.client.sys.Mobidrm;
import com.symerex.client.sys.Sys;

public class AndroidMobiDrm extends MobiDrmBinding implements Mobidrm {

	public static final boolean DEBUG = true;

	/**
	 * File name inside getFilesDir(); init, getLicenseInfo and getKeyLocationDir all join it the
	 * same way to build the keystore path.
	 */
	static final String		KEYSTORE_FILE                 = "mobifile";
	public static final String	TAG	                      = "AndroidMobiDRM";
	private Context	            m_context;

	/**
	 * Set by each constructor call, so getInstance returns the most recently built object, or null
	 * before any is built.
	 */
	private static AndroidMobiDrm	m_instance;

	/**
	 * Logs msg.toString() under TAG at debug level, without checking DEBUG.
	 */
	public static void debug(Object msg) {
		Log.d(AndroidMobiDrm.TAG, msg.toString());
	}

	/**
	 * Stays null when the reflective load in the constructor fails; init reports that case as an
	 * error.
	 */
	private MediaKitDrm			drmWrapper				= null;

	/**
	 * Written from init's worker thread, either with the stored key or with a newly created one.
	 */
	private byte[]				 m_mkpublicKey	= null;

	/**
	 * Contract the reflectively loaded class must implement; the callers treat a return of 0 as
	 * success and read the results from the object they pass in.
	 */
	public interface MediaKitDrm {
		long nativemkMobiDrmGetLicenseInfo(Context ctx, byte[] segBuffer, byte[] keyTable, String mKeystoreFile, long pktTimestamp, Object obj);


		long nativemkMobiDrmGetContentInfo(Context ctx, byte[] segBuffer, Object obj);

		public byte[] nativeGetRsaPubKey(Context ctx, String keylocdir, String imei);

		public byte[] nativeCreateRsaKeys(Context ctx, String keylocdir, String imei);
	}

	public AndroidMobiDrm(Context ctx, Sys sys)
	{
		m_context = ctx;
		m_instance = this;
		MobiDrmBinding.sys = sys;
		try {
			// Any failure to find or instantiate the class, or to cast it, is printed and leaves
			// drmWrapper null.
			Class wrapperCls = Class.forName("vomeplayer");
			drmWrapper = (MediaKitDrm) wrapperCls.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			}
		}

	public static AndroidMobiDrm getInstance() {
		return m_instance;
	}

	@Override
	protected Mobidrm getImplementation() {
		return this;
	}

	@Override
	public void getLicenseInfo(final byte[] data, final int off, final int len, final MobiDrmCallback callback) {
		debug("***** getLicenseInfo started ****");
		new Thread(new Runnable() {
			public void run() {

				// The native call gets an exact-length copy of data[off, off+len), not the
				// caller's array.
				byte[] segments = new byte[len];
				Mobidrm.LicenseInfo licensedata = new Mobidrm.LicenseInfo();

				System.arraycopy(data, off, segments, 0, len);
				// No key table and a timestamp of 0 are passed; the native code fills licensedata.
				long err = drmWrapper.nativemkMobiDrmGetLicenseInfo(m_context, segments, null, m_context.getFilesDir() + "/" + KEYSTORE_FILE, 0, licensedata);

				if (err == 0) {
					// Major 2 and minor 1 give "2.1".
					String version = String.valueOf(licensedata.mMajorVersion) + "." + String.valueOf(licensedata.mMinorVersion);

					String inventoryID = String.valueOf(licensedata.mInventoryID);

					debug("******** onLicenseInfo Cb called ***************");

					// Time and expiry values are cast to int, and a flag counts as true only when
					// it equals 1, so a value of 2 gives false.
					callback.onLicenseInfo(version, inventoryID, (int) licensedata.mLicenseStart, (int) licensedata.mLicenseExpiry, licensedata.mUId, licensedata.mDId,
							licensedata.mXId, licensedata.mBroadcastID, licensedata.mPackageID, (int) licensedata.mContentExpiry, licensedata.mMaxPlaybackCount,
							licensedata.mAutoRenew == 1, licensedata.mDeleteOnExpiry == 1, licensedata.mLicenseType);

				} else {
					// The error text carries the nonzero native code.
					callback.onError(new String("License Parse Error, " + err));
				}

				debug("***** mkplayer_MobiDrmGetLicenseInfo end ****");

			}
		}).start();
	}

	@Override
	public void getContentInfo(final byte[] data, final int off, final int len, final MobiDrmCallback callback) {
		debug("***** getContentInfo called ****");

		new Thread(new Runnable() {
			public void run() {
				byte[] segments = new byte[len];

				Mobidrm.ContentInfo contentdata = new Mobidrm.ContentInfo();
				System.arraycopy(data, off, segments, 0, len);
				// Same copy-then-call pattern as getLicenseInfo; contentdata is filled by the
				// native side.
				long err = drmWrapper.nativemkMobiDrmGetContentInfo(m_context, segments, contentdata);

				if (err == 0) {
					String version = String.valueOf(contentdata.mMajorVersion) + "." + String.valueOf(contentdata.mMinorVersion);
					String assetID = String.valueOf(contentdata.mInventoryID);

					callback.onContentInfo(version, assetID, (int) contentdata.mContentExpiry, contentdata.mBroadcastID);

					debug("***** contentData value **** " + version + ":" + assetID);
				} else {

					callback.onError(new String("content parse error = " + err));

				}
			}
		}).start();

	}

	@Override
	public void init(final MobiDrmCallback c)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				if (drmWrapper != null)
				{
					String imei = getDeviceID();
					// An existing key pair in the keystore is looked up first, tied to the device
					// id.
					m_mkpublicKey = drmWrapper.nativeGetRsaPubKey(m_context, m_context.getFilesDir() + "/" + KEYSTORE_FILE, imei);

					if (m_mkpublicKey == null)
					{
						// With no stored key, a pair is created, and the caller receives onNewKey
						// instead of onInitDrm; if creation also returns null, no callback fires.
						m_mkpublicKey = drmWrapper.nativeCreateRsaKeys(m_context, m_context.getFilesDir() + "/" + KEYSTORE_FILE, imei);
						debug("### called get keylength = " + ((m_mkpublicKey != null) ? m_mkpublicKey.length : 0));

						if (m_mkpublicKey != null)
						{
							c.onNewKey(m_mkpublicKey);
						}
					}
					else
					{
						c.onInitDrm(m_mkpublicKey);
					}

				}
				else
				{
					c.onError(new String("drm class is missing"));
				}
			}
		}).start();
	}

	/**
	 * Returns the telephony device id, or "android_id" when no context was given.
	 */
	public String getDeviceID()
	{
		String id;
		if (m_context == null)
		{
			System.out.println("WARNING: mobidrm not initialized !");
			id = "android_id";
		}
		else
		{
			TelephonyManager tManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
			id = tManager.getDeviceId();
			if (id == null || id.length() == 0)
			{
				// fall back to a dummy id when no telephony id is available
				id = "android_id";
			}
		}
		return id;
	}

	public String getKeyLocationDir()
	{
		String loc;
		if (m_context == null)
		{
			System.out.println("WARNING: mobidrm not initialized !");
			loc = null;
		}
		else
		{
			// Same path that init and getLicenseInfo pass to the native code; the result is null
			// without a context.
			loc = m_context.getFilesDir() + "/" + KEYSTORE_FILE;
		}
		return loc;
	}

}
