package com.symerex.lib.mobidrm;

public interface MobiDrm {

	public static int ERROR		   = -1;

	public static int OK           = 0;

	public static int NEW_KEY      = 1;
	
	public static int LICENSE_INFO = 2;
	
	public static int CONTENT_INFO = 3;
	
    public class ContentInfo {
        // Box header
        public int            boxLen;
        public byte[]         fourCC = new byte[4];
        // Major version number
        public byte           majorVersion;
        // Minor version number
        public byte           minorVersion;
        // Inventory ID
        public long           inventoryID;
        // Content Expiry Date
        public int            contentExpiry;
        // Encryption algorithm
        public short          encryptAlgorithm;
        // Starting byte offset of encrypted content 
        public int            encryptOffset;
        // Size of encrypted content
        public int            encryptSize;
        // checksum
        public byte[]         checksum;
    }
    
    public class LicenseInfo {
        // Box header
        public int boxLen;
        public byte[] fourCC = new byte[4];
        public byte majorVersion;
        public byte minorVersion;
        // Inventory ID
        public long inventoryID;
        // License ID
        public int licenseID;
        // Starting Date & time
        public int licenseStart;
        // Expire Date & Time
        public int licenseExpiry;
        // User ID
        public byte[] UID;
        // Device ID
        public byte[] DID;
        // Transaction ID
        public byte[] XID;

        public byte[] checksum1 = new byte[32];
        public byte[] checksum2 = new byte[32];

        public byte[] contentKey = new byte[32];
    }
    
	public void init(MobiDrmCallback callback);
	public void getContentInfo(byte[] b, int off, int len, MobiDrmCallback callback);
	public void getLicenseInfo(byte[] b, int off, int len, MobiDrmCallback callback);
	
    public interface MobiDrmCallback {
    	public void onError(String message);
    	public void onNewKey(byte[] pub);
    	public void onInitDrm(byte[] pub);
    	public void onLicenseInfo(String version, String assetId, int license_start, int license_expiration, String uid, String did, String xid);
    	public void onContentInfo(String version, String assetId, int contentExpiration);
    }
}
