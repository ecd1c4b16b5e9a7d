/*
 * Reads a create-order response into one flat object holding the fields each payment session
 * needs. parse takes the sdk_info fields for the payment apps and the trade_info fields for the
 * server signature. It then builds signedQuery, the string BasePaySession verifies ttSign against.
 * Every error is swallowed, so parse always returns an object, possibly only partly filled.
 */
package com.ss.android.sdk.pay.Session;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PayInfo {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageName;
    public String nonceStr;
    public String timestamp;
    public String sign;
    public String signType;
    public String tn;
    public String mode;
    public String orderInfo;
    public String mwebUrl;
    public String referer;
    public String result;
    public String signedQuery;
    public String ttSignType;
    public int resultType;
    public int way;
    public String ttSign;
    public String callBackUrl;
    public String rawJson;

    /**
     * Keys missing inside a present object become "" through optString, while the fields of an
     * absent object stay null; validateParams treats both as empty.
     */
    public static PayInfo parse(String json) {
        PayInfo info = new PayInfo();

        try {
            // Stored before parsing, so the raw text survives even when it is not valid JSON.
            info.rawJson = json;
            JSONObject data = (new JSONObject(json)).optJSONObject("data");
            if (data != null) {
                JSONObject sdkInfo = data.optJSONObject("sdk_info");
                JSONObject tradeInfo = data.optJSONObject("trade_info");
                if (sdkInfo != null) {
                    info.sign = sdkInfo.optString("sign");
                    info.packageName = sdkInfo.optString("package");
                    info.timestamp = sdkInfo.optString("timestamp");
                    info.partnerId = sdkInfo.optString("partnerid");
                    info.appId = sdkInfo.optString("appid");
                    info.prepayId = sdkInfo.optString("prepayid");
                    info.nonceStr = sdkInfo.optString("noncestr");
                    info.signType = sdkInfo.optString("sign_type");
                    info.orderInfo = sdkInfo.optString("order_info");

                    // When sign is itself a JSON object it carries tn and mode, the values
                    // UnionPaySession needs; a plain signature string leaves them null.
                    if(!TextUtils.isEmpty(info.sign)){
                        JSONObject signJson = null;
                        try {
                            signJson = new JSONObject(info.sign);
                            info.tn = signJson.optString("tn");
                            info.mode = signJson.optString("mode");
                        }catch (Exception e) {
                            // sign 不是 JSON 时忽略。
                        }
                    }

                    info.resultType = sdkInfo.optInt("result_type");
                    info.result = sdkInfo.optString("result");
                    info.mwebUrl = sdkInfo.optString("mweb_url");
                    info.referer = sdkInfo.optString("refer");
                }

                if (tradeInfo != null) {
                    info.ttSign = tradeInfo.optString("tt_sign");
                    info.callBackUrl = tradeInfo.optString("call_back_url");
                    // way defaults to 1 when the key is missing.
                    info.way = tradeInfo.optInt("way", 1);
                    info.ttSignType = tradeInfo.optString("tt_sign_type");
                }

                // signedQuery is built only when both objects exist; otherwise it stays null and
                // validateParams returns false.
                if (sdkInfo != null && tradeInfo != null) {
                    // 待验签串：sign 与 trade_info（去掉 tt_sign、tt_sign_type）按键名排序后以 & 拼接
                    List pairs = new ArrayList();
                    // Works on a copy, so removing the two signature keys leaves tradeInfo
                    // untouched.
                    JSONObject tradeCopy = new JSONObject(tradeInfo.toString());
                    pairs.add(new BasicNameValuePair("sign", info.sign));
                    tradeCopy.remove("tt_sign");
                    tradeCopy.remove("tt_sign_type");
                    Iterator keys = tradeCopy.keys();

                    while(keys.hasNext()) {
                        String key = (String)keys.next();
                        // Names are lower-cased before sorting, and values come from optString, so
                        // a number such as way 1 is written as 1.
                        pairs.add(new BasicNameValuePair(key.toLowerCase(), tradeCopy.optString(key, "")));
                    }

                    // Sorts by name with String.compareTo, and the sort is stable, so if
                    // trade_info also has a key named sign, the sdk_info pair, which was added
                    // first, stays ahead. Example: sign "S" with trade_info {way:2, Amount:"5",
                    // tt_sign:"X"} gives amount=5&sign=S&way=2.
                    Collections.sort(pairs, new Comparator() {
                        public int compareByName(BasicNameValuePair left, BasicNameValuePair right) {
                            return left.getName().compareTo(right.getName());
                        }

                        @Override
                        public int compare(Object left, Object right) {
                            return this.compareByName((BasicNameValuePair)left, (BasicNameValuePair)right);
                        }
                    });
                    // first keeps an & out of the front, so & appears only between pairs.
                    boolean first = true;
                    StringBuilder builder = new StringBuilder();
                    Iterator iterator = pairs.iterator();

                    while(iterator.hasNext()) {
                        BasicNameValuePair pair = (BasicNameValuePair)iterator.next();
                        if (!first) {
                            builder.append("&");
                        }

                        first = false;
                        builder.append(pair.getName()).append("=").append(pair.getValue());
                    }

                    info.signedQuery = builder.toString();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return info;
    }
}
