/*
 * Stand-in for the maker's sound server, which cannot be had: it serves the folder
 * stubs/sounds/<category>/<Sound name>.mp3.
 *   GET /categories/dogs;cats;   {"dogs":[{"name":"Bark","url":"http://localhost:PORT/sounds/dogs/Bark.mp3"}],"cats":[...]}
 *   GET /sounds/<category>/<file> the file, or 404
 * Run: java stubs/server/soundserver/SoundServer.java [port, 8765] [folder, stubs/sounds]
 */
package soundserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class SoundServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/sounds");
        start(port, folder);
        System.out.println("Sound server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }

    public static HttpServer start(final int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/categories/", exchange -> {
            String names = exchange.getRequestURI().getPath().substring("/categories/".length());
            StringBuilder json = new StringBuilder("{");
            for (String category : names.split(";")) {
                if (category.isEmpty()) continue;
                if (json.length() > 1) json.append(',');
                json.append(quote(category)).append(":[");
                File[] files = new File(folder, category).listFiles((dir, file) -> file.endsWith(".mp3"));
                if (files != null) {
                    Arrays.sort(files);
                    for (int i = 0; i < files.length; i++) {
                        String file = files[i].getName();
                        String url = uri(port, "/sounds/" + category + "/" + file);
                        json.append(i > 0 ? "," : "").append("{\"name\":").append(quote(file.substring(0, file.length() - 4)))
                                .append(",\"url\":").append(quote(url)).append('}');
                    }
                }
                json.append(']');
            }
            send(exchange, 200, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/sounds/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/sounds/".length()));
            boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
            if (inside && file.isFile()) {
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static String uri(int port, String path) {
        try {
            return new URI("http", null, "localhost", port, path, null, null).toASCIIString();
        } catch (Exception e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
