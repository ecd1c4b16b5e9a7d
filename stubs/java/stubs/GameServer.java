/*
 * Stand-in for the game's own server (portal.example/game/...), which is not rebuilt here.
 * check_game_new_welfare answers from whether news was marked for the asking package
 * (markNews, called by a test or the example); game_welfare answers a small page for that package.
 */
package stubs;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {

    private static final Set<String> news = ConcurrentHashMap.newKeySet();

    /** Marks (or clears) new welfare items for a package. */
    public static void markNews(String packageName, boolean hasNews) {
        if (hasNews) {
            news.add(packageName);
        } else {
            news.remove(packageName);
        }
    }

    public static StubServer install(StubServer server) {
        server.route("portal.example/game/check_game_new_welfare/", request -> {
            String pkg = request.param("package");
            if (pkg == null) {
                return StubServer.Response.json("{\"status\":\"error\",\"message\":\"no package\"}");
            }
            return StubServer.Response.json("{\"status\":\"success\",\"can_update\":\""
                    + (news.contains(pkg) ? "1" : "0") + "\"}");
        });
        server.route("portal.example/game/game_welfare/", request -> StubServer.Response.html(
                "<html><head><title>Welfare</title></head><body><h1>Welfare</h1><p>"
                        + escape(String.valueOf(request.param("package"))) + "</p></body></html>"));
        return server;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
