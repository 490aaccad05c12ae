/*
 * Drives HttpUploadThread end to end against an in-process HttpServer that records each request's
 * path, headers and body and answers with a settable status. Each test sets fields on its own dr,
 * starts a thread and joins it, then checks the recorded request, the notification lines that
 * dr.bs prints to the captured System.out, and the files left on disk. Only dr.o() and static dr
 * fields carry over between tests.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpUploadThreadTest {

    @TempDir
    Path dir;
    HttpServer server;
    String base;
    /**
     * Zero or less skips sendResponseHeaders and just closes the exchange, so the client gets no
     * status line; the tests expect this to be reported as upload error7.
     */
    volatile int answer = 200;
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * These are volatile because the handler writes them on the server's thread and the test reads
     * them after join.
     */
    volatile Headers headers;
    volatile String body;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream oldOut;
    /**
     * A private engine keeps field changes from leaking into other tests; in this class only
     * engineInstanceConstructorUsesConfiguredUrl touches the shared dr.o().
     */
    final dr engine = new dr();
    final String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            headers = exchange.getRequestHeaders();
            // ISO-8859-1 maps each byte to one char, so body.length() is the byte count compared
            // with Content-length below.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (answer > 0) {
                exchange.sendResponseHeaders(answer, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        oldOut = System.out;
        // Notifications go to System.out, so it is captured with autoflush and restored in stop.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void stop() {
        System.setOut(oldOut);
        server.stop(0);
    }

    String file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    /**
     * join makes the upload finish before any assertion reads the recorded request or output.
     */
    static void upload(HttpUploadThread thread) throws Exception {
        thread.start();
        thread.join();
    }

    @Test
    void uploadsFileToConfiguredUrl() throws Exception {
        // FILENAME and DATE in the URL are expected to become the file name and today's yyyyMMdd.
        engine.sK = base + "/rec/FILENAME?d=DATE";
        upload(new HttpUploadThread(file("call1.wav", "RIFF fake wav"), "", engine, 3, false));
        assertEquals(List.of("/rec/call1.wav?d=" + today), requests);
        assertEquals("fileupload", headers.getFirst("X-type"));
        assertEquals("call1.wav", headers.getFirst("X-filename"));
        assertTrue(body.contains("name=\"file\"; filename=\"call1.wav\"\r\nContent-Type: audio/x-wav\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\nRIFF fake wav\r\n--"), body);
        // 13 is the length of "RIFF fake wav"; the notification is one line of comma-separated
        // fields.
        assertTrue(out.toString().contains("VREC,-1,3,3," + base + "/rec/call1.wav?d=" + today + ",uploaded 13 bytes,AUTO"), out.toString());

        // The test expects Gw 4 to send chunked transfer encoding and Gw 2 a fixed Content-length.
        engine.Gw = 4;
        upload(new HttpUploadThread(file("chunked.wav", "RIFF"), "", engine, 3, false));
        assertEquals("chunked", headers.getFirst("Transfer-encoding"));
        engine.Gw = 2;
        upload(new HttpUploadThread(file("fixed.wav", "RIFF"), "", engine, 3, false));
        assertEquals(String.valueOf(body.length()), headers.getFirst("Content-length"));
        assertTrue(out.toString().contains("/fixed.wav?d=" + today + ",uploaded 4 bytes,AUTO"), out.toString());
    }

    @Test
    void contentTypeFollowsFileEndingAndEmptyFileIsNoUpload() throws Exception {
        engine.sK = base + "/FILENAME";
        upload(new HttpUploadThread(file("a.txt", "text"), "", engine, 3, false));
        assertTrue(body.contains("filename=\"a.txt\"\r\nContent-Type: text/plain\r\n"), body);
        upload(new HttpUploadThread(file("b.xyz", "data"), "", engine, 3, false));
        assertTrue(body.contains("filename=\"b.xyz\"\r\nContent-Type: application/octet-stream\r\n"), body);
        upload(new HttpUploadThread(file("empty.wav", ""), "", engine, 3, false));
        // An empty file is reported with status field 4 and "no upload data".
        assertTrue(out.toString().contains("VREC,-1,4,3," + base + "/empty.wav,no upload data,AUTO"), out.toString());
    }

    @Test
    void httpsFallsBackToHttp() throws Exception {
        // The https URL points at the plain HTTP server, so TLS cannot succeed; exactly one
        // request is expected, arriving over http at the same path.
        engine.sK = "https://127.0.0.1:" + server.getAddress().getPort() + "/up/FILENAME";
        upload(new HttpUploadThread(file("call1.wav", "RIFF"), "", engine, 3, false));
        assertEquals(List.of("/up/call1.wav"), requests);
        assertTrue(out.toString().contains("VREC,-1,3,3," + base + "/up/call1.wav,uploaded 4 bytes,AUTO"), out.toString());
    }

    @Test
    void engineInstanceConstructorUsesConfiguredUrl() throws Exception {
        dr.o().sK = base + "/FILENAME";
        upload(new HttpUploadThread(file("call2.mp3", "ID3"), ""));
        assertEquals(List.of("/call2.mp3"), requests);
        assertTrue(body.contains("filename=\"call2.mp3\"\r\nContent-Type: audio/mpeg\r\n"), body);
    }

    @Test
    void callDetailsGoIntoUrlHeadersAndName() throws Exception {
        engine.sK = base + "/rec/CALLER-CALLED/FILENAME";
        // Call id, user, caller and called fill CALLID, USER, CALLER and CALLED in both the name
        // template and the URL, and are also sent as X- headers.
        upload(new HttpUploadThread(file("r.wav", "RIFF"), "CALLID_USER.wav", engine, 3, "c-17", "alice", "100", "200"));
        assertEquals(List.of("/rec/100-200/c-17_alice.wav"), requests);
        assertEquals(List.of("c-17", "alice", "100", "200"), List.of(headers.getFirst("X-callid"),
                headers.getFirst("X-user"), headers.getFirst("X-caller"), headers.getFirst("X-called")));
        assertTrue(body.contains("filename=\"c-17_alice.wav\""), body);
    }

    @Test
    void placeholdersInUrlAndName() throws Exception {
        engine.sK = base + "/DATE/TIME/THEFILE";
        upload(new HttpUploadThread(file("a.wav", "RIFF"), "rec_COUNTER_DATETIME.wav", engine, 3, false));
        String path = requests.get(0);
        // The body check reads dr.RN after the upload, so COUNTER is expected to carry the
        // counter's value as the thread left it.
        assertTrue(path.matches("/" + today + "/\\d{6}/rec_\\w+_" + today + "_\\d{6}\\.wav"), path);
        assertTrue(body.matches("(?s).*filename=\"rec_" + dr.RN + "_" + today + "_\\d{6}\\.wav\".*"), body);
    }

    /**
     * Mode 3 keeps the file; mode 2 removes it and a sibling sharing its base name, empties vX
     * when it held that path, and with false as the last argument even a 404 removes the file.
     */
    @Test
    void cfgMode2RemovesLocalFilesOnSuccessOrWithoutRetry() throws Exception {
        engine.sK = base + "/FILENAME";
        String kept = file("kept.wav", "RIFF");
        upload(new HttpUploadThread(kept, "", engine, 3, false));
        assertTrue(new File(kept).exists());

        String path = file("gone.wav", "RIFF");
        String sibling = file("gone.mp3", "ID3");
        engine.vX = path;
        upload(new HttpUploadThread(path, "", engine, 2, false));
        assertFalse(new File(path).exists());
        assertFalse(new File(sibling).exists());
        assertEquals("", engine.vX);

        answer = 404;
        String failed = file("failed.wav", "RIFF");
        upload(new HttpUploadThread(failed, "", engine, 2, false));
        assertFalse(new File(failed).exists());
    }

    @Test
    void failedUploadStaysPendingUntilALaterSuccess() throws Exception {
        // With lw at 1, a failed mode-2 upload keeps the file, lists "name,path," in wu and makes
        // asynccfgsave nonzero.
        engine.lw = 1;
        engine.sK = base + "/FILENAME";
        answer = 404;
        String path = file("call3.wav", "RIFF");
        upload(new HttpUploadThread(path, "call3.wav", engine, 2, false));
        assertTrue(out.toString().contains("VREC,-1,4,3," + base + "/call3.wav,server response code 404,AUTO"), out.toString());
        assertTrue(new File(path).exists());
        assertEquals("call3.wav," + path + ",", engine.wu);
        assertTrue(engine.fc.asynccfgsave > 0);

        answer = 0;
        upload(new HttpUploadThread(path, "call3.wav", engine, 2, false));
        assertTrue(out.toString().contains("VREC,-1,4,3,,upload error7 "), out.toString());
        assertTrue(new File(path).exists());
        assertTrue(engine.wu.contains("call3.wav," + path + ","), engine.wu);

        // A later success for the same file empties wu.
        answer = 200;
        upload(new HttpUploadThread(path, "call3.wav", engine, 3, false));
        assertEquals("", engine.wu);

        int closedPort;
        // Binding port 0 and closing at once yields a port that most likely has no listener, so
        // the connection is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        out.reset();
        // The comma in the URL must not add a field: -1 in split keeps trailing empty fields, and
        // exactly seven are expected.
        upload(new HttpUploadThread("http://127.0.0.1:" + closedPort + "/up,load/FILENAME", path, "", engine));
        String[] fields = out.toString().trim().split(",", -1);
        assertEquals(7, fields.length, out.toString());
        assertTrue(out.toString().startsWith("VREC,-1,4,3,"), out.toString());
        assertTrue(fields[5].startsWith("upload error7 "), out.toString());
    }
}
