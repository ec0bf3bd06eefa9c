/*
 * Stand-in for the SDK's API server and the cloud store's upload server (the game's servers, which
 * no registry serves): one small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 on a
 * free port. It keeps the users it created, the chunks and blocks it was sent, the files it put
 * together, the upload data and the error logs, and answers every endpoint the SDK calls from them.
 * The SDK's hosts (Constants.API_HOST, Constants.SHARE_HOST, the cloud store's Conf.UP_HOST) are
 * pointed at url() by the caller.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RecPlayServer {
    /** the key of the SDK's encrypted requests and answers (AES/ECB/PKCS5Padding, Base64) */
    private static final String AES_KEY = "YOUR_AES_KEY_16B";
    private static final Gson GSON = new Gson();

    /** get_chunk's switch: "0" chunks go to this API server, "1" blocks go to the cloud store */
    public volatile String uploadSwitch = "0";
    /** get_chunk's code for a video whose file is not held yet (1 = upload it) */
    public volatile int chunkResultCode = 1;
    /** the float-view switch per channel id; "0" for a channel not listed */
    public final Map<String, String> channelSwitch = new ConcurrentHashMap<>();
    /** the recorder's white-list text per device name (new_whitelist's devicename); "" for a device not listed */
    public final Map<String, String> whiteList = new ConcurrentHashMap<>();

    public final List<User> users = Collections.synchronizedList(new ArrayList<User>());
    /** per md5key: the fields sent with get_chunk, upload_to_location and save_qiniu_data, and mkfile's x: values */
    public final Map<String, Map<String, String>> videos = new ConcurrentHashMap<>();
    /** per md5key (the cloud store's key): the whole file, once every chunk or block has arrived */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<ErrorLog> errorLogs = Collections.synchronizedList(new ArrayList<ErrorLog>());
    /** the endpoint of every request, in order ("get_chunk", "mkblk", ...) */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** the fields of the last request per endpoint */
    public final Map<String, Map<String, String>> lastFields = new ConcurrentHashMap<>();

    private final Map<String, TreeMap<Integer, byte[]>> chunks = new HashMap<>();
    private final Map<String, Block> blocks = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Deque<Integer>> failures = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    public static class User {
        public int uid;
        public String username, password, mobile, openId, type, nick, avatars, desc;
    }

    public static class ErrorLog {
        public Map<String, String> fields;
        public byte[] file;
    }

    private static class Block {
        final int size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Block(int size) {
            this.size = size;
        }
    }

    public static RecPlayServer start() throws IOException {
        RecPlayServer server = new RecPlayServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The next requests to the endpoint fail with these statuses, one each (a 200 carries result_code 0). */
    public synchronized void failNext(String endpoint, Integer... statuses) {
        failures.computeIfAbsent(endpoint, k -> new ArrayDeque<Integer>()).addAll(Arrays.asList(statuses));
    }

    public long count(String endpoint) {
        synchronized (requests) {
            return requests.stream().filter(endpoint::equals).count();
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/");
        String endpoint = seg.length > 1 && !seg[0].matches("mkblk|bput|mkfile") ? seg[1] : seg[0];
        byte[] body = ex.getRequestBody().readAllBytes();
        requests.add(endpoint);
        int status = 200;
        String answer;
        Deque<Integer> failing = failures.get(endpoint);
        try {
            Map<String, byte[]> parts = parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
            Map<String, String> f = new HashMap<>();
            for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                f.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
            }
            lastFields.put(endpoint, f);
            if (failing != null && !failing.isEmpty()) {
                status = failing.poll();
                answer = "{\"result_code\":0,\"error\":\"failure chosen by the caller\"}";
            } else if (seg[0].matches("mkblk|bput|mkfile") && !tokens.contains(
                    String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^UpToken ", ""))) {
                // A token passes here only if get_chunk handed it out. The real cloud store
                // instead checks the token's signature and upload policy.
                status = 401;
                answer = "{\"error\":\"bad token\"}";
            } else {
                switch (endpoint) {
                    case "create_user": answer = createUser(); break;
                    case "login": answer = login(f); break;
                    case "edit_user_info": answer = editUser(f); break;
                    case "get_chunk": answer = getChunk(f); break;
                    case "upload_to_location": answer = putChunk(f, parts.get("file")); break;
                    case "save_qiniu_data": video(f.get("md5key")).putAll(f); answer = result(1, null); break;
                    case "mkblk": answer = block("blk" + blocks.size(), new Block(Integer.parseInt(seg[1])), 0, body); break;
                    case "bput": answer = block(seg[1], blocks.get(seg[1]), Long.parseLong(seg[2]), body); break;
                    case "mkfile": answer = mkfile(seg, body); break;
                    case "new_whitelist": answer = whiteList.getOrDefault(String.valueOf(f.get("devicename")), ""); break;
                    case "get_channel_switch":
                        Map<String, String> p = decrypt(f.get("encrypt"));
                        answer = encrypted("{\"result_code\":\"1\",\"result_data\":\""
                                + channelSwitch.getOrDefault(p.get("channel_id"), "0") + "\"}");
                        break;
                    case "save_user_error_file_log":
                        ErrorLog log = new ErrorLog();
                        log.fields = decrypt(f.get("encrypt"));
                        log.file = parts.get("file");
                        errorLogs.add(log);
                        answer = encrypted("{\"result_code\":\"1\"}");
                        break;
                    default: status = 404; answer = "{\"error\":\"no such endpoint\"}";
                }
            }
        } catch (StatusException e) {
            status = e.status;
            answer = "{\"error\":\"" + e.getMessage() + "\"}";
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":\"" + e + "\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String createUser() {
        User u = new User();
        u.uid = users.size() + 1;
        u.username = "guest" + u.uid;
        u.password = Long.toHexString(random.nextLong());
        users.add(u);
        return result(1, view(u, true));
    }

    /** With openid: the account bound to it, else the uid's account gets bound. Else by mobile or username and password. */
    private String login(Map<String, String> f) {
        User u;
        if (f.containsKey("openid")) {
            u = find(x -> f.get("openid").equals(x.openId) && f.get("type").equals(x.type));
            if (u == null) {
                u = find(x -> String.valueOf(x.uid).equals(f.get("uid")));
                if (u == null) {
                    return result(1002, null);
                }
                u.openId = f.get("openid");
                u.type = f.get("type");
            }
            u.nick = f.getOrDefault("nickname", u.nick);
            u.avatars = f.getOrDefault("user_avatars", u.avatars);
            u.desc = f.getOrDefault("user_sign", u.desc);
        } else {
            u = f.containsKey("mobile") ? find(x -> f.get("mobile").equals(x.mobile))
                    : find(x -> x.username.equals(f.get("username")));
            if (u == null) {
                return result(1002, null);
            }
            if (!u.password.equals(f.get("userpwd"))) {
                return result(1003, null);
            }
        }
        return result(1, view(u, false));
    }

    private String editUser(Map<String, String> f) {
        User u = find(x -> String.valueOf(x.uid).equals(f.get("uid")));
        if (u == null) {
            return result(1002, null);
        }
        if (!u.password.equals(f.get("old_password"))) {
            return result(1003, null);
        }
        u.username = f.get("username");
        u.nick = f.get("nick");
        u.password = f.get("password");
        u.mobile = f.getOrDefault("mobile", u.mobile);
        return result(1, view(u, true)); // with the password it was sent: the SDK keeps this user for its next sign-in
    }

    private User find(java.util.function.Predicate<User> which) {
        synchronized (users) {
            return users.stream().filter(which).findFirst().orElse(null);
        }
    }

    /** 1061 when the whole file is held already; else the held chunk indices, an upload token and the switch. */
    private String getChunk(Map<String, String> f) {
        String key = f.get("md5key");
        if (files.containsKey(key)) {
            return result(1061, null);
        }
        if (chunkResultCode != 1) {
            return result(chunkResultCode, null);
        }
        video(key).putAll(f);
        String token = Long.toHexString(random.nextLong());
        tokens.add(token);
        Map<String, Object> info = new LinkedHashMap<>();
        List<String> held = new ArrayList<>();
        for (Integer i : chunks.getOrDefault(key, new TreeMap<Integer, byte[]>()).keySet()) {
            held.add(String.valueOf(i));
        }
        info.put("chunks", held);
        info.put("qiniu_token", token);
        info.put("qiniu_switch", uploadSwitch);
        return result(1, info);
    }

    private String putChunk(Map<String, String> f, byte[] data) {
        String key = f.get("md5key");
        int count = Integer.parseInt(f.get("chunks"));
        TreeMap<Integer, byte[]> held = chunks.computeIfAbsent(key, k -> new TreeMap<Integer, byte[]>());
        held.put(Integer.parseInt(f.get("chunk")), data);
        if (held.size() == count && held.lastKey() == count - 1) {
            files.put(key, join(held.values()));
        }
        return result(1, null);
    }

    /** mkblk (a new block with its first chunk) and bput (the next chunk at the block's offset). */
    private String block(String ctx, Block b, long offset, byte[] chunk) throws StatusException {
        // Any declared block size is accepted, and the only checks are that chunks arrive in order
        // and stay within that size. The real cloud store also caps a block at 4 MB.
        if (b == null || b.data.size() != offset || offset + chunk.length > b.size) {
            throw new StatusException(701, "no block " + ctx + " at offset " + offset);
        }
        b.data.write(chunk, 0, chunk.length);
        blocks.put(ctx, b);
        // The answer carries only ctx, offset and host, and the ctx stays the block's own "blkN"
        // name after every chunk. The real cloud store also returns checksum, crc32 and
        // expired_at, and gives a new ctx after each chunk, the last of which mkfile then takes.
        return "{\"ctx\":\"" + ctx + "\",\"offset\":" + b.data.size() + ",\"host\":\"" + url() + "\"}";
    }

    /** mkfile/{size}/key/{base64 key}[/x:name/{base64 value}...], body: the last ctx of each block. */
    private String mkfile(String[] seg, byte[] body) throws Exception {
        List<byte[]> parts = new ArrayList<>();
        for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
            Block b = blocks.get(ctx);
            if (b == null || b.data.size() != b.size) {
                throw new StatusException(400, "block " + ctx + " incomplete");
            }
            parts.add(b.data.toByteArray());
        }
        byte[] file = join(parts);
        if (file.length != Long.parseLong(seg[1])) {
            throw new StatusException(400, "size " + file.length + " is not " + seg[1]);
        }
        String key = null;
        Map<String, String> extra = new HashMap<>();
        for (int i = 2; i + 1 < seg.length; i += 2) {
            String value = new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
            if (seg[i].equals("key")) {
                key = value;
            } else {
                extra.put(URLDecoder.decode(seg[i], "UTF-8"), value);
            }
        }
        files.put(key, file);
        video(key).putAll(extra);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(file)) {
            hash.append(String.format("%02x", b & 0xff));
        }
        // The hash is the file's MD5 in lowercase hex, where the real cloud store returns its own
        // etag in URL-safe Base64.
        return "{\"hash\":\"" + hash + "\",\"key\":\"" + key + "\",\"persistentId\":\"p" + files.size() + "\"}";
    }

    private Map<String, String> video(String key) {
        return videos.computeIfAbsent(key, k -> new ConcurrentHashMap<String, String>());
    }

    private static JsonObject view(User u, boolean withPassword) {
        JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
        if (!withPassword) {
            o.remove("password");
        }
        return o;
    }

    private static String result(int code, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", code);
        if (data != null) {
            o.add("result_data", GSON.toJsonTree(data));
        }
        return o.toString();
    }

    private static Map<String, String> decrypt(String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        String json = new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        return GSON.fromJson(json, new TypeToken<Map<String, String>>() { }.getType());
    }

    private static String encrypted(String json) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return "{\"result\":\"" + Base64.getEncoder().encodeToString(c.doFinal(json.getBytes(StandardCharsets.UTF_8))) + "\"}";
    }

    /** The fields of a url-encoded form or multipart body; none for another body (a block's bytes). */
    private static Map<String, byte[]> parse(String type, byte[] body) throws IOException {
        Map<String, byte[]> fields = new LinkedHashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(type));
        if (String.valueOf(type).startsWith("multipart/") && boundary.find()) {
            byte[] all = join(Arrays.asList("\r\n".getBytes(StandardCharsets.ISO_8859_1), body));
            byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(all, delimiter, 0);
            while (at >= 0 && at + delimiter.length + 1 < all.length && all[at + delimiter.length] != '-') {
                int start = at + delimiter.length + 2;
                int end = indexOf(all, headerEnd, start);
                int next = indexOf(all, delimiter, end);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"")
                        .matcher(new String(all, start, end - start, StandardCharsets.ISO_8859_1));
                if (name.find()) {
                    fields.put(name.group(1), Arrays.copyOfRange(all, end + headerEnd.length, next));
                }
                at = next;
            }
        } else if (String.valueOf(type).startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        value.getBytes(StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] join(Iterable<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static class StatusException extends Exception {
        final int status;

        StatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
