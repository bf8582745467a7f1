/*
 * Exports the CA certificates of a keystore file as one block of PEM text for native code.
 * LoadCACerts must run first: it loads the keystore once and writes each certificate entry into a
 * byte stream, with the Base64 body wrapped in BEGIN and END marker lines. GetCACertsPEM returns
 * the bytes of that stream, or null when there is no stream or it is empty. ReleaseCACerts drops
 * the keystore and the stream, so the next load reads the file again.
 */
package com.sonyericsson.zsystem.jni;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class ZJavaActivityNetwork {
	
	private static String TAG = "Z-System network";
	public static String BEGIN_CERT_PEM		= "-----BEGIN CERTIFICATE-----";
	public static String END_CERT_PEM		= "-----END CERTIFICATE-----";
	/**
	 * The begin marker has a newline on each side. The end marker without a leading newline is
	 * used when the Base64 text already ends in one, which avoids a blank line before END.
	 */
	public static String BEGIN_CERT_NPEMN	= "\n" + BEGIN_CERT_PEM + "\n";
	public static String END_CERT_NPEMNN	= "\n" + END_CERT_PEM + "\n\n";
	public static String END_CERT_PEMNN		= END_CERT_PEM + "\n\n";
	
	private KeyStore mKeyStore;
	private ByteArrayOutputStream mCACertByteArrayStream;
	private byte[] mMyBytes;
	
	public ZJavaActivityNetwork() {
		mKeyStore = null;
		mCACertByteArrayStream = null;
		mMyBytes = null;
	}

	public boolean LoadCACerts() {

		try {
			// The keystore is kept once it has loaded. Later calls rebuild the PEM text into a new
			// stream from the cached store.
			if (mKeyStore == null) {
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                String filename = System.getProperty("java.home") + File.separator + "etc" + File.separator
                        + "security" + File.separator + "cacerts.bks";
				// The trustStore system property, if set, replaces the default file path.
				String trustStorePath = System.getProperty("javax.net.ssl.trustStore", filename);
				Log.e(TAG, "LoadCACerts() : " + filename);
				Log.e(TAG, "LoadCACerts() : " + trustStorePath);
				try (FileInputStream stream = new FileInputStream(trustStorePath)) {
					keyStore.load(stream, null);
				}
				mKeyStore = keyStore;
			}

			Enumeration<String> aliases = mKeyStore.aliases();
			int count = 0;
			// A new stream is made only when the store has entries, so an empty store leaves any
			// earlier stream in place.
			if (aliases.hasMoreElements()) {
				mCACertByteArrayStream = new ByteArrayOutputStream(256 * 1024);
			}

			byte[] beginMarker = BEGIN_CERT_NPEMN.getBytes();
			byte[] endMarker = END_CERT_NPEMNN.getBytes();
			byte[] shortEndMarker = END_CERT_PEMNN.getBytes();

			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Only certificate entries are exported; key entries are skipped and not counted.
				if (mKeyStore.isCertificateEntry(alias)) {
					X509Certificate x509certificate = (X509Certificate) mKeyStore.getCertificate(alias);
					byte[] encoded = x509certificate.getEncoded();
					mCACertByteArrayStream.write(beginMarker, 0, beginMarker.length);
					// Base64.DEFAULT wraps lines and normally ends the output with a newline; the
					// check below picks the end marker that matches.
					encoded = Base64.encode (encoded, Base64.DEFAULT);
					mCACertByteArrayStream.write(encoded, 0, encoded.length);
					if (encoded[encoded.length - 1] == '\n') {
						mCACertByteArrayStream.write(shortEndMarker, 0, shortEndMarker.length);
					} else {
						mCACertByteArrayStream.write(endMarker, 0, endMarker.length);
					}
					++count;
				}
			}
			Log.e(TAG, "LoadCACerts() count: " + count
					+ " size : " + mCACertByteArrayStream.size());
			return true;
		} catch (Exception e) {
			Log.e(TAG, "LoadCACerts() exception: " + e.toString());
			return false;
		}
	}
	
	public byte[] GetCACertsPEM() {
		
		if (mCACertByteArrayStream != null && mCACertByteArrayStream.size() > 0)
			return mCACertByteArrayStream.toByteArray();

		return null;
	}
	
	/**
	 * After this, GetCACertsPEM returns null until LoadCACerts runs again.
	 */
	public void ReleaseCACerts() {
		
		try {
			mKeyStore = null;
			mCACertByteArrayStream.close();
			mCACertByteArrayStream = null;
		}
		catch (Exception e) {
			Log.e(TAG, "ReleaseCACerts() exception: " + e.toString());
		}
	}
}
