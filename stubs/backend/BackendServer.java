/*
 * Stand-in for the app's web service: a small working HTTP server on 127.0.0.1.
 * It routes on the last two path segments (wscontroller/X, wslogincontroller/X, chatcontroller/X,
 * ContentDetails/faq|terms|privacy) whatever host or prefix comes before, reads the form field or
 * multipart part `requestParam` (JSON) beside any file parts, answers JSON computed by Backend from
 * its in-memory state, and serves the uploaded files under .../uploads/<path>.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Each request is handled by Backend under a lock on it, so no two calls overlap. The action key
 * is the last two path segments. A key Backend does not know gives HTTP 404 with status 0, and any
 * exception gives HTTP 200 with status 0 and the exception text as the message. Uploaded files are
 * kept only in memory, each named by Backend.next() plus the original extension.
 */
public class BackendServer {

    /** One part of a multipart request: a file part has a file name. */
    static class Part {
        String name, filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final Backend backend;
    /** Uploaded files by their path below "uploads/", e.g. "post/post_image/12.jpeg". */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend = new Backend(this);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on the port (0 = a free one). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port);
        System.out.println("Backend stand-in listening on " + s.url());
    }

    /** Keeps an uploaded file under uploads/dir and returns its new file name. */
    String save(String dir, Part part) {
        String ext = "";
        int dot = part.filename.lastIndexOf('.');
        if (dot >= 0) {
            ext = part.filename.substring(dot);
        }
        String name = backend.next() + ext;
        uploads.put(dir + "/" + name, part.data);
        return name;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int up = path.indexOf("/uploads/");
            if (up >= 0) {
                byte[] file = uploads.get(path.substring(up + "/uploads/".length()));
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, type(path), file);
                }
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String requestParam = null;
            Map<String, Part> files = new HashMap<>();
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
                for (Part p : multipart(body, boundary(contentType))) {
                    if (p.filename != null) {
                        files.put(p.name, p);
                    } else if (p.name.equals("requestParam")) {
                        requestParam = p.text();
                    }
                }
            } else {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                form.putAll(form(ex.getRequestURI().getRawQuery()));
                requestParam = form.get("requestParam");
            }
            JSONObject in = requestParam == null || requestParam.trim().isEmpty()
                    ? new JSONObject() : new JSONObject(requestParam);

            List<String> segs = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    segs.add(s);
                }
            }
            String key = segs.size() < 2 ? "" : segs.get(segs.size() - 2) + "/" + segs.get(segs.size() - 1);
            JSONObject out;
            synchronized (backend) {
                out = backend.call(key, in, files);
            }
            if (out == null) {
                out = new JSONObject().put("status", 0).put("message", "Unknown action " + key);
                send(ex, 404, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!out.has("message")) {
                out.put("message", "");
            }
            send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            String msg = JSONObject.quote(String.valueOf(e));
            send(ex, 200, "application/json; charset=utf-8",
                    ("{\"status\":0,\"message\":" + msg + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static String type(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1) : "";
    }

    private static final Pattern NAME = Pattern.compile("[^e]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body into its parts. */
    static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter may stand at the very start, without the leading CRLF
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        if (pos < 0) {
            return parts;
        }
        pos += delim.length - 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
            int end = indexOf(body, delim, start);
            if (start < 2 || end < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd >= 0 && headEnd <= end) {
                String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                Part p = new Part();
                Matcher n = NAME.matcher(" " + headers);
                p.name = n.find() ? n.group(1) : "";
                Matcher f = FILENAME.matcher(headers);
                p.filename = f.find() ? f.group(1) : null;
                p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
                parts.add(p);
            }
            pos = end + delim.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
