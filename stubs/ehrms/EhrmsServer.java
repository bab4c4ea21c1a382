/*
 * Stand-in for the state's e-HRMS web service and the e-Salary service that the Manav Sampada app talks to,
 * used by tests and for local runs only (the real services cannot be reached). It serves every endpoint the app
 * calls at http://127.0.0.1:<port>/<resource name>, keeps its state in memory per instance, and loads a fresh copy
 * of stubs/ehrms-data.json (or the file named by the system property "ehrms.data") at every start.
 * Run: java -cp <classes>:<android-all jar for org.json> ehrms.EhrmsServer [port]   (default port 18765)
 */
package ehrms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EhrmsServer {
    public static final int DEFAULT_PORT = 18765;
    /** AES key shared with the app's encrypt() for the e-Salary "Parameter" (AES/ECB/PKCS5Padding, Base64). */
    private static final String SALARY_KEY = "ManavSampadaKey1";
    /** Endpoints whose query values the app sends as URL-encoded Base64. */
    private static final Set<String> BASE64_PARAMS = Set.of("webUrlservicebook", "addleaveurl", "cancelleaverqsttorpt",
            "LeaveApprove", "approveleaveurl", "canleaverejurl", "TourApprove", "UpdateEmpContact");

    private final HttpServer http;
    private final ExecutorService pool;
    private final EhrmsStore store;

    private EhrmsServer(int port, EhrmsStore store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "ehrms-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with a fresh copy of the data file. */
    public static EhrmsServer start(int port) throws IOException {
        Path file = Path.of(System.getProperty("ehrms.data", "stubs/ehrms-data.json"));
        try {
            return new EhrmsServer(port, new EhrmsStore(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (org.json.JSONException e) {
            throw new IOException("Bad data file " + file.toAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/" */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        EhrmsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("e-HRMS / e-Salary stand-in listening on " + s.url());
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            if (path.equals("saveemertour")) params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            if (BASE64_PARAMS.contains(path)) params.replaceAll((k, v) -> fromBase64(v));
            EhrmsStore.Reply r;
            try {
                r = store.handle(path, new EhrmsStore.Params(params), body);
            } catch (Exception e) {
                r = EhrmsStore.Reply.json(EhrmsStore.obj("message", EhrmsStore.obj("message", "Server error: " + e, "status", "false")));
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body());
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** name=value&... with names lower-cased; empty pairs skipped; '+' and %XX decoded as UTF-8. */
    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k).trim().toLowerCase(Locale.ROOT), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Lenient Base64: line breaks ignored, a '+' that arrived as a space restored, padding optional,
     *  URL-safe alphabet accepted; "" when it is not Base64. */
    static String fromBase64(String s) {
        String t = s.replace(' ', '+').replaceAll("\\s", "").replace('-', '+').replace('_', '/').replaceAll("=+$", "");
        if (t.length() % 4 == 1) return "";
        try {
            return new String(Base64.getDecoder().decode(t + "==".substring(0, (4 - t.length() % 4) % 4)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    // ---- e-Salary cipher ----

    static String decryptSalaryParameter(String base64) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SALARY_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    /** The app's encrypt(): for tests that post to esalaryhp themselves. */
    public static String encryptSalaryParameter(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SALARY_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- documents and images ----

    /** A one-page A4 PDF with the lines in Helvetica (long lines wrapped), with a correct xref table. */
    static byte[] pdf(List<String> lines) {
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            StringBuilder cur = new StringBuilder();
            for (String w : line.replaceAll("[^\\x20-\\x7E]", "?").split(" ")) {
                if (cur.length() > 0 && cur.length() + w.length() > 85) {
                    wrapped.add(cur.toString());
                    cur.setLength(0);
                }
                cur.append(cur.length() > 0 ? " " : "").append(w);
            }
            wrapped.add(cur.toString());
            wrapped.add("");
        }
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 790 Td 15 TL\n");
        for (String l : wrapped) text.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        text.append("ET\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 96x96 PNG avatar (head and shoulders) in a colour derived from the employee code. */
    static byte[] avatarPng(String code) {
        int size = 96, h = code.hashCode();
        int[] bg = {60 + (h & 0x7F), 60 + ((h >> 8) & 0x7F), 60 + ((h >> 16) & 0x7F)};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                double head = Math.pow(x - 48, 2) + Math.pow(y - 38, 2), body = Math.pow((x - 48) / 34.0, 2) + Math.pow((y - 100) / 32.0, 2);
                boolean fg = head < 18 * 18 || body < 1;
                for (int c : bg) raw.write(fg ? 235 : c);
            }
        }
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                z.write(raw.toByteArray());
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        writeInt(out, crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, long v) {
        out.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
    }
}
