/*
 * Stand-in for the payment server (billing: not rebuilt), registered on the StubServer.
 * - pay/sdk/unified_order: checks the MD5 sign of "content" with the pay key it was given and answers the
 *   order (prepay_id, ways, total_fee, subject);
 * - pay/sdk/create_order: checks the sign likewise and answers the trade info for the chosen way; it holds no
 *   private key, so trade_info carries no tt_sign and the SDK's purchase check refuses it;
 * - game_pay/pay_notify: answers unpaid ("data": false) unless a test's own call to markPaid says otherwise;
 * - pay/sdk/mweb: the WeChat H5 page a way-1 order points at; no payment happens there.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PayServer {
    private final String payKey;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();

    private PayServer(String payKey) {
        this.payKey = payKey;
    }

    public static PayServer install(StubServer server, String payKey) {
        PayServer pay = new PayServer(payKey);
        server.route("api.example/pay/sdk/unified_order/", pay::unifiedOrder)
                .route("api.example/pay/sdk/create_order/", pay::createOrder)
                .route("api.example/game_pay/pay_notify", r -> StubServer.Response.json(
                        new JSONObject().put("message", "success").put("data", pay.paid.contains(r.param("out_trade_no")))))
                .route("api.example/pay/sdk/mweb", r -> StubServer.Response.html(
                        "<html><body>WeChat H5 payment stand-in: order " + r.param("prepay_id") + " is not paid.</body></html>"));
        return pay;
    }

    /** Test hook: pay_notify answers paid for this trade from now on. */
    public void markPaid(String outTradeNo) {
        paid.add(outTradeNo);
    }

    private StubServer.Response unifiedOrder(StubServer.Request request) throws Exception {
        JSONObject content = new JSONObject(request.param("content"));
        if (!signed(content)) {
            return error(4, "invalid sign");
        }
        String prepayId = UUID.randomUUID().toString().replace("-", "");
        orders.put(prepayId, content);
        return StubServer.Response.json(new JSONObject().put("message", "success").put("data", new JSONObject()
                .put("prepay_id", prepayId)
                .put("subject", content.getString("subject"))
                .put("total_fee", content.getInt("total_fee"))
                .put("nonce_str", UUID.randomUUID().toString())
                .put("ways", new JSONArray().put(2).put(1).put(4))));
    }

    private StubServer.Response createOrder(StubServer.Request request) throws Exception {
        JSONObject content = new JSONObject(request.param("content"));
        if (!signed(content)) {
            return error(4, "invalid sign");
        }
        String prepayId = content.optString("prepay_id");
        JSONObject order = orders.get(prepayId);
        if (order == null) {
            return error(5, "unknown prepay_id");
        }
        int way = Integer.parseInt(request.param("way"));
        String orderInfo = "out_trade_no=" + order.getString("out_trade_no") + "&subject=" + order.getString("subject")
                + "&total_fee=" + order.getInt("total_fee");
        JSONObject sdkInfo = new JSONObject().put("prepayid", prepayId).put("sign_type", "MD5")
                .put("sign", way == 4 ? new JSONObject().put("tn", prepayId).put("mode", "01").toString() : md5(orderInfo + "&key=" + payKey));
        if (way == 1) {
            sdkInfo.put("mweb_url", "https://api.example/pay/sdk/mweb?prepay_id=" + prepayId);
        } else if (way == 2) {
            sdkInfo.put("order_info", orderInfo);
        }
        JSONObject tradeInfo = new JSONObject().put("way", way).put("out_trade_no", order.getString("out_trade_no"))
                .put("total_fee", order.getInt("total_fee"));
        return StubServer.Response.json(new JSONObject().put("message", "success")
                .put("data", new JSONObject().put("sdk_info", sdkInfo).put("trade_info", tradeInfo)));
    }

    /** The SDK's rule: md5 of "k=v&..." over the sorted fields except sign and sign_type, then "&key=" + pay key. */
    private boolean signed(JSONObject content) throws Exception {
        TreeMap<String, String> fields = new TreeMap<>();
        for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("sign") && !key.equals("sign_type")) {
                fields.put(key, content.getString(key));
            }
        }
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            s.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return md5(s.append("key=").append(payKey).toString()).equals(content.optString("sign"));
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static StubServer.Response error(int code, String description) throws Exception {
        return StubServer.Response.json(new JSONObject().put("message", "error")
                .put("data", new JSONObject().put("error_code", code).put("description", description)));
    }
}
