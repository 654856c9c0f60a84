// Stand-in for CurseForge (the cfwidget API and the file download), which can't be reached from here: a small HTTP
// server on this machine serving the mod files of one folder. The widget query lists them as files of the project
// (ids 1, 2, … in name order; a name with 1.20.1 in it is a Forge 1.20.1 file, any other a NeoForge 1.21.1 file);
// the download address serves a file's bytes.
package curseforge;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CurseForgeStandIn {
    private CurseForgeStandIn() {}

    /** Starts serving {@code folder} on {@code port} (0: any free port) of the loopback address. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/minecraft/mc-mods/", exchange -> {
            StringBuilder json = new StringBuilder("{\"files\":[");
            List<Path> files = files(folder);
            for (int i = 0; i < files.size(); i++) {
                String name = files.get(i).getFileName().toString();
                String versions = name.contains("1.20.1") ? "\"Forge\",\"1.20.1\"" : "\"NeoForge\",\"1.21.1\"";
                json.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"name\":\"").append(name)
                        .append("\",\"type\":\"release\",\"filesize\":").append(Files.size(files.get(i)))
                        .append(",\"versions\":[").append(versions).append("]}");
            }
            reply(exchange, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/v1/mods/", exchange -> {
            // /api/v1/mods/{project}/files/{id}/download
            String[] parts = exchange.getRequestURI().getPath().split("/");
            List<Path> files = files(folder);
            int id = parts.length > 6 ? Integer.parseInt(parts[6]) : 0;
            if (id < 1 || id > files.size()) reply(exchange, 404, new byte[0]);
            else reply(exchange, 200, Files.readAllBytes(files.get(id - 1)));
        });
        server.start();
        return server;
    }

    private static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
