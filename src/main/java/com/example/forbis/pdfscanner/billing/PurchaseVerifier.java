/*
 * Verifies a purchase on the device from its signed JSON and the store's signature. It returns a
 * plain yes or no and logs why a purchase was refused. It holds no state beyond the constant key,
 * so the single INSTANCE can be shared.
 */
package com.example.forbis.pdfscanner.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's JSON carries a valid SHA1withRSA signature made with the app's licence
 * key. The key is the app's Base64 X.509 RSA public key; while none is set, every purchase is
 * refused.
 */
public final class PurchaseVerifier {
	public static final PurchaseVerifier INSTANCE = new PurchaseVerifier();

	/**
	 * The app's Base64-encoded X.509 public key. This project holds none.
	 */
	private static final String BASE64_PUBLIC_KEY = "";

	private PurchaseVerifier() {}

	public boolean verifyPurchase(String signedData, String signature) {
		// Each empty input is refused before any crypto work.
		if (TextUtils.isEmpty(BASE64_PUBLIC_KEY) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.w("PurchaseVerifier", "Purchase refused: no key, data or signature");
			return false;
		}
		try {
			// The key is decoded and parsed again on every call.
			byte[] keyBytes = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON, so any change to the string
			// fails verification.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w("PurchaseVerifier", "Purchase refused: " + e.getMessage());
			return false;
		}
	}
}
