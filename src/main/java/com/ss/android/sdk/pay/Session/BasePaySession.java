/*
 * Holds the steps shared by the payment sessions: pay2 checks the order's signature before calling
 * the subclass's launch, and onResult hands the payment result to the subclass's notifyResult.
 * pay2 removes the session from SSPayManager when it fails with a PayException, and onResult
 * removes it every time after notifying. The callback is held weakly, so onResult skips
 * notification once it has been collected.
 */
package com.ss.android.sdk.pay.Session;

import android.text.TextUtils;
import android.util.Base64;

import com.ss.android.download.util.Logger;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.sdk.pay.SSPayCallback;
import com.ss.android.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

abstract class BasePaySession implements SSPaySession {
    protected PayInfo payInfo;
    private WeakReference<SSPayCallback> callbackRef;

    BasePaySession(PayInfo payInfo, SSPayCallback callback) {
        this.payInfo = payInfo;
        this.callbackRef = new WeakReference(callback);
    }

    @Override
    public final void pay2() throws PayException {
        try {
            // A failed check throws a PayException carrying the error_param string resource id, so
            // launch is never reached.
            if (!this.validateParams()) {
                throw new PayException(ResourceFinder.getInstance().getIdentifier("string", "error_param"));
            }

            this.launch();
        } catch (PayException e) {
            SSPayManager.getInstance().clearSession(this);
            throw e;
        }
    }

    protected abstract void launch() throws PayException;

    @Override
    public final void onResult(String result) {
        if (this.callbackRef == null || this.callbackRef.get() == null) {
            if (Logger.isDebugEnabled()) {
                Logger.warn("PaySession", "callback is null or destroyed");
            }
        } else {
            this.notifyResult(result, this.callbackRef.get());
        }

        // Runs whether or not the callback was notified, so each result ends the session's
        // registration with the manager.
        SSPayManager.getInstance().clearSession(this);
    }

    protected abstract void notifyResult(String result, SSPayCallback callback);

    /**
     * Requires payInfo with non-empty sign and signedQuery. It then checks ttSign as an RSA
     * signature over signedQuery using the built-in public key, and any missing piece gives false.
     */
    protected boolean validateParams() {
        if (this.payInfo != null && !TextUtils.isEmpty(this.payInfo.sign) && !TextUtils.isEmpty(this.payInfo.signedQuery)) {
            return this.verifySignature("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDOZZ7iAkS3oN970+yDONe5TPhPrLHoNOZOjJjackEtgbptdy4PYGBGdeAUAz75TO7YUGESCM+JbyOz1YzkMfKl2HwYdoePEe8qzfk5CPq6VAhYJjDFA/M+BAZ6gppWTjKnwMcHVK4l2qiepKmsw6bwf/kkLTV9l13r6Iq5U+vrmwIDAQAB", this.payInfo.ttSign, this.payInfo.signedQuery);
        } else {
            return false;
        }
    }

    /**
     * Decodes the X.509 public key and the signature with Base64 flag 0 (DEFAULT) and verifies
     * with SHA1withRSA. Any error, such as a null or malformed signature, is caught and reported
     * as false. content.getBytes() uses the platform charset, which is UTF-8 on Android.
     */
    private boolean verifySignature(String publicKeyBase64, String signatureBase64, String content) {
        try {
            byte[] keyBytes = Base64.decode(publicKeyBase64.getBytes("utf-8"), 0);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(content.getBytes());
            return signature.verify(Base64.decode(signatureBase64, 0));
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }
}
