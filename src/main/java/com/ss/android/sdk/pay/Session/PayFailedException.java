/*
 * Stateless checked exception; when CreateOrderTask catches it, it logs
 * EVENT_ERROR_UNSUPPORTED_PAY.
 */
package com.ss.android.sdk.pay.Session;

public class PayFailedException extends Exception {
}
