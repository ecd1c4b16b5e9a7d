/*
 * Stand-in for the SDK's settings server and for the image host of the pages shown in the in-game
 * browser, which can't be reached here. Registers its routes on a StubServer:
 * - "api.example/sdk/app_settings" (AppListSender's POST): answers the settings kept for the
 *   posting package (set by a test with setSettings; {} when none), and counts the installed apps
 *   it was sent.
 * - "img.example/image?w=&h=&color=": draws a PNG of that size in that colour (RRGGBB).
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class PortalServer {
    private static final Map<String, String> settings = new ConcurrentHashMap<>();
    private static final Map<String, Integer> installedApps = new ConcurrentHashMap<>();

    public static StubServer install(StubServer server) {
        server.route("api.example/sdk/app_settings", PortalServer::appSettings);
        server.route("img.example/image", PortalServer::image);
        return server;
    }

    /** The settings (a JSON object) the server hands to the app with this package name. */
    public static void setSettings(String packageName, String json) {
        settings.put(packageName, json);
    }

    /** How many installed apps the app with this package name last sent, or null if none. */
    public static Integer installedAppsSent(String packageName) {
        return installedApps.get(packageName);
    }

    private static StubServer.Response appSettings(StubServer.Request request) {
        String pkg = String.valueOf(request.param("package"));
        String apps = request.param("installed_apps");
        if (apps != null) {
            installedApps.put(pkg, "[]".equals(apps) ? 0 : apps.split(",").length);
        }
        return StubServer.Response.json("{\"message\":\"success\",\"data\":" + settings.getOrDefault(pkg, "{}") + "}");
    }

    private static StubServer.Response image(StubServer.Request request) throws Exception {
        int w = Integer.parseInt(request.params.getOrDefault("w", "64"));
        int h = Integer.parseInt(request.params.getOrDefault("h", "64"));
        Color color = new Color(Integer.parseInt(request.params.getOrDefault("color", "3366CC"), 16));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new StubServer.Response(200, "image/png", out.toByteArray());
    }
}
