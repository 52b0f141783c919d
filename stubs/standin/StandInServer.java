/*
 * Stand-in for the app's own server, which is not served anywhere: a small HTTP server on this
 * machine's loopback, written from the app's requests and responses (network/api, page/feedback).
 * It answers from what it is given: notices added through addNotice, fonts from a folder
 * (<fontId>.ttf files). It serves POST /service/V2/init (its own address as every domain),
 * getStatus (first = the newest notice id, lastModified = when a notice was last added),
 * getNotices (paged by the request's sindex, 1-based, and count), getFonts (a GET url for each
 * font file) and POST /feedback (multipart; each upload is kept as its parts, and its part names
 * and sizes are printed). Free of android.*,
 * so it also runs alone:
 *   java -cp target/classes standin.StandInServer PORT [notices.txt [fontsDir]]
 * where notices.txt holds one notice a line: short text|description|action name|action url.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    /** One part of a multipart upload: its form name, file name (null for a field) and bytes. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final File fontDir;
    /** Newest first, each {nid, shortdesc, desc, noticedate, actionname, actionurl}. */
    private final List<String[]> notices = new ArrayList<String[]>();
    private long lastModified;
    /** Each request's path, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Each feedback upload received, as its parts. */
    public final List<List<Part>> feedbacks = Collections.synchronizedList(new ArrayList<List<Part>>());
    /** When set, every service call answers {"status":"error"}. */
    public volatile boolean failing;
    /** The HTTP status that feedback uploads are answered with. */
    public volatile int feedbackStatus = 200;

    public StandInServer(int port, File fontDir) throws IOException {
        this.fontDir = fontDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public synchronized void addNotice(String shortDesc, String desc, String actionName, String actionUrl) {
        String nid = String.valueOf(notices.isEmpty() ? 1 : Long.parseLong(notices.get(0)[0]) + 1);
        String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        notices.add(0, new String[]{nid, shortDesc, desc, date, actionName, actionUrl});
        lastModified = System.currentTimeMillis();
    }

    public synchronized int noticeCount() {
        return notices.size();
    }

    public int count(String path) {
        synchronized (requests) {
            return Collections.frequency(requests, path);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/feedback")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            List<Part> parts = parts(body, type.substring(type.indexOf("boundary=") + 9));
            feedbacks.add(parts);
            StringBuilder list = new StringBuilder("feedback received:");
            for (Part part : parts) {
                list.append(' ').append(part.name).append(part.fileName != null ? "=" + part.fileName : "").append(" (").append(part.data.length).append(" bytes)");
            }
            System.out.println(list);
            reply(exchange, feedbackStatus, "OK");
        } else if (path.startsWith("/fonts/") && fontDir != null && new File(fontDir, path.substring(7)).isFile()) {
            reply(exchange, 200, Files.readAllBytes(new File(fontDir, path.substring(7)).toPath()));
        } else if (!path.startsWith("/service/V2/")) {
            reply(exchange, 404, "not found");
        } else if (failing) {
            reply(exchange, 200, "{\"status\":\"error\"}");
        } else {
            reply(exchange, 200, "{\"status\":\"ok\"," + answer(path.substring(12), new String(body, StandardCharsets.ISO_8859_1)) + "}");
        }
    }

    private synchronized String answer(String call, String form) throws IOException {
        if (call.equals("init")) {
            String url = q(url());
            return "\"testbeddomain\":" + url + ",\"productiondomain\":" + url + ",\"adDomain\":" + url + ",\"adTestbedDomain\":" + url;
        }
        if (call.equals("getStatus")) {
            String first = notices.isEmpty() ? "0" : notices.get(0)[0];
            return "\"noticeStatus\":{\"first\":" + first + ",\"lastModified\":" + lastModified + "}";
        }
        StringBuilder list = new StringBuilder();
        if (call.equals("getNotices")) {
            int start = Integer.parseInt(param(form, "sindex").get(0)) - 1;
            int end = Math.min(notices.size(), start + Integer.parseInt(param(form, "count").get(0)));
            for (int i = Math.max(start, 0); i < end; i++) {
                String[] n = notices.get(i);
                list.append(list.length() > 0 ? "," : "").append("{\"nid\":").append(n[0]).append(",\"shortdesc\":").append(q(n[1]))
                        .append(",\"desc\":").append(q(n[2])).append(",\"noticedate\":").append(q(n[3])).append(",\"thumbnail\":\"\"")
                        .append(",\"actionname\":").append(q(n[4])).append(",\"actionurl\":").append(q(n[5])).append("}");
            }
            return "\"notices\":[" + list + "],\"totalCount\":" + notices.size();
        }
        if (call.equals("getFonts")) {
            for (String id : param(form, "fonts")) {
                if (fontDir != null && new File(fontDir, id + ".ttf").isFile()) {
                    list.append(list.length() > 0 ? "," : "").append("{\"fontId\":").append(q(id)).append(",\"name\":").append(q(id))
                            .append(",\"url\":").append(q(url() + "/fonts/" + id + ".ttf")).append("}");
                }
            }
            return "\"fonts\":[" + list + "]";
        }
        throw new IOException("unknown call " + call);
    }

    private static List<String> param(String form, String name) throws IOException {
        List<String> values = new ArrayList<String>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], "UTF-8").equals(name)) {
                values.add(URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return values;
    }

    /** Splits a multipart body at its boundary; bytes map 1:1 to ISO-8859-1 chars. */
    private static List<Part> parts(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<Part>();
        Pattern name = Pattern.compile(" name=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
        for (String piece : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = piece.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            Matcher n = name.matcher(piece.substring(0, head)), f = file.matcher(piece.substring(0, head));
            parts.add(new Part(n.find() ? n.group(1) : null, f.find() ? f.group(1) : null,
                    piece.substring(head + 4, piece.length() - 2).getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    private static String q(String text) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args.length > 2 ? new File(args[2]) : null);
        if (args.length > 1) {
            for (String line : Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8)) {
                String[] f = (line + "|||").split("\\|", -1);
                if (!line.trim().isEmpty()) {
                    server.addNotice(f[0], f[1], f[2], f[3]);
                }
            }
        }
        System.out.println("stand-in server at " + server.url());
    }
}
