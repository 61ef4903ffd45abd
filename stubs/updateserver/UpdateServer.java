package updateserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/** Stand-in for the update server at app.example: answers from a folder of releases, app/note.html and app/app.apk. */
public class UpdateServer {
    public static HttpServer start(File releases, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(releases, path);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (path.equals("/app/api/versions_mj_api.php")) {
                String app = exchange.getRequestURI().getQuery().replace("appn=", "");
                File apk = new File(releases, app + "/app.apk");
                Map<String, String> answer = new HashMap<>(Map.of("update", apk.isFile() ? "Yes" : "No"));
                if (apk.isFile()) {
                    answer.put("update_def_dialog_title", Files.readString(new File(releases, app + "/note.html").toPath()));
                    answer.put("target_size", String.format("%.2fM", apk.length() / 1048576.0));
                    answer.put("apk_file_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + app + "/app.apk");
                }
                body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
