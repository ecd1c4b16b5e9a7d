/*
 * Holds one payment request through its life: the merchant's trade number, subject and fee given
 * at construction, the order fields parsed from the server reply, the chosen way, card or top-up
 * values, and any error. fillUnifiedOrder and fillCreateOrder turn these into signed request
 * parameters. They put the fields in a TreeMap so they are joined in key order, append the app
 * secret as key, and send the MD5 of that string as sign, along with the fields, in a JSON content
 * parameter. parseOrder must run before fillCreateOrder and isPayable, since it supplies prepayId.
 */
package com.ss.android.sdk.pay;

import android.text.TextUtils;

import com.ss.android.download.util.DigestUtils;
import com.ss.android.download.util.UrlBuilder;
import com.ss.android.download.util.Logger;
import com.ss.android.sdk.pay.Session.SSPaySession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

//支付请求的参数，通过内部接口填充
public class PayRequestData {
    private String outTradeNo;
    private String subject;
    private String serverSubject;

    /**
     * The amount as given by the caller; isValid requires it to be above zero.
     */
    private int totalFee;
    /**
     * The server amount divided by 100, set by parseOrder; null until then.
     */
    private Float totalAmount;
    private String prepayId;
    private int payType;//1是人民币 2 是美元
    /**
     * Way codes offered by the server, filled by parseOrder without repeats.
     */
    private List<Integer> payWays = new ArrayList<Integer>();

    private String nonceStr;
    /**
     * The selected way; isPayable and fillCreateOrder read it.
     */
    private int way;
    private String payUrl;
    /**
     * Any value above zero counts as an error in hasError.
     */
    private int errorCode = 0;
    private String errorDescription = "";

    private String ttSign;//服务端给出来的签名
    private String ttSignType;//服务端提供的签名类型

    private String cardNumber;
    private String cardPassword;

    private int topupAmount;

    private int subWay;
    private String consultTelephone;

    public PayRequestData(String outTradeNo, String subject, int totalFee) {
        this.outTradeNo = outTradeNo;
        this.subject = subject;
        this.totalFee = totalFee;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getSubject() {
        return subject;
    }

    public int getTotalFee() {
        return totalFee;
    }

    String getPrepayId() {
        return prepayId;
    }

    String getServerSubject() {
        return serverSubject;
    }

    Float getTotalAmount() {
        return totalAmount;
    }

    int getPayType() {
        return payType;
    }

    List<Integer> getPayWays() {
        return payWays;
    }

    int getSubWay() {
        return subWay;
    }

    void setWay(int way) {
        this.way = way;
    }

    String getConsultTelephone() {
        return consultTelephone;
    }

    void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    String getPayUrl() {
        return payUrl;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    int getErrorCode() {
        return errorCode;
    }

    String getErrorDescription() {
        return errorDescription;
    }

    void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    int getTopupAmount() {
        return topupAmount;
    }

    void setTopupAmount(int amount) {
        this.topupAmount = amount;
    }

    void setCard(String number, String password) {
        this.cardNumber = number;
        this.cardPassword = password;
    }

    boolean isValid() {
        // For example, a subject "coins" with a fee of 0 is invalid; the trade number and subject
        // must be non-empty and the fee positive.
        return !TextUtils.isEmpty(outTradeNo) && !TextUtils.isEmpty(subject) && totalFee > 0;
    }

    // no trade number length limit is set on the client, so none is too long
    boolean isTradeNoTooLong() {
        return false;
    }

    boolean isSubjectTooLong() {
        if (subject != null) {
            // A 128-character subject passes; 129 characters is too long.
            return subject.length() > 128;
        }
        return false;
    }

    boolean isPayable() {
        // Needs a prepay id from parseOrder and a way that is one of the five listed TYPE
        // constants.
        return !TextUtils.isEmpty(prepayId) && (way == SSPaySession.TYPE_ALIPAY || way == SSPaySession.TYPE_WEIXIN
                || way == SSPaySession.TYPE_UNIONPAY || way == SSPaySession.TYPE_TOPUP || way == SSPaySession.TYPE_CARD);
    }

    boolean hasError() {
        return this.errorCode > 0;
    }

    void parseOrder(JSONObject data) {
        if (data == null) {
            return;
        }

        try {
            this.prepayId = data.optString("prepay_id", "");
            this.serverSubject = data.optString("subject", "");
            // The integer total_fee is divided as a float, so 1999 becomes 19.99 and a missing
            // field gives 0.0.
            this.totalAmount = (float) data.optInt("total_fee", 0) / 100;
            this.nonceStr = data.optString("nonce_str", "");
            // Pay type is always 1 from here, so the base dialog shows its first currency string.
            this.payType = 1;
            // ways arrives as a JSON array string, and codes already present are skipped, so
            // parsing twice adds no repeats; a malformed string throws and leaves sub_way, the
            // signature fields and the telephone unset.
            JSONArray ways = new JSONArray(data.optString("ways", "[]"));
            if (ways != null) {
                int count = ways.length();
                for (int i = 0; i < count; i++) {
                    if (!payWays.contains(ways.optInt(i))) {
                        payWays.add(ways.optInt(i));
                    }
                }
            }
            subWay = data.optInt("sub_way", 0);

            ttSign = data.optString("tt_sign", "");
            ttSignType = data.optString("tt_sign_type", "");
            consultTelephone = data.optString("consult_telephone", "");
        } catch (Exception e) {
        }
    }

    void parseError(JSONObject data) {
        if (data == null) {
            return;
        }

        try {
            // Missing fields reset the code to 0 and the description to empty.
            errorCode = data.optInt("error_code", 0);
            errorDescription = data.optString("description", "");
        } catch (Exception e) {
        }
    }

    void fillUnifiedOrder(UrlBuilder builder) {
        try {
//            client_id + access_token + out_trade_no + subject + total_fee 字符串排序，加上 client_private_key，md5加密
            TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
            // Keys sort as access_token, client_id, out_trade_no, subject, total_fee, so with a
            // fee of 100 the string is
            // access_token=A&client_id=C&out_trade_no=N&subject=S&total_fee=100&key= followed by
            // the secret.
            treeMap.put("client_id", SSPayManager.getInstance().getMerchantId());
            treeMap.put("access_token", SSPayManager.getInstance().getAccessToken());
            treeMap.put("out_trade_no", outTradeNo);
            treeMap.put("subject", subject);
            treeMap.put("total_fee", totalFee);

            int index = 0;
            StringBuilder sign = new StringBuilder();
            JSONObject content = new JSONObject();
            for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
                content.put(entry.getKey(), entry.getValue());
                sign.append(entry.getKey()).append("=").append(entry.getValue());
                ++index;
                // The separator goes only between entries, never after the last one.
                if (index != treeMap.size()) {
                    sign.append("&");

                }
            }
            // The logged form replaces the secret with stars; the real secret goes only into the
            // digest.
            String maskedString = sign.toString() + "&key=***";
            sign.append("&key=").append(SSPayManager.getInstance().getAppSecret());

            String signString = sign.toString();
            if (Logger.isDebugEnabled()) {
                Logger.debug("PaySdk", "UnifiedOrder signString = " + maskedString);
            }
            // The digest and its type are added after signing, so they are not part of the signed
            // string.
            content.put("sign", DigestUtils.digest(signString, "MD5"));
            content.put("sign_type", "MD5");

            builder.addParam("content", content.toString());
            builder.addParam("biz_id", 10);
        } catch (Exception e) {
        }
    }

    void fillCreateOrder(UrlBuilder builder) {
        try {
//            client_id + prepay_id + ([topup])+([number] + [password]) + client_private_key 字符串排序，md5加密
            TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
            treeMap.put("client_id", SSPayManager.getInstance().getMerchantId());
            treeMap.put("prepay_id", prepayId);

            // Optional fields enter the map, and so the signature, only when set: topup when
            // positive, and number and password when non-empty. Keys then sort as client_id,
            // number, password, prepay_id, topup.
            if (topupAmount > 0) {
                treeMap.put("topup", String.valueOf(topupAmount));
            }
            if (!TextUtils.isEmpty(cardNumber)) {
                treeMap.put("number", cardNumber);
            }
            if (!TextUtils.isEmpty(cardPassword)) {
                treeMap.put("password", cardPassword);
            }

            int index = 0;
            StringBuilder sign = new StringBuilder();
            JSONObject content = new JSONObject();
            for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
                content.put(entry.getKey(), entry.getValue());
                // topup was converted to a String above so that it passes this cast.
                sign.append(entry.getKey()).append("=").append((String) entry.getValue());
                ++index;
                if (index != treeMap.size()) {
                    sign.append("&");
                }
            }

            String maskedString = sign.toString() + "&key=***";
            sign.append("&key=").append(SSPayManager.getInstance().getAppSecret());

            String signString = sign.toString();
            if (Logger.isDebugEnabled()) {
                Logger.debug("PaySdk", "CreateOrder signString = " + maskedString);
            }
            content.put("sign", DigestUtils.digest(signString, "MD5"));
            content.put("sign_type", "MD5");

            builder.addParam("content", content.toString());

            // way and out_trade_no are sent as plain parameters outside the signed content.
            builder.addParam("way", way);
            builder.addParam("out_trade_no", outTradeNo);
            // For TYPE_WEIXIN the request also asks for sub way 1 and trade type MWEB.
            if(way == SSPaySession.TYPE_WEIXIN){
                builder.addParam("sub_way", 1);
                builder.addParam("trade_type","MWEB");
            }
        } catch (Exception e) {
        }
    }
}
