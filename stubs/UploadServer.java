// Stand-in for the upload server that the engine's URL setting names: it takes multipart/form-data POSTs on
// 127.0.0.1 and saves the part named "file" in a folder. Run: java stubs/UploadServer.java PORT FOLDER

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UploadServer {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, save(exchange, folder));
            } catch (Throwable t) {
                System.out.println("error: " + t);
                answer(exchange, 500);
            }
        });
        server.start();
        System.out.println("upload server on http://127.0.0.1:" + args[0] + "/, saving in " + folder);
    }

    static int save(HttpExchange exchange, File folder) throws Exception {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (header.getKey().toLowerCase().startsWith("x-")) {
                System.out.println("  " + header.getKey() + ": " + String.join(",", header.getValue()));
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary=")) {
            return 400;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        // ISO-8859-1 keeps one char a byte, so positions in the text are positions in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            if (next < 0) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            String headers = text.substring(start, Math.max(start, headersEnd));
            int nameAt = headers.indexOf("filename=\"");
            if (headersEnd > 0 && headersEnd < next && headers.contains("name=\"file\"") && nameAt >= 0) {
                String name = new File(headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10))).getName();
                File saved = new File(folder, name);
                Files.write(saved.toPath(), Arrays.copyOfRange(body, headersEnd + 4, next));
                System.out.println("  saved " + saved + " (" + saved.length() + " bytes)");
                return 200;
            }
            start = next + 2;
        }
        System.out.println("  no file part");
        return 400;
    }

    static void answer(HttpExchange exchange, int code) throws java.io.IOException {
        byte[] reply = (code == 200 ? "ok\n" : "error " + code + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
