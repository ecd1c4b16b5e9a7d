/*
 * Stand-in for the SDK's log server (applog-api.example), routes on a StubServer: device registration,
 * app_log and app_log_exception batches, and the settings the SDK's config manager fetches.
 * Registration gives each openudid one device id and access token, and each openudid + clientudid one
 * install id. A batch whose header carries a device id is kept (batches, readable by a test) and
 * answered "success"; one without is refused. Settings answer sendInterval (seconds).
 */
package stubs;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class LogServer {
    public final List<JSONObject> batches = new CopyOnWriteArrayList<>();
    public volatile long sendInterval = 60;
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, String> installs = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(100000);

    public static LogServer install(StubServer server) {
        LogServer logs = new LogServer();
        server.route("applog-api.example/auth/register_device/v2/", logs::register)
                .route("applog-api.example/log/app_log/v1/", logs::batch)
                .route("applog-api.example/log/app_log_exception/v1/", logs::batch)
                .route("applog-api.example/service/settings/v1/", request -> StubServer.Response.json(
                        new JSONObject().put("message", "success")
                                .put("data", new JSONObject().put("app_log_send_interval", logs.sendInterval))));
        return logs;
    }

    private StubServer.Response register(StubServer.Request request) throws Exception {
        JSONObject header = new JSONObject(request.bodyText()).getJSONObject("header");
        String openUdid = header.optString("openudid");
        if (openUdid.isEmpty()) {
            return StubServer.Response.json(new JSONObject().put("message", "error").put("reason", "no openudid"));
        }
        String device = devices.computeIfAbsent(openUdid, k -> String.valueOf(nextId.incrementAndGet()));
        String install = installs.computeIfAbsent(openUdid + "/" + header.optString("clientudid"),
                k -> String.valueOf(nextId.incrementAndGet()));
        String token = tokens.computeIfAbsent(device, k -> UUID.randomUUID().toString());
        return StubServer.Response.json(new JSONObject().put("message", "success")
                .put("device_id", device).put("install_id", install).put("access_token", token));
    }

    private StubServer.Response batch(StubServer.Request request) throws Exception {
        JSONObject batch = new JSONObject(request.bodyText());
        String device = batch.getJSONObject("header").optString("device_id");
        if (device.isEmpty()) {
            return StubServer.Response.json(new JSONObject().put("message", "error").put("reason", "no device_id"));
        }
        batch.put("path", request.path);
        batches.add(batch);
        return StubServer.Response.json(new JSONObject().put("message", "success"));
    }

    /** The events of every batch that arrived, in order. */
    public List<JSONObject> events() {
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        for (JSONObject batch : batches) {
            for (int i = 0; batch.optJSONArray("event") != null && i < batch.optJSONArray("event").length(); i++) {
                events.add(batch.optJSONArray("event").optJSONObject(i));
            }
        }
        return events;
    }
}
