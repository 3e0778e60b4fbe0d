/*
 * Keeps a device-bound RSA key pair for a DRM layer and hands content and license blobs to a
 * native parser on background threads. init loads the pair from an app-private file or, when
 * loading fails, generates a 2048-bit pair, saves it through serialize, and reports the public key
 * through the callback. The file is AES-CBC encrypted with a key that is the SHA-256 of the device
 * ID and an IV that is the MD5 of that key. initKeyPairStorageKeyAndIv derives both and caches
 * them in fields, and serialize and deserialize each call it before touching the cipher.
 * getLicenseInfo gives the native call the encoded private key, which getPrivateKey loads lazily.
 */
package com.symerex.lib.mobidrm;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.symerex.vome.SymerexInterface;
import com.symerex.vome.mobitvjni;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AndroidMobiDrm {
	private RSAPrivateKey m_privateKey;
	private RSAPublicKey  m_publicKey;
	/**
	 * Name relative to the app's private file storage, used by both openFileInput and
	 * openFileOutput.
	 */
	static final String KEYSTORE_FILE = "key.mobi";
 
	/**
	 * Null until initKeyPairStorageKeyAndIv runs; once set, they are reused, so the digests run at
	 * most once per instance.
	 */
	private Key keyPairStorageKey  = null; 
	private byte[] keyPairStorageInitVector = null;

	private void initKeyPairStorageKeyAndIv(Activity ctx) {
		// Initialize the storage keys
		if (keyPairStorageKey == null || keyPairStorageInitVector == null) {
			// Only reached when a field is still null, and ctx must then be non-null because
			// getSystemService is called on it.
			TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				MessageDigest keyDigest = MessageDigest.getInstance("SHA-256");
				// Mixing in the device ID means a keystore written on one device does not produce
				// the same storage key on another.
				keyDigest.update(("MobiDRM-" + telephonyManager.getDeviceId()).getBytes());
				// SHA-256 yields 32 bytes, so the SecretKeySpec is an AES-256 key.
				byte[] foo = keyDigest.digest();
				keyPairStorageKey = new SecretKeySpec(foo, "AES");

				// MD5 yields 16 bytes, the AES block size CBC needs for an IV; deriving it from
				// the key gives serialize and deserialize the same IV every time.
				MessageDigest initVectorDigest = MessageDigest.getInstance("MD5");
				initVectorDigest.update(foo);
				keyPairStorageInitVector = initVectorDigest.digest();
			} catch (NoSuchAlgorithmException e) {
				// If a digest is unavailable, the fields stay null and the later Cipher.init
				// throws, which the callers' catch blocks absorb.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when the file opens and deserialize accepts it. A missing file or any
	 * exception gives false, which init takes as the cue to generate a fresh pair.
	 */
	private boolean loadKeyPair(Activity ctx) {
		FileInputStream fi;
		try {
			fi = ctx.openFileInput(KEYSTORE_FILE);
			byte[] buf = new byte[fi.available()];
			fi.read(buf, 0, fi.available()); 
			if(this.deserialize(buf, ctx)) {
				return true;
			}
		} catch (Exception e){
			System.out.println("Failed to open keystore file");
		}
		return false;
	}
	
	/**
	 * Loads the key pair first if none is in memory. Returns null when cipher setup or decryption
	 * throws, because the exception is swallowed.
	 */
	public byte[] decrypt(byte[] cipherText) {
		if(m_privateKey==null) {
			loadKeyPair(null);
		}
			
        Cipher cipher;
        byte[] plainText = null;
		try {
			cipher = Cipher.getInstance("RSA");
	        cipher.init(Cipher.DECRYPT_MODE, m_privateKey);
			plainText = cipher.doFinal(cipherText);
		} catch (Exception e) {
		}
 
        return plainText;       
	}
	
	/**
	 * Expects a 4-byte big-endian total length, the four tag bytes, then AES-CBC ciphertext. The
	 * plaintext holds a short private-key length, the PKCS#8 bytes, a short public-key length, the
	 * X.509 bytes, and a 32-byte SHA-256 of everything before it. Returns true and sets both key
	 * fields only when every check passes.
	 */
	public boolean deserialize(byte[] data, Activity ctx) {
		initKeyPairStorageKeyAndIv(ctx);
		byte[] mobiDRM = new byte[] {'m', 'b', 'd', 'k'};
		
		// Read the contents
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(in);
			
			// The stored length counts the whole buffer including the 8-byte header, so a
			// truncated or padded file is rejected here.
			if(din.readInt() != data.length) {
				System.out.println("MobiDRM:<deserialize>|keystore size mismatch");
				return false;
			}
			
			byte[] foo = new byte[4];
			din.read(foo,0,4);
			
			if(!Arrays.equals(foo, mobiDRM)) {
				System.out.println("MobiDRM:<deserialize>|fourcc missmatch");
				return false;
			}
			
			// Everything after the 8-byte header is ciphertext; for example, a 1,560-byte file
			// leaves 1,552 bytes, a multiple of the 16-byte AES block.
			byte[] encryptedBytes = new byte[data.length-8];
			din.read(encryptedBytes,0,encryptedBytes.length);
			
			// Decrypt the keypair block
			c.init(Cipher.DECRYPT_MODE, keyPairStorageKey, new IvParameterSpec(keyPairStorageInitVector));
			// doFinal strips the PKCS5 padding; a wrong storage key usually throws here as a
			// padding error, which the generic catch turns into false.
			byte[] decryptedBytes = c.doFinal(encryptedBytes);
			byte[] checksum = new byte[32];
			
			// Check if the digest is correct
			sha.update(decryptedBytes, 0, decryptedBytes.length-32);
			// The last 32 bytes are the stored digest, and the hash covers only what precedes
			// them, matching serialize, which digests before appending.
			System.arraycopy(decryptedBytes, decryptedBytes.length-32, checksum, 0, 32);
			if(!Arrays.equals(sha.digest(), checksum)) {
				System.out.println("MobiDRM:<deserialize>|SHA hash missmatch");
				return false;
			}
			
			// Read the keypair from decrypted bytes
			in = new ByteArrayInputStream(decryptedBytes);
			din = new DataInputStream(in);

			// Read the private key
			short sizeOfPrivateKey = din.readShort();
			// Lengths are signed shorts, matching serialize's casts, so key encodings round-trip
			// only up to 32,767 bytes.
			byte[] privateKeyBytes = new byte[sizeOfPrivateKey];
			if(din.read(privateKeyBytes)!=sizeOfPrivateKey) {
				System.out.println("MobiDRM:<deserialize>|Error reading Private key");
				return false;				
			}

			// Read the public key
			short sizeOfPublicKey = din.readShort();
			byte[] publicKeyBytes = new byte[sizeOfPublicKey];
			if(din.read(publicKeyBytes)!=sizeOfPublicKey) {
				System.out.println("MobiDRM:<deserialize>|Error reading Public key");
				return false;				
			}
		
			in.close(); din.close();

			// Convert them to internal representation
			KeySpec ks = new PKCS8EncodedKeySpec(privateKeyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			// The private key field is replaced before the public key is parsed, so a failure on
			// the next lines leaves the new private key paired with the old public key.
			m_privateKey = (RSAPrivateKey) kf.generatePrivate(ks);

			X509EncodedKeySpec ks2 = new X509EncodedKeySpec(publicKeyBytes);
			KeyFactory kf2 = KeyFactory.getInstance("RSA");
			m_publicKey = (RSAPublicKey) kf2.generatePublic(ks2);
			
			in.close(); din.close();
			return true;
		}
		catch (IOException e) {
			System.out.println(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Copies the requested slice and parses it natively on a new thread. The callback therefore
	 * runs on that worker thread, never the caller's, with a native result of 0 meaning success.
	 */
	public void getContentInfo(final byte[] data, final int off, final int len,
	                          final MobiDrm.MobiDrmCallback callback, Activity ctx) {
		final mobitvjni jni = new mobitvjni();
		new Thread(
	            new Runnable() {
	                public void run() {				// Decode content information
	                	// For example, off 10 and len 50 give a fresh 50-byte array, because the
	                	// native call takes a whole array rather than an offset range.
	                	byte[] a = new byte[len];
	                	SymerexInterface.ContentInfo info = new SymerexInterface.ContentInfo();
	                	System.arraycopy(data, off, a, 0, len);
	                	long result = jni.mkplayer_MobiDrmGetContentInfo(a, info);
	    				if (result == 0) {
	    					// The version is reported as the text "major.minor" built from the two
	    					// parsed fields.
	    					String versionNumberString = String.valueOf(info.mMajorVersion) + "." + String.valueOf(info.mMinorVersion);
	    					String assetId = String.valueOf(info.mInventoryID);
	    					// Check version
	    					if (info.mMajorVersion != 1 && info.mMinorVersion != 0)
	    					{
	    						callback.onError("incompatible version number: " + versionNumberString + " expected 1.0");
	    					} else {
	    	                    callback.onContentInfo(versionNumberString, assetId, (int)info.mContentExpiry);
	    					}
	    				} else {
	    					callback.onError("content parse error");
	    				}
	                }
	            }).start();
	}
	
	/**
	 * Like getContentInfo, but the native parse also gets the encoded private key, read on the
	 * worker thread through getPrivateKey.
	 */
	public void getLicenseInfo(final byte[] data, final int off, final int len,
	                           final MobiDrm.MobiDrmCallback callback, final Activity ctx) {
		final mobitvjni jni = new mobitvjni();
		new Thread(
	            new Runnable() {
	                public void run() {				// Decode license information
	                	byte[] a = new byte[len];
	                	SymerexInterface.LicenseInfo info = new SymerexInterface.LicenseInfo();;
	                	System.arraycopy(data, off, a, 0, len);
	                	// May be null when no key is in memory and the keystore cannot be loaded.
	                	byte[] privateKey = getPrivateKey(ctx);
	                	long result = jni.mkplayer_MobiDrmGetLicenseInfo(a, privateKey, 0, info);
	    				if (result == 0) {
	    					String versionNumberString = String.valueOf(info.mMajorVersion) + "." + String.valueOf(info.mMinorVersion);
	    					String assetId = String.valueOf(info.mInventoryID);
	    					// Check version
	    					if (info.mMajorVersion != 1 && info.mMinorVersion != 0)
	    					{
	    						callback.onError("incompatible version number: " + versionNumberString + " expected 1.0");
	    					} else {
	    						callback.onLicenseInfo(versionNumberString, assetId, (int)info.mLicenseStart, (int)info.mLicenseExpiry, info.mUId, info.mDId, info.mXId);
	    					}
	    				} else {
	    					callback.onError("License Parse Error");
	    				}
	                }
	            }).start();
	}
	
	/**
	 * Returns the PKCS#8 encoding from memory, otherwise from the keystore file, otherwise null.
	 */
	public byte[] getPrivateKey(Activity ctx) {
		if(m_privateKey!=null)
			return m_privateKey.getEncoded();
		if(loadKeyPair(ctx)) {
			return m_privateKey.getEncoded();
		}
		else {
			System.out.println("**** getPrivateKey() key is null****");
			return null;
		}
	}
	
	public void init(final MobiDrm.MobiDrmCallback callback, final Activity ctx)
	{
	       new Thread(
	            new Runnable() {
	                // Runs on its own thread, so the callback methods are called off the caller's
	                // thread.
	                public void run() {
	                	// Generate public / private key, protect them, save to file
	    				// if key store file exist, loaded it, if fail, create a new one
	    				if (loadKeyPair(ctx)) {
	    					// Check key valid
	    					if (m_privateKey != null && m_publicKey != null)
	    					{
	    						// A loaded key is reported through onInitDrm and a newly generated
	    						// one through onNewKey, so the receiver can tell the two apart.
	    						callback.onInitDrm(m_publicKey.getEncoded());
	    					} else {
	    						callback.onError("key retrival error");
	    					}
	    					System.out.println("Done");
	    				} else {
	    				try {
	    					KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
	    					// RSA key size in bits.
	    					kpg.initialize(2048);
	    					KeyPair kp = kpg.genKeyPair();
	    					Key publicKey = kp.getPublic();
	    					Key privateKey = kp.getPrivate();
	    					// The fields are set before saving, so the pair stays usable for this
	    					// session even if writing the file fails.
	    					m_privateKey = (RSAPrivateKey)privateKey;
	    					m_publicKey = (RSAPublicKey)publicKey;
	    					
	    					byte[] bytes = serialize(privateKey.getEncoded(), publicKey.getEncoded(), ctx);
	    					FileOutputStream fo = null;
	    					try {
	    						// MODE_PRIVATE replaces any existing keystore file with the new
	    						// pair.
	    						fo = ctx.openFileOutput(KEYSTORE_FILE, Context.MODE_PRIVATE);
	    						fo.write(bytes, 0, bytes.length);
	    					} catch (Exception e) {
	    						System.out.println(e);
	    					} finally {
	    						if (fo != null)
	    							fo.close();
	    					}				
	    				} catch (Exception e) {
	    					System.out.println(e);
	    				}

	    				// Reached after successful generation and also after a generation or save
	    				// failure that was caught above.
	    				callback.onNewKey(m_publicKey.getEncoded());
	    				System.out.println("Done");
	    			}
	                }
	            }).start();
	}
	
	/**
	 * Writes the layout deserialize reads: length, tag, then the AES-encrypted length-prefixed
	 * keys plus their SHA-256. Returns null on any failure.
	 */
	public  byte[] serialize(byte[] privateKeyBytes, byte[] publicKeyBytes, Activity ctx) {
		initKeyPairStorageKeyAndIv(ctx);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream keyPairBytes = new ByteArrayOutputStream();
 		DataOutputStream dout = new DataOutputStream(out);
 		DataOutputStream keydout = new DataOutputStream(keyPairBytes);
 		byte[] bytes = null;
 		try {
	        MessageDigest sha = MessageDigest.getInstance("SHA-256");
	        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        c.init(Cipher.ENCRYPT_MODE, keyPairStorageKey, new IvParameterSpec(keyPairStorageInitVector));
	        // Each length is written as a 2-byte short before its key bytes.
	        keydout.writeShort((short)privateKeyBytes.length);
	        keydout.write(privateKeyBytes);
	        keydout.writeShort((short)publicKeyBytes.length);
	        keydout.write(publicKeyBytes);
	        // Digests the length-prefixed keys written so far, then appends the digest, so the
	        // hash never covers itself.
	        byte[] digest = sha.digest(keyPairBytes.toByteArray());
	        keydout.write(digest);
	        bytes = keyPairBytes.toByteArray();
	        byte[] encryptedKeyPair = c.doFinal(bytes);
	        // First four bytes, total length
	        dout.writeInt(encryptedKeyPair.length+8);
	        dout.write(new byte[] {'m', 'b', 'd', 'k'});
	        dout.write(encryptedKeyPair);
	        bytes = out.toByteArray();
	        
	        keydout.close(); dout.close();
	        out.close(); keyPairBytes.close();
		} catch (IOException e) {
			bytes = null;
			System.out.println(e);
		} catch (Exception e) {
			bytes = null;
			e.printStackTrace();
		}
		return bytes;
	}
}
