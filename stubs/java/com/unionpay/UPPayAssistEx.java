/*
 * Stand-in for the UnionPay SDK's UPPayAssistEx (a billing SDK that can't be had here; not rebuilt).
 * It holds only what UnionPaySession calls. There is no UnionPay payment plugin here, so startPay starts no
 * payment and answers -1 (plugin not found); the "pay_result" the game gets back through
 * onActivityResult comes only from a test.
 */
package com.unionpay;

import android.content.Context;

public class UPPayAssistEx {
    public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        return -1;
    }
}
