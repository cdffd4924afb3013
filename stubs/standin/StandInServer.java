/*
 * STAND-IN. This server stands in for servers the app talks to that can't be had here: the app
 * library host (library-host.example, the catalogue), its cover host (library.example) and book
 * host (books.example), and the sharing service (sharing-service.example, with picturebooks.example
 * for the view link). It does their work for real, with no canned answers: the catalogue is built
 * from the book zips in a folder it is given, covers and zips are served from those zips, device
 * tokens are issued and checked, and uploaded books are unpacked and shown under the view link.
 *
 * One JDK HttpsServer on 127.0.0.1, routed by the Host header. The app's fixed https URLs stay as
 * they are; the build points those names at 127.0.0.1 (jdk.net.hosts.file) and trusts this
 * server's self-signed certificate (javax.net.ssl.trustStore).
 *
 * Routes (all answers JSON unless a file is served):
 *   library-host.example  GET  /app/library/v2/public/list/<meta>
 *        {"free":[FreeBookItem...],"paid":[]}, one FreeBookItem per *.zip in the books folder:
 *        {"url":"/books/<zip>","downloadButtonDisabled":false,"language":"..","size":"1.2 MB",
 *         "isFree":true,"books":[{"title","author","cover":"/covers/<zip>/<i>/<file>",
 *         "description","nrPages":"13"}...]}
 *   library.example       GET  /covers/<zip>/<book index>/<cover file>   the cover picture
 *   books.example         GET  /books/<zip>[/<meta>]                     the zip (meta ignored)
 *   sharing-service.example GET  /sharing/new_device/<appId>/<slotId>   {"token":"<random>"}
 *   sharing-service.example POST /sharing/process/<appId>/<slotId>      multipart: zip + token;
 *        200 and the book kept (unpacked) when the token is the slot's, 404 otherwise
 *   picturebooks.example  GET  /sharing/view/<appId>/<slotId>/[<file>]   the uploaded book
 *
 * Run alone: java -cp gson-2.11.0.jar StandInServer.java <keystore.p12> <pass> <books folder> [port]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class StandInServer implements AutoCloseable {

    public static final String LIBRARY_HOST = "library-host.example";
    public static final String COVER_HOST = "library.example";
    public static final String BOOK_HOST = "books.example";
    public static final String SHARING_HOST = "sharing-service.example";
    public static final String VIEW_HOST = "picturebooks.example";

    static final String LIST_PREFIX = "/app/library/v2/public/list/";
    static final String COVERS_PREFIX = "/covers/";
    static final String BOOKS_PREFIX = "/books/";
    static final String NEW_DEVICE_PREFIX = "/sharing/new_device/";
    static final String PROCESS_PREFIX = "/sharing/process/";
    static final String VIEW_PREFIX = "/sharing/view/";

    /** A little above the app's own 50 MiB limit, to leave room for the multipart framing. */
    static final long MAX_UPLOAD = 52_428_800L + 1_048_576L;

    /** One line per request: "METHOD host/path -> code" (and one per zip the catalogue skips). */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** When set, every log line is also printed (main sets it). */
    public volatile boolean echo;

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File booksFolder;
    /** mpb.json carries no language, so every catalogue entry shows this one. */
    private final String language = "English";
    private final Path sharingRoot;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** "appId/slotId" -> the token new_device issued last for that slot. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** "appId/slotId" -> folder holding the unpacked upload. */
    private final Map<String, Path> uploads = new ConcurrentHashMap<>();
    private final Object uploadLock = new Object();

    public StandInServer(String keystore, char[] pass, int port, File booksFolder) throws Exception {
        this.booksFolder = booksFolder;
        this.sharingRoot = Files.createTempDirectory("standin-sharing");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        // pin SunJSSE: under Robolectric, Conscrypt is the first security provider
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.ip", "127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    // ------------------------------------------------------------------------------------------
    // routing

    /** An answer: status, content type and either bytes or a file to stream (or a redirect). */
    private static final class Answer {
        final int code; final String type; final byte[] bytes; final File file; String location;
        Answer(int code, String type, byte[] bytes, File file) {
            this.code = code; this.type = type; this.bytes = bytes; this.file = file;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Answer a;
            try {
                a = route(ex, host, method, path);
            } catch (Exception e) {
                a = json(500, error(e.toString()));
            }
            note(method + " " + host + path + " -> " + a.code);
            ex.getResponseHeaders().set("Content-Type", a.type);
            if (a.location != null) ex.getResponseHeaders().set("Location", a.location);
            if (a.file != null) {
                long len = a.file.length();
                ex.sendResponseHeaders(a.code, len == 0 ? -1 : len); // 0 would mean chunked
                try (OutputStream out = ex.getResponseBody()) { Files.copy(a.file.toPath(), out); }
            } else {
                byte[] body = a.bytes;
                ex.sendResponseHeaders(a.code, body.length == 0 ? -1 : body.length);
                if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            }
        }
    }

    private Answer route(HttpExchange ex, String host, String method, String path) throws IOException {
        switch (host) {
            case LIBRARY_HOST:
                if (path.startsWith(LIST_PREFIX)) return get(method, () -> json(200, catalogue()));
                break;
            case COVER_HOST:
                if (path.startsWith(COVERS_PREFIX)) return get(method, () -> cover(path.substring(COVERS_PREFIX.length())));
                break;
            case BOOK_HOST:
                if (path.startsWith(BOOKS_PREFIX)) return get(method, () -> bookZip(path.substring(BOOKS_PREFIX.length())));
                break;
            case SHARING_HOST:
                if (path.startsWith(NEW_DEVICE_PREFIX)) return get(method, () -> newDevice(path.substring(NEW_DEVICE_PREFIX.length())));
                if (path.startsWith(PROCESS_PREFIX)) {
                    if (!"POST".equals(method)) return json(405, error("use POST"));
                    return process(ex, path.substring(PROCESS_PREFIX.length()));
                }
                break;
            case VIEW_HOST:
                if (path.startsWith(VIEW_PREFIX)) return get(method, () -> view(path.substring(VIEW_PREFIX.length())));
                break;
            default:
                break;
        }
        return json(404, error("no route for " + host + path));
    }

    private interface Route { Answer run() throws IOException; }

    private static Answer get(String method, Route r) throws IOException {
        return "GET".equals(method) ? r.run() : json(405, error("use GET"));
    }

    // ------------------------------------------------------------------------------------------
    // library: catalogue, covers, zips

    /** The catalogue in the shape of library.DownloadItemParts. */
    JsonObject catalogue() {
        JsonArray free = new JsonArray();
        for (File zip : bookZips()) {
            List<BookInfo> books;
            try {
                books = readBooks(zip);
            } catch (IOException | RuntimeException e) {
                note("catalogue skips " + zip.getName() + ": " + e);
                continue;
            }
            if (books.isEmpty()) continue;
            String zipSeg = seg(zip.getName());
            JsonArray bookItems = new JsonArray();
            for (int i = 0; i < books.size(); i++) {
                BookInfo b = books.get(i);
                JsonObject item = new JsonObject();
                item.addProperty("title", b.title);
                item.addProperty("author", b.author);
                item.addProperty("cover", b.coverEntry == null ? ""
                        : COVERS_PREFIX + zipSeg + "/" + i + "/" + seg(baseName(b.coverEntry)));
                item.addProperty("description", b.description);
                item.addProperty("nrPages", String.valueOf(b.pages));
                bookItems.add(item);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("url", BOOKS_PREFIX + zipSeg);
            entry.addProperty("downloadButtonDisabled", false);
            entry.addProperty("language", language);
            entry.addProperty("size", sizeText(zip.length()));
            entry.addProperty("isFree", true);
            entry.add("books", bookItems);
            free.add(entry);
        }
        JsonObject parts = new JsonObject();
        parts.add("free", free);
        parts.add("paid", new JsonArray());
        return parts;
    }

    private List<File> bookZips() {
        File[] files = booksFolder == null ? null
                : booksFolder.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".zip"));
        if (files == null) return new ArrayList<>();
        Arrays.sort(files, Comparator.comparing(File::getName));
        return Arrays.asList(files);
    }

    /** The books folder's zip of that exact name, or null (no paths, only plain names). */
    private File findZip(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        for (File f : bookZips()) if (f.getName().equals(name)) return f;
        return null;
    }

    private Answer bookZip(String rest) {
        // "<zip>" or "<zip>/<meta>": the app appends its meta segment, which is accepted and ignored
        int slash = rest.indexOf('/');
        String name = slash < 0 ? rest : rest.substring(0, slash);
        File zip = findZip(name);
        if (zip == null) return json(404, error("no book zip " + name));
        return new Answer(200, "application/zip", null, zip);
    }

    private Answer cover(String rest) throws IOException {
        String[] p = rest.split("/", -1);
        if (p.length != 3) return json(404, error("cover path is /covers/<zip>/<book index>/<file>"));
        File zip = findZip(p[0]);
        if (zip == null) return json(404, error("no book zip " + p[0]));
        int index;
        try { index = Integer.parseInt(p[1]); } catch (NumberFormatException e) { return json(404, error("bad book index")); }
        List<BookInfo> books = readBooks(zip);
        if (index < 0 || index >= books.size()) return json(404, error("no book " + index + " in " + p[0]));
        String entryName = books.get(index).coverEntry;
        if (entryName == null || !baseName(entryName).equals(p[2])) return json(404, error("no cover " + p[2]));
        try (ZipFile zf = new ZipFile(zip)) {
            ZipEntry e = zf.getEntry(entryName);
            if (e == null) return json(404, error("no cover " + p[2]));
            try (InputStream in = zf.getInputStream(e)) {
                return new Answer(200, contentType(entryName), in.readAllBytes(), null);
            }
        }
    }

    /** What the catalogue needs of one book of a zip's mpb.json. */
    static final class BookInfo {
        String title = "", author = "", description = "";
        int pages;
        /** The zip entry of the book's cover picture, or null. */
        String coverEntry;
    }

    /**
     * Reads the zip's mpb.json the way the app's Importer finds it: at the root, else in the first
     * top-level folder. Its shape is a JSON array of CollectionForJson; the first collection counts.
     */
    static List<BookInfo> readBooks(File zip) throws IOException {
        List<BookInfo> result = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                if (!e.isDirectory()) names.add(e.getName());
            }
            String jsonDir = "";
            ZipEntry json = zf.getEntry("mpb.json");
            if (json == null) {
                String first = firstFolder(zf);
                if (first != null) {
                    json = zf.getEntry(first + "/mpb.json");
                    jsonDir = first + "/";
                }
            }
            if (json == null) throw new IOException("no mpb.json");
            String text;
            try (InputStream in = zf.getInputStream(json)) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            JsonElement root = JsonParser.parseString(text);
            JsonObject collection;
            if (root.isJsonArray()) {
                if (root.getAsJsonArray().isEmpty()) return result;
                collection = root.getAsJsonArray().get(0).getAsJsonObject();
            } else {
                collection = root.getAsJsonObject();
            }
            JsonElement booksEl = collection.get("pictureBooks");
            if (booksEl == null || !booksEl.isJsonArray()) return result;
            for (JsonElement be : booksEl.getAsJsonArray()) {
                JsonObject b = be.getAsJsonObject();
                BookInfo info = new BookInfo();
                info.title = str(b, "bookName");
                info.author = str(b, "authorName");
                info.description = str(b, "bookDescription");
                JsonElement pages = b.get("bookPages");
                info.pages = pages != null && pages.isJsonArray() ? pages.getAsJsonArray().size() : 0;
                info.coverEntry = findEntry(names, jsonDir, baseName(str(b, "coverURI")));
                result.add(info);
            }
        }
        return result;
    }

    /** The first top-level folder, in name order, skipping __MACOSX and hidden names. */
    private static String firstFolder(ZipFile zf) {
        TreeSet<String> folders = new TreeSet<>();
        for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
            String n = en.nextElement().getName();
            int slash = n.indexOf('/');
            if (slash > 0) folders.add(n.substring(0, slash));
        }
        for (String f : folders) if (!f.equals("__MACOSX") && !f.startsWith(".")) return f;
        return null;
    }

    /** A file's entry by bare name: beside mpb.json, else at the root, else anywhere. */
    private static String findEntry(List<String> names, String jsonDir, String bare) {
        if (bare.isEmpty()) return null;
        if (names.contains(jsonDir + bare)) return jsonDir + bare;
        if (names.contains(bare)) return bare;
        for (String n : names) if (baseName(n).equals(bare)) return n;
        return null;
    }

    static String sizeText(long bytes) {
        if (bytes < 1024L * 1024L) return Math.max(1L, Math.round(bytes / 1024.0)) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    // ------------------------------------------------------------------------------------------
    // sharing: tokens, uploads, view

    private Answer newDevice(String rest) {
        String[] ids = slot(rest);
        if (ids == null) return json(404, error("path is /sharing/new_device/<appId>/<slotId>"));
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) token.append(String.format("%02x", b & 0xff));
        tokens.put(ids[0] + "/" + ids[1], token.toString());
        JsonObject o = new JsonObject();
        o.addProperty("token", token.toString());
        return json(200, o);
    }

    private Answer process(HttpExchange ex, String rest) throws IOException {
        String[] ids = slot(rest);
        if (ids == null) return json(404, error("path is /sharing/process/<appId>/<slotId>"));
        String key = ids[0] + "/" + ids[1];
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = boundary(contentType);
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || boundary == null)
            return json(400, error("expected multipart/form-data with a boundary"));
        byte[] body = readLimited(ex.getRequestBody(), MAX_UPLOAD);
        if (body == null) return json(413, error("upload larger than 50 MiB"));
        Map<String, Part> parts = Multipart.parse(body, boundary);
        if (parts == null) return json(400, error("malformed multipart body"));
        Part tokenPart = parts.get("token");
        String expected = tokens.get(key);
        String given = tokenPart == null ? null : new String(tokenPart.data, StandardCharsets.UTF_8).trim();
        if (expected == null || !expected.equals(given)) return json(404, error("unknown token for this slot"));
        Part zipPart = parts.get("zip");
        if (zipPart == null || zipPart.filename == null) return json(400, error("no zip file part"));
        Path folder = Files.createTempDirectory(sharingRoot, "slot");
        try {
            if (unzip(zipPart.data, folder) == 0) throw new IOException("empty or not a zip");
        } catch (IOException e) {
            deleteTree(folder);
            return json(400, error("bad zip: " + e.getMessage()));
        }
        Path old;
        synchronized (uploadLock) { old = uploads.put(key, folder); }
        if (old != null) deleteTree(old);
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("file", zipPart.filename);
        o.addProperty("url", "https://" + VIEW_HOST + VIEW_PREFIX + ids[0] + "/" + ids[1] + "/");
        return json(200, o);
    }

    private Answer view(String rest) throws IOException {
        String[] p = rest.split("/", 3);
        if (p.length < 2 || p[0].isEmpty() || p[1].isEmpty()) return json(404, error("path is /sharing/view/<appId>/<slotId>/"));
        Path folder = uploads.get(p[0] + "/" + p[1]);
        if (folder == null) return json(404, error("nothing shared in this slot"));
        if (p.length == 2) {
            Answer moved = new Answer(301, "text/plain; charset=utf-8", new byte[0], null);
            moved.location = "https://" + VIEW_HOST + VIEW_PREFIX + seg(p[0]) + "/" + seg(p[1]) + "/";
            return moved;
        }
        Path home = siteRoot(folder);
        String file = p[2].isEmpty() ? "index.html" : p[2];
        Path target = home.resolve(file).normalize();
        if (!target.startsWith(home) || !Files.isRegularFile(target)) return json(404, error("no file " + file));
        return new Answer(200, contentType(target.getFileName().toString()), null, target.toFile());
    }

    /** Where the uploaded book's index.html is: the unpacked root, or its first folder. */
    private static Path siteRoot(Path folder) throws IOException {
        if (Files.isRegularFile(folder.resolve("index.html"))) return folder;
        try (var s = Files.list(folder)) {
            Path first = s.filter(Files::isDirectory)
                    .filter(d -> !d.getFileName().toString().equals("__MACOSX") && !d.getFileName().toString().startsWith("."))
                    .sorted().findFirst().orElse(null);
            if (first != null && Files.isRegularFile(first.resolve("index.html"))) return first;
        }
        return folder;
    }

    private static String[] slot(String rest) {
        String[] p = rest.split("/", -1);
        if (p.length == 3 && p[2].isEmpty()) p = new String[]{p[0], p[1]};
        if (p.length != 2) return null;
        for (String s : p) if (s.isEmpty() || s.equals(".") || s.equals("..") || s.contains("\\")) return null;
        return p;
    }

    /** Unpacks into folder, refusing entries that would land outside it. Returns the file count. */
    private static int unzip(byte[] zip, Path folder) throws IOException {
        int count = 0;
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                Path out = folder.resolve(e.getName()).normalize();
                if (!out.startsWith(folder) || out.equals(folder)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                count++;
            }
        }
        return count;
    }

    // ------------------------------------------------------------------------------------------
    // multipart/form-data

    static final class Part {
        final String name, filename, contentType; final byte[] data;
        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name; this.filename = filename; this.contentType = contentType; this.data = data;
        }
    }

    static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            String t = param.trim();
            if (t.regionMatches(true, 0, "boundary=", 0, 9)) {
                String b = t.substring(9).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    /** RFC 7578 body split by its boundary; each part's headers parsed, its bytes kept as they are. */
    static final class Multipart {
        static Map<String, Part> parse(byte[] body, String boundary) {
            byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Part> parts = new LinkedHashMap<>();
            int pos = indexOf(body, dash, 0);
            if (pos < 0) return null;
            pos += dash.length;
            while (true) {
                if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') return parts; // closing
                pos = skipLine(body, pos); // rest of the boundary line (transport padding + CRLF)
                if (pos < 0) return null;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                String headers;
                int dataStart;
                if (startsWith(body, pos, "\r\n")) { // no headers at all
                    headers = "";
                    dataStart = pos + 2;
                } else {
                    if (headerEnd < 0) return null;
                    headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
                    dataStart = headerEnd + 4;
                }
                int end = indexOf(body, delim, dataStart);
                if (end < 0) return null;
                byte[] data = Arrays.copyOfRange(body, dataStart, end);
                String name = null, filename = null, type = null;
                for (String line : headers.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    String h = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    String v = line.substring(colon + 1).trim();
                    if (h.equals("content-disposition")) {
                        name = param(v, "name");
                        filename = param(v, "filename");
                    } else if (h.equals("content-type")) {
                        type = v;
                    }
                }
                if (name != null && !parts.containsKey(name)) parts.put(name, new Part(name, filename, type, data));
                pos = end + delim.length;
            }
        }

        private static String param(String header, String key) {
            // parameters: ; name="value" (quoted, with \" and \\ escapes) or ; name=token
            int i = 0, n = header.length();
            while (i < n) {
                int semi = header.indexOf(';', i);
                if (semi < 0) return null;
                i = semi + 1;
                while (i < n && header.charAt(i) == ' ') i++;
                int eq = header.indexOf('=', i);
                if (eq < 0) return null;
                String k = header.substring(i, eq).trim();
                i = eq + 1;
                String value;
                if (i < n && header.charAt(i) == '"') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (i < n && header.charAt(i) != '"') {
                        char c = header.charAt(i);
                        if (c == '\\' && i + 1 < n) c = header.charAt(++i);
                        sb.append(c);
                        i++;
                    }
                    i++;
                    value = sb.toString();
                } else {
                    int stop = header.indexOf(';', i);
                    value = header.substring(i, stop < 0 ? n : stop).trim();
                    i = stop < 0 ? n : stop;
                }
                if (k.equalsIgnoreCase(key)) return value;
            }
            return null;
        }

        private static int skipLine(byte[] b, int from) {
            for (int i = from; i + 1 < b.length; i++) if (b[i] == '\r' && b[i + 1] == '\n') return i + 2;
            return -1;
        }

        private static boolean startsWith(byte[] b, int at, String s) {
            if (at + s.length() > b.length) return false;
            for (int i = 0; i < s.length(); i++) if (b[at + i] != s.charAt(i)) return false;
            return true;
        }

        static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** The whole stream, or null when it is longer than max bytes. */
    private static byte[] readLimited(InputStream in, long max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        long total = 0;
        for (int n; (n = in.read(buf)) > 0; ) {
            total += n;
            if (total > max) {
                in.transferTo(OutputStream.nullOutputStream());
                return null;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // helpers

    private void note(String line) {
        log.add(line);
        if (echo) System.out.println(line);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Last segment of a device path or zip entry name ("/data/.../cover.jpg" -> "cover.jpg"). */
    static String baseName(String path) {
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }

    /** A path segment, percent-encoded (spaces as %20). */
    static String seg(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".css")) return "text/css; charset=utf-8";
        if (n.endsWith(".mp4") || n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".amr")) return "audio/amr";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private Answer json(int code, JsonElement body) {
        return new Answer(code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8), null);
    }

    private static Answer json(int code, String errorJson) {
        return new Answer(code, "application/json; charset=utf-8", errorJson.getBytes(StandardCharsets.UTF_8), null);
    }

    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString();
    }

    private static void deleteTree(Path p) {
        if (p == null || !Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // best effort
        }
    }

    @Override public void close() {
        server.stop(0);
        pool.shutdownNow();
        deleteTree(sharingRoot);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StandInServer <keystore.p12> <password> <books folder> [port, default 443]");
            System.exit(2);
        }
        StandInServer s = new StandInServer(args[0], args[1].toCharArray(),
                args.length > 3 ? Integer.parseInt(args[3]) : 443, new File(args[2]));
        s.echo = true;
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        System.out.println("stand-in listening on https://127.0.0.1:" + s.port() + " for " + LIBRARY_HOST + ", "
                + COVER_HOST + ", " + BOOK_HOST + ", " + SHARING_HOST + ", " + VIEW_HOST + "; books from " + args[2]);
        Thread.currentThread().join();
    }
}
