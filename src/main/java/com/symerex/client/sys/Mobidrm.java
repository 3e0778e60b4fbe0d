package com.symerex.client.sys;

/**
 * License and content information for DRM-protected media. Results arrive on the callback.
 */
public interface Mobidrm
{
    /** Filled by the native DRM library. */
    public static class ContentInfo
    {
        public byte mMajorVersion;
        public byte mMinorVersion;
        public long mInventoryID;
        public long mContentExpiry;
        public int mBroadcastID;

        public ContentInfo()
        {
        }
    }

    /** Filled by the native DRM library. */
    public static class LicenseInfo
    {
        public byte mMajorVersion;
        public byte mMinorVersion;
        public long mInventoryID;
        public long mLicenseStart;
        public long mLicenseExpiry;
        public long mContentExpiry;
        public String mUId;
        public String mDId;
        public String mXId;
        public int mBroadcastID;
        public int mPackageID;
        public int mMaxPlaybackCount;
        public byte mAutoRenew;
        public byte mDeleteOnExpiry;
        public byte mLicenseType;

        public LicenseInfo()
        {
        }
    }

    public interface MobiDrmCallback
    {
        public void onError(String message);

        public void onInitDrm(byte[] pub);

        public void onNewKey(byte[] pub);

        public void onLicenseInfo(String version, String assetId, int licenseStart, int licenseExpiration,
                                  String uid, String did, String xid);

        public void onLicenseInfo(String version, String assetId, int licenseStart, int licenseExpiration,
                                  String uid, String did, String xid, int broadcastId, int packageId,
                                  int contentExpiration, int maxPlaybackCount, boolean autoRenew,
                                  boolean deleteOnExpiry, byte licenseType);

        public void onContentInfo(String version, String assetId, int contentExpiration);

        public void onContentInfo(String version, String assetId, int contentExpiration, int broadcastId);
    }

    public void init(MobiDrmCallback callback);

    public void getLicenseInfo(byte[] data, int off, int len, MobiDrmCallback callback);

    public void getContentInfo(byte[] data, int off, int len, MobiDrmCallback callback);
}
