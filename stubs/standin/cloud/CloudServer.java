// A stand-in of the cloud backup server for local runs and tests.
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps uploaded files (per uid, deduplicated by hash), staged items per (uid, cid), backup snapshots
 * per (uid, cid, device) and answers the app's calls from that state. Everything lives in memory.
 * uid and access_token are taken from the query as sent (the app does not encode them); any
 * non-empty pair is accepted, the uid naming the account.
 */
public final class CloudServer {
    /** rcodes the app reads; BAD_REQUEST, NO_SUCH_PATH and SERVER_ERROR are this server's own ("other" to the app). */
    public static final int OK = 0, TOKEN_EXPIRED = 19008, STORAGE_FULL = 20003, NOT_FOUND = 31002,
            STALE_REVISION = 109301, CONTENT_SAME = 109312, BAD_REQUEST = 40000, NO_SUCH_PATH = 40400, SERVER_ERROR = 50000;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type MAP = new TypeToken<Map<String, Object>>() { }.getType();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Stored { String uid, hash, mime; byte[] data; }
    private static final class Upload { String uid, hash, mime; byte[] data; long have; }
    private static final class Snapshot {
        String device, model, alias, nameKey, name;
        long backupTime, mtime;
        int revision;
        final List<Map<String, Object>> items = new ArrayList<>();
    }
    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    // All state below is guarded by this.
    private final Map<String, Stored> files = new HashMap<>();                       // file_id ->
    private final Map<String, Upload> uploads = new HashMap<>();                     // upload_token ->
    private final Map<String, Map<String, Map<String, Object>>> items = new HashMap<>(); // uid\ncid -> id -> item
    private final Map<String, Map<String, Snapshot>> snapshots = new LinkedHashMap<>(); // uid\ncid -> device ->
    private final Map<String, Integer> revisions = new HashMap<>();                  // uid\ndevice -> last revision
    private final Set<String> activated = new HashSet<>(), expiring = new HashSet<>();
    private final Map<String, Integer> failNext = new LinkedHashMap<>();
    private final Map<String, CountDownLatch> holdNext = new LinkedHashMap<>();
    private final List<CountDownLatch> holding = new ArrayList<>();
    private long quotaLimit = 5L << 30;
    private static final int PAGE_SIZE = 20;

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "cloud-standin"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts on 127.0.0.1:port; 0 picks a free port. */
    public static CloudServer start(int port) throws IOException { return new CloudServer(port); }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    // ---- knobs for tests (the normal path answers from state only) ----
    /** Total bytes a uid may store; an upload that would pass it answers STORAGE_FULL. */
    public synchronized void setQuotaLimit(long bytes) { quotaLimit = bytes; }
    /** The next request whose path starts with pathPrefix answers httpStatus with rcode SERVER_ERROR. */
    public synchronized void setFailNext(String pathPrefix, int httpStatus) { failNext.put(pathPrefix, httpStatus); }
    /** The next request whose path starts with pathPrefix waits, unanswered, until release(). */
    public synchronized void holdNext(String pathPrefix) { holdNext.put(pathPrefix, new CountDownLatch(1)); }
    /** Whether a request is waiting under holdNext. */
    public synchronized boolean isHolding() { return !holding.isEmpty(); }
    /** Lets the held requests go on, and drops holds no request reached. */
    public synchronized void release() { holding.forEach(CountDownLatch::countDown); holding.clear(); holdNext.clear(); }
    /** The next call carrying this access_token answers TOKEN_EXPIRED. */
    public synchronized void expireToken(String token) { expiring.add(token); }

    // ---- read-only inspectors ----
    public synchronized int fileCount(String uid) { return (int) files.values().stream().filter(s -> s.uid.equals(uid)).count(); }
    public synchronized long usedBytes(String uid) {
        return files.values().stream().filter(s -> s.uid.equals(uid)).mapToLong(s -> s.data.length).sum();
    }
    /** Devices holding at least one snapshot of this uid, over all cids. */
    public synchronized int deviceCount(String uid) {
        Set<String> d = new HashSet<>();
        snapshots.forEach((k, m) -> { if (k.startsWith(uid + "\n")) d.addAll(m.keySet()); });
        return d.size();
    }
    /** Item ids of the committed snapshot, in commit order; empty when there is none. */
    public synchronized List<String> itemIds(String uid, String cid, String deviceId) {
        List<String> ids = new ArrayList<>();
        Snapshot s = snaps(uid, cid).get(deviceId);
        if (s != null) for (Map<String, Object> i : s.items) ids.add((String) i.get("id"));
        return ids;
    }
    /** The device's current backup revision (raised by every commit of any cid), 0 before any. */
    private int revision(String uid, String deviceId) { return revisions.getOrDefault(key(uid, deviceId), 0); }
    public synchronized boolean isActivated(String uid) { return activated.contains(uid); }

    // ---- HTTP ----
    private void exchange(HttpExchange ex) {
        try {
            Reply r;
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                CountDownLatch hold = hold(ex.getRequestURI().getPath());
                if (hold != null) hold.await();
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders().getFirst("Range"), body);
            } catch (RuntimeException | IOException | InterruptedException e) {
                r = json(500, SERVER_ERROR, "server error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private synchronized CountDownLatch hold(String path) {
        for (Map.Entry<String, CountDownLatch> h : holdNext.entrySet()) {
            if (path.startsWith(h.getKey())) { holdNext.remove(h.getKey()); holding.add(h.getValue()); return h.getValue(); }
        }
        return null;
    }

    private synchronized Reply route(String method, String path, Map<String, String> q, String range, byte[] body) {
        for (Map.Entry<String, Integer> f : failNext.entrySet()) {
            if (path.startsWith(f.getKey())) { failNext.remove(f.getKey()); return json(f.getValue(), SERVER_ERROR, "injected failure"); }
        }
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String name, want, seg = null, rest = null;
        if (p.equals("/backup/v1/upload_check")) { name = "upload_check"; want = "POST"; }
        else if (p.startsWith("/backup/v1/upload/")) { name = "upload"; want = "POST"; rest = p.substring(18); }
        else if (p.equals("/backup/v1/download")) { name = "download"; want = "GET"; }
        else if (p.equals("/quota/v3/usage")) { name = "usage"; want = "GET"; }
        else if (p.equals("/policy/v1/service")) { name = "policy"; want = "POST"; }
        else if (p.equals("/user/v3/activate")) { name = "activate"; want = method; }
        else if (p.startsWith("/backup/v1/set/") && p.endsWith("items")) { name = "set"; want = "POST"; seg = p.substring(15, p.length() - 5); }
        else if (p.startsWith("/backup/v1/list/")) { name = "list"; want = "GET"; seg = p.substring(16); }
        else if (p.startsWith("/backup/v1/restore/")) { name = "restore"; want = "GET"; seg = p.substring(19); }
        else if (p.startsWith("/backup/v1/delete/")) { name = "delete"; want = "DELETE"; seg = p.substring(18); }
        else if (p.startsWith("/backup/v2/commit/")) { name = "commit"; want = "POST"; seg = p.substring(18); }
        else return json(404, NO_SUCH_PATH, "no such path: " + path);
        if (seg != null) {
            seg = seg.replace("/", "");
            if (!Set.of("knox", "knox_app", "secure", "secure_app").contains(seg)) return json(404, NO_SUCH_PATH, "no such path: " + path);
        }
        if (!want.equals(method)) return json(405, BAD_REQUEST, method + " not allowed on " + path);

        Map<String, Object> jb = null;
        if (name.equals("activate") && body.length > 0) {
            jb = parse(body); // the uid and token may come in a JSON body instead of the query
            if (jb != null) { q.putIfAbsent("uid", str(jb, "uid")); q.putIfAbsent("access_token", str(jb, "access_token")); }
        }
        String uid = q.get("uid"), token = q.get("access_token"), cid = q.get("cid");
        if (blank(uid) || blank(token)) return json(400, TOKEN_EXPIRED, "no uid or access_token");
        if (expiring.remove(token)) return json(400, TOKEN_EXPIRED, "access token expired");
        if (seg != null && (blank(cid) || !seg.equals(segment(cid)))) return json(400, BAD_REQUEST, "path does not match cid " + cid);
        if (name.equals("upload")) return upload(uid, rest, range, body);
        if (name.equals("download")) return download(uid, q.get("file_id"));
        if (name.equals("usage")) return usage(uid);
        if (name.equals("restore")) return restore(uid, cid, q);
        if (name.equals("list")) return list(uid, cid, q);
        if (name.equals("delete")) return delete(uid, cid, q);
        if (name.equals("activate")) { activated.add(uid); return ok(); }
        jb = parse(body);
        if (jb == null) return json(400, BAD_REQUEST, "body is not a JSON object");
        switch (name) {
            case "upload_check": return uploadCheck(uid, token, jb);
            case "set": return setItems(uid, cid, jb);
            case "commit": return commit(uid, cid, q, jb);
            default: return policy(jb);
        }
    }

    /** The path segment the app derives from a cid (UriTool.getValidValue), without its slash. */
    static String segment(String cid) {
        switch (cid) {
            case "ES8ZMw4yQs": return "secure_app";
            case "QDY60wFYYn": return "knox_app";
            case "sGanX5w6uw": return "secure";
            default: return "knox";
        }
    }

    // ---- endpoints ----
    private Reply uploadCheck(String uid, String token, Map<String, Object> b) {
        List<Object> in = list(b.get("file_list"));
        if (in == null) return json(400, BAD_REQUEST, "no file_list");
        byte[] tokenHash = sha256(token.getBytes(StandardCharsets.UTF_8));
        List<Object> out = new ArrayList<>();
        Map<Map<String, Object>, Upload> fresh = new LinkedHashMap<>();
        long need = 0;
        for (Object o : in) {
            Map<String, Object> f = map(o);
            String hash = f == null ? null : str(f, "hash"), sum = f == null ? null : str(f, "checksum");
            long size = f == null ? -1 : num(f, "size", -1);
            if (hash == null || !hash.matches("[0-9a-fA-F]{64}") || size < 0 || size > Integer.MAX_VALUE - 16)
                return json(400, BAD_REQUEST, "bad hash or size");
            hash = hash.toLowerCase();
            if (sum == null || !sum.equalsIgnoreCase(hex(xor(unhex(hash), tokenHash)))) return json(400, BAD_REQUEST, "checksum mismatch");
            String have = findFile(uid, hash, size);
            Map<String, Object> e = have != null ? obj("file_id", have) : new LinkedHashMap<>();
            if (have == null) {
                Upload u = new Upload();
                u.uid = uid; u.hash = hash; u.mime = str(f, "Content-Type"); u.data = new byte[(int) size];
                fresh.put(e, u);
                need += size;
            }
            out.add(e);
        }
        if (usedBytes(uid) + need > quotaLimit) return json(400, STORAGE_FULL, "storage full");
        fresh.forEach((e, u) -> { String t = newId(); uploads.put(t, u); e.put("upload_token", t); });
        return ok("file_list", out);
    }

    private Reply upload(String uid, String token, String range, byte[] body) {
        Upload u = uploads.get(token);
        if (u == null || !u.uid.equals(uid)) return json(400, NOT_FOUND, "no such upload");
        long start = 0;
        if (range != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)-\\d*").matcher(range.trim());
            if (!m.matches()) return json(400, BAD_REQUEST, "bad Range " + range);
            start = Long.parseLong(m.group(1));
        }
        if (start > u.have) return json(400, BAD_REQUEST, "Range starts past the stored " + u.have + " bytes");
        int n = body.length;
        if (start + n > u.data.length) return json(400, BAD_REQUEST, "more bytes than announced");
        if (n == 0 && start < u.data.length) return json(400, BAD_REQUEST, "no bytes");
        System.arraycopy(body, 0, u.data, (int) start, n);
        u.have = start + n;
        if (u.have < u.data.length) return ok("content_range", "0-" + (u.have - 1) + "/" + u.data.length);
        uploads.remove(token);
        if (!hex(sha256(u.data)).equals(u.hash)) return json(400, BAD_REQUEST, "content does not match hash");
        String id = findFile(uid, u.hash, u.data.length);
        if (id != null) return ok("file_id", id);
        if (usedBytes(uid) + u.data.length > quotaLimit) return json(400, STORAGE_FULL, "storage full");
        Stored s = new Stored();
        s.uid = uid; s.hash = u.hash; s.mime = u.mime; s.data = u.data;
        files.put(id = newId(), s);
        return ok("file_id", id);
    }

    private Reply download(String uid, String fileId) {
        Stored s = fileId == null ? null : files.get(fileId);
        if (s == null || !s.uid.equals(uid)) return json(400, NOT_FOUND, "no such file");
        return new Reply(200, "application/octet-stream", s.data.clone());
    }

    private Reply setItems(String uid, String cid, Map<String, Object> b) {
        List<Object> in = list(b.get("list"));
        if (in == null) return json(400, BAD_REQUEST, "no list");
        Map<String, Map<String, Object>> store = items.computeIfAbsent(key(uid, cid), k -> new HashMap<>());
        List<Object> out = new ArrayList<>();
        for (Object o : in) {
            Map<String, Object> it = map(o);
            String id = it == null ? null : str(it, "id");
            long ts = it == null ? 0 : num(it, "ts", 0);
            Map<String, Object> e = obj("id", id, "ts", ts);
            out.add(e);
            List<Object> fl = id == null ? null : list(it.get("file_list"));
            int rc = fl == null || fl.isEmpty() ? BAD_REQUEST : OK;
            List<Map<String, Object>> kept = new ArrayList<>();
            for (Object fo : fl == null ? List.of() : fl) {
                Map<String, Object> f = map(fo);
                Stored s = f == null || str(f, "file_id") == null ? null : files.get(str(f, "file_id"));
                if (s == null || !s.uid.equals(uid)) rc = NOT_FOUND;
                else if (!s.hash.equalsIgnoreCase(String.valueOf(f.get("hash")))) rc = BAD_REQUEST;
                else kept.add(f);
            }
            if (rc != OK) { e.put("rcode", rc); continue; }
            // an app item's APK entry goes before its DAT and ICON entries (the restore reads them so)
            kept.sort(Comparator.comparing(f -> !"APK".equalsIgnoreCase(String.valueOf(f.get("type")))));
            Map<String, Object> data = map(it.get("item_data"));
            Map<String, Object> item = obj("id", id, "ts", ts, "item_data", data == null ? new LinkedHashMap<>() : data, "file_list", kept);
            Map<String, Object> old = store.put(id, item);
            if (old != null && GSON.toJson(old).equals(GSON.toJson(item))) e.put("rcode", CONTENT_SAME);
        }
        return ok("list", out);
    }

    private Reply commit(String uid, String cid, Map<String, String> q, Map<String, Object> b) {
        String dev = str(b, "device_id") != null ? str(b, "device_id") : q.get("device_id");
        List<Object> in = list(b.get("item_list"));
        if (blank(dev) || in == null) return json(400, BAD_REQUEST, "no device_id or item_list");
        Map<String, Object> bd = map(b.get("backup_data"));
        Snapshot s = new Snapshot();
        s.device = dev;
        s.model = str(b, "model");
        s.alias = str(b, "alias");
        s.nameKey = bd != null && bd.containsKey("secure_folder_name") ? "secure_folder_name" : "knox_name";
        s.name = bd == null ? "" : String.valueOf(bd.getOrDefault(s.nameKey, ""));
        s.mtime = System.currentTimeMillis();
        s.backupTime = num(b, "backup_time", s.mtime);
        Map<String, Map<String, Object>> store = items.getOrDefault(key(uid, cid), Map.of());
        List<String> missing = new ArrayList<>();
        for (Object o : in) {
            Map<String, Object> e = map(o);
            Map<String, Object> item = e == null ? null : store.get(str(e, "id"));
            if (item == null) { missing.add(e == null ? null : str(e, "id")); continue; }
            Map<String, Object> copy = new LinkedHashMap<>(item);
            copy.put("ts", num(e, "ts", num(item, "ts", 0)));
            s.items.add(copy);
        }
        s.revision = revisions.merge(key(uid, dev), 1, Integer::sum);
        snaps(uid, cid).put(dev, s);
        Map<String, Object> r = obj("rcode", OK, "revision", s.revision);
        if (!missing.isEmpty()) r.put("missing", missing); // ids never set: left out of the snapshot
        return json(200, r);
    }

    private Reply list(String uid, String cid, Map<String, String> q) {
        List<Snapshot> all = new ArrayList<>(snaps(uid, cid).values());
        int from = Math.min(Math.max(0, toInt(q.get("start"), 0)), all.size());
        int count = toInt(q.get("count"), 0);
        int to = Math.min(all.size(), from + (count > 0 ? count : PAGE_SIZE));
        List<Object> out = new ArrayList<>();
        for (Snapshot s : all.subList(from, to)) {
            out.add(obj("device_id", s.device, "client_did", s.device, "backup_time", s.backupTime,
                    "revision", revision(uid, s.device), "model", s.model, "alias", s.alias, s.nameKey, s.name,
                    "mtime", s.mtime, "quota_bytes_used", bytes(s)));
        }
        return ok("next", to < all.size() ? String.valueOf(to) : "", "list", out);
    }

    private Reply restore(String uid, String cid, Map<String, String> q) {
        String dev = q.getOrDefault("restore_device_id", q.get("device_id"));
        if (blank(dev)) return json(400, BAD_REQUEST, "no restore_device_id");
        Snapshot s = snaps(uid, cid).get(dev); // none: an empty backup, not an error (the app asks per cid)
        boolean include = !"false".equals(q.get("include_items"));
        return ok("revision", s == null ? 0 : s.revision, "item_list", s == null || !include ? List.of() : s.items);
    }

    private Reply delete(String uid, String cid, Map<String, String> q) {
        String dev = q.get("del_device_id");
        Integer rev = q.get("revision") == null ? null : toInt(q.get("revision"), null);
        if (blank(dev) || rev == null) return json(400, BAD_REQUEST, "no del_device_id or revision");
        Map<String, Snapshot> m = snaps(uid, cid);
        Snapshot s = m.get(dev);
        if (s == null) return json(400, NOT_FOUND, "no backup of " + dev);
        // the revision is the device's (as listed for every cid): a commit since the listing makes it stale
        if (rev != revision(uid, dev)) return json(400, STALE_REVISION, "stale revision " + rev);
        m.remove(dev);
        Map<String, Map<String, Object>> store = items.getOrDefault(key(uid, cid), new HashMap<>());
        for (Map<String, Object> item : s.items) {
            if (m.values().stream().noneMatch(o -> o.items.stream().anyMatch(i -> i.get("id").equals(item.get("id")))))
                store.remove((String) item.get("id"));
        }
        for (Map<String, Object> item : s.items) for (Object f : list(item.get("file_list"))) {
            String id = str(map(f), "file_id");
            if (!referenced(uid, id)) files.remove(id);
        }
        return ok();
    }

    private Reply usage(String uid) {
        List<Object> use = new ArrayList<>();
        snapshots.forEach((k, m) -> {
            if (k.startsWith(uid + "\n")) for (Snapshot s : m.values())
                use.add(obj("cid", k.substring(uid.length() + 1), "did", s.device, "cnt", s.items.size(), "size", bytes(s)));
        });
        return ok("quota_info", obj("size", quotaLimit), "total_info", obj("size", usedBytes(uid)), "usage_info", use);
    }

    /** This server holds no app policy: the lists asked for are empty. */
    private Reply policy(Map<String, Object> b) {
        List<Object> svc = list(b.get("svc"));
        Map<String, Object> app = new LinkedHashMap<>();
        if (svc == null || svc.contains("black list")) app.put("black_list", new ArrayList<>());
        if (svc == null || svc.contains("white list")) app.put("white_list", new ArrayList<>());
        return ok("app", app);
    }

    // ---- state helpers ----
    private Map<String, Snapshot> snaps(String uid, String cid) { return snapshots.computeIfAbsent(key(uid, cid), k -> new LinkedHashMap<>()); }

    private String findFile(String uid, String hash, long size) {
        for (Map.Entry<String, Stored> e : files.entrySet())
            if (e.getValue().uid.equals(uid) && e.getValue().hash.equals(hash) && e.getValue().data.length == size) return e.getKey();
        return null;
    }

    private long bytes(Snapshot s) {
        long n = 0;
        for (Map<String, Object> item : s.items) for (Object f : list(item.get("file_list"))) {
            Stored st = files.get(str(map(f), "file_id"));
            n += st != null ? st.data.length : num(map(f), "size", 0);
        }
        return n;
    }

    private boolean referenced(String uid, String fileId) {
        String json = "\"file_id\":" + GSON.toJson(fileId);
        for (Map.Entry<String, Map<String, Snapshot>> e : snapshots.entrySet())
            if (e.getKey().startsWith(uid + "\n")) for (Snapshot s : e.getValue().values())
                if (GSON.toJson(s.items).contains(json)) return true;
        for (Map.Entry<String, Map<String, Map<String, Object>>> e : items.entrySet())
            if (e.getKey().startsWith(uid + "\n") && GSON.toJson(e.getValue()).contains(json)) return true;
        return false;
    }

    // ---- small helpers ----
    private static String key(String a, String b) { return a + "\n" + b; }
    private static boolean blank(String s) { return s == null || s.isEmpty() || s.equals("null"); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            if (!k.equals("uid") && !k.equals("access_token")) { // those two are sent unencoded
                try { v = URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (IllegalArgumentException keepRaw) { }
            }
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private static Map<String, Object> parse(byte[] body) {
        try { return GSON.fromJson(new String(body, StandardCharsets.UTF_8), MAP); } catch (JsonParseException e) { return null; }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }
    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : null; }
    private static String str(Map<String, Object> m, String k) { Object v = m == null ? null : m.get(k); return v == null ? null : String.valueOf(v); }

    private static long num(Map<String, Object> m, String k, long dflt) {
        Object v = m == null ? null : m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return v == null ? dflt : Long.parseLong(v.toString()); } catch (NumberFormatException e) { return dflt; }
    }

    private static Integer toInt(String s, Integer dflt) {
        try { return s == null ? dflt : Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply ok(Object... kv) {
        Map<String, Object> m = obj("rcode", OK);
        m.putAll(obj(kv));
        return json(200, m);
    }

    private static Reply json(int status, int rcode, String reason) { return json(status, obj("rcode", rcode, "reason", reason)); }
    private static Reply json(int status, Map<String, Object> m) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    private static String newId() { byte[] b = new byte[16]; RANDOM.nextBytes(b); return hex(b); }

    static byte[] sha256(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < r.length; i++) r[i] = (byte) (a[i] ^ b[i]);
        return r;
    }
}
