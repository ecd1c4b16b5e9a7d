/*
 * Stateless checked exception; when CreateOrderTask catches it, it shows a not-installed toast.
 */
package com.ss.android.sdk.pay.Session;

public class WeChatNotInstalledException extends Exception {
    public WeChatNotInstalledException() {
    }
}
