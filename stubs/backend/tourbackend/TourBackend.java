/*
 * Stand-in for the tour backend (tour-api.example and the other host names the app calls), which
 * can't be had. One in-process server on this machine's ports 80 (http) and 443 (https), keeping
 * its state in memory, seeded from seed.json beside this file. The hosts file beside it and the
 * trust store made at build time point the app's host names here; the app's code doesn't know.
 * Replies are {"status":0,"msg":..,"data":..} or {"status":<non-zero>,"msg":<reason>}.
 */
package tourbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TourBackend {
    private static final String HOST = "http://tour-api.example";
    private static TourBackend instance;

    private final Random random = new SecureRandom();
    private final JSONObject db;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> verified = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** What the raffles and loots answered, newest last. */
    public final List<JSONObject> raffles = new ArrayList<>();
    public final List<JSONObject> loots = new ArrayList<>();
    /** Paths of the requests that came in over plain http with a token or a body. */
    public final List<String> cleartext = new ArrayList<>();

    /**
     * Starts the server once per JVM and returns it.
     */
    public static synchronized TourBackend start() throws Exception {
        if (instance == null) {
            instance = new TourBackend();
        }
        return instance;
    }

    private TourBackend() throws Exception {
        db = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        for (String list : new String[] {"messages", "prizes", "hellos"}) {
            db.put(list, new JSONArray());
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        keyStore.load(new FileInputStream(System.getProperty("stub.keystore")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    /** The code last "sent" to a phone. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public synchronized JSONObject tourist(String phone) {
        return find("tourists", "phone", phone);
    }

    public synchronized JSONArray list(String name) throws JSONException {
        return db.getJSONArray(name);
    }

    /**
     * A new tourist: nickname "无名氏", no hometown, no conches.
     */
    public synchronized JSONObject addTourist(String phone, String password) throws JSONException {
        JSONObject tourist = new JSONObject().put("_id", "u-" + UUID.randomUUID()).put("phone", phone)
                .put("password", password).put("nickname", "无名氏").put("hometown", "").put("gender", "")
                .put("age", "").put("avatar", "").put("conches", 0);
        db.getJSONArray("tourists").put(tourist);
        message(tourist, "欢迎注册", "欢迎来到景区,祝您旅途愉快!");
        return tourist;
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Object reply;
            synchronized (this) {
                if (!(ex instanceof HttpsExchange) && (body.length > 0 || ex.getRequestHeaders().containsKey("Authorization"))) {
                    cleartext.add(ex.getRequestURI().getPath());
                }
                reply = route(ex, body);
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** A reply: a JSONObject, image bytes, or null for an unknown path. */
    private Object route(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = type != null && type.startsWith("multipart/") ? multipart(type, body) : null;
        JSONObject in = post && parts == null && body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : query.get("bearer");
        JSONObject me = tokens.containsKey(token) ? find("tourists", "_id", tokens.get(token)) : null;
        Matcher m;

        if (path.startsWith("/files/")) {
            return files.get(path.substring(7));
        }
        if ((m = Pattern.compile("/prize-types.app/([^/]+)/icon").matcher(path)).matches()) {
            return me == null ? null : icon(m.group(1));
        }
        switch (path) {
            case "/tourists.app/verificationCode":
                return sendCode(in);
            case "/tourists.app/verify":
                return verify(in);
            case "/tourists.app":
                return register(in);
            case "/tourists.app/password-recovery":
                return recover(in);
            case "/auth.app/token":
                return login(in);
            case "/infrastructures.app":
                return ok(facilities(query.getOrDefault("category", ""), query.getOrDefault("q", "")));
            case "/shops.app":
                return ok(filter("shops", "name", query.get("name")));
            case "/comments.app":
                return ok(db.getJSONArray("comments"));
            case "/groups.app":
                return ok(db.getJSONArray("groups"));
            case "/wishing_walls.app":
                if (!post) {
                    return ok(db.getJSONArray("wishes"));
                }
                break;
            default:
                break;
        }
        if (me == null) {
            return fail("尚未登录");
        }
        if (path.equals("/auth.app/profile")) {
            return ok(profile(me));
        }
        if (path.equals("/tourists.app/update")) {
            return update(me, in, parts);
        }
        if (path.equals("/messages.app")) {
            return ok(filter("messages", "owner", me.getString("_id")));
        }
        if (path.equals("/messages.app/delete")) {
            return deleteMessages(me, in.getJSONArray("messageIds"));
        }
        if (path.equals("/roulette_games.app")) {
            return ok(db.getJSONObject("roulette"));
        }
        if (path.equals("/roulette_games.app/raffle")) {
            return raffle(me);
        }
        if (path.equals("/prizes.app")) {
            return ok(filter("prizes", "owner", me.getString("_id")));
        }
        if (path.equals("/treasure_games.app")) {
            return ok(db.getJSONObject("treasure"));
        }
        if ((m = Pattern.compile("/treasure_games.app/([^/]+)/loot").matcher(path)).matches()) {
            return loot(me, m.group(1), in);
        }
        if (path.equals("/wishing_walls.app")) {
            return wish(me, parts);
        }
        if ((m = Pattern.compile("/wishing_walls.app/([^/]+)/praise").matcher(path)).matches()) {
            return praise(m.group(1));
        }
        if (path.equals("/tourist-track.app")) {
            return ok(townsmen(me, query.getOrDefault("hometown", "")));
        }
        if (path.equals("/friends.app")) {
            return hello(me, in.optString("friendId"));
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject sendCode(JSONObject in) throws JSONException {
        String phone = in.optString("phone");
        String error = checkPhoneFor(phone, in.optString("type"));
        if (error != null) {
            return fail(error);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[tour backend] 验证码 " + code + " 发送到 " + phone);
        return ok(null);
    }

    /** Register wants an unknown phone, forget a registered one. */
    private String checkPhoneFor(String phone, String type) {
        boolean known = tourist(phone) != null;
        if ("register".equals(type) && known) {
            return "该手机号已注册";
        }
        if ("forget".equals(type) && !known) {
            return "该手机号尚未注册";
        }
        return null;
    }

    private JSONObject verify(JSONObject in) throws JSONException {
        String phone = in.optString("phone");
        String code = codes.get(phone);
        if (code == null || !code.equals(in.optString("code"))) {
            return fail("验证码错误");
        }
        verified.put(phone, code);
        return ok(null);
    }

    private JSONObject register(JSONObject in) throws JSONException {
        String phone = in.optString("phone");
        if (tourist(phone) != null) {
            return fail("该手机号已注册");
        }
        if (!verified.containsKey(phone)) {
            return fail("请先验证手机号");
        }
        verified.remove(phone);
        codes.remove(phone);
        addTourist(phone, in.optString("password"));
        return ok(null);
    }

    private JSONObject recover(JSONObject in) throws JSONException {
        String phone = in.optString("phone");
        JSONObject tourist = tourist(phone);
        if (tourist == null) {
            return fail("该手机号尚未注册");
        }
        if (!in.optString("code").equals(verified.get(phone))) {
            return fail("验证码错误");
        }
        verified.remove(phone);
        codes.remove(phone);
        tourist.put("password", in.optString("password"));
        return ok(null);
    }

    private JSONObject login(JSONObject in) throws JSONException {
        JSONObject tourist = tourist(in.optString("username"));
        if (tourist == null) {
            return fail("用户不存在");
        }
        if (!tourist.getString("password").equals(in.optString("password"))) {
            return fail("密码错误");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, tourist.getString("_id"));
        return ok(token).put("avatar", tourist.getString("avatar")).put("userId", tourist.getString("_id"));
    }

    private JSONObject profile(JSONObject me) throws JSONException {
        JSONObject profile = new JSONObject(me.toString());
        profile.remove("password");
        return profile;
    }

    /** JSON fields, or a multipart avatar kept as a file. */
    private JSONObject update(JSONObject me, JSONObject in, Map<String, byte[]> parts) throws JSONException {
        if (parts != null) {
            if (!parts.containsKey("avatar")) {
                return fail("请上传头像");
            }
            me.put("avatar", store(parts.get("avatar")));
        }
        for (String key : new String[] {"nickname", "hometown", "gender", "age"}) {
            if (in.has(key)) {
                me.put(key, in.getString(key));
            }
        }
        return ok(profile(me));
    }

    // ---------------------------------------------------------------- mailbox and prizes

    private void message(JSONObject owner, String title, String content) throws JSONException {
        db.getJSONArray("messages").put(new JSONObject().put("_id", "m-" + UUID.randomUUID())
                .put("owner", owner.getString("_id")).put("title", title).put("content", content)
                .put("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
    }

    private JSONObject deleteMessages(JSONObject me, JSONArray ids) throws JSONException {
        JSONArray messages = db.getJSONArray("messages");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            if (!msg.getString("owner").equals(me.getString("_id")) || !contains(ids, msg.getString("_id"))) {
                kept.put(msg);
            }
        }
        db.put("messages", kept);
        return ok(null);
    }

    private void prize(JSONObject me, String prizeTypeId) throws JSONException {
        JSONObject type = find("prizeTypes", "_id", prizeTypeId);
        String validTo = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 86400000L));
        db.getJSONArray("prizes").put(new JSONObject().put("_id", "pz-" + UUID.randomUUID())
                .put("owner", me.getString("_id")).put("prizeId", "pz-" + UUID.randomUUID())
                .put("prizeTypeId", prizeTypeId).put("name", type.getString("name"))
                .put("description", type.optString("description")).put("icon", iconUrl(prizeTypeId))
                .put("validFrom", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).put("validTo", validTo)
                .put("exchangeCost", 0));
        message(me, "中奖通知", "恭喜您获得" + type.getString("name") + ",请到兑奖处领取。");
    }

    /** Spends the game's cost; first, second, third or nothing by the odds of each class. */
    private JSONObject raffle(JSONObject me) throws JSONException {
        JSONObject game = db.getJSONObject("roulette");
        int cost = game.getInt("cost");
        if (me.getInt("conches") < cost) {
            return fail("海螺不足,去寻宝获得更多海螺吧!");
        }
        me.put("conches", me.getInt("conches") - cost);
        double draw = random.nextDouble();
        String won = null;
        for (String type : new String[] {"first", "second", "third"}) {
            JSONObject cls = game.getJSONObject(type + "Class");
            draw -= cls.getDouble("odds");
            if (won == null && draw < 0) {
                won = type;
                prize(me, cls.getString("prizeTypeId"));
            }
        }
        JSONObject reply = won == null ? ok(null).put("msg", "很遗憾,没有抽中").put("win", 0)
                : ok(new JSONObject().put("type", won)).put("msg", "恭喜中奖!").put("win", 1);
        raffles.add(reply);
        return reply;
    }

    // ---------------------------------------------------------------- treasure

    /** A beacon of the game, once per user; it wins by the game's luck. */
    private JSONObject loot(JSONObject me, String gameId, JSONObject in) throws JSONException {
        JSONObject game = db.getJSONObject("treasure");
        JSONObject beacon = null;
        JSONArray beacons = game.getJSONArray("beacons");
        for (int i = 0; gameId.equals(game.getString("_id")) && i < beacons.length(); i++) {
            JSONObject b = beacons.getJSONObject(i).getJSONObject("beacon");
            if (b.getString("uuid").equalsIgnoreCase(in.optString("uuid")) && b.getInt("major") == in.optInt("major")
                    && b.getInt("minor") == in.optInt("minor")) {
                beacon = b;
            }
        }
        JSONObject reply;
        if (beacon == null) {
            reply = fail("这里没有宝箱");
        } else if (contains(me.optJSONArray("looted"), beacon.getString("_id"))) {
            reply = fail("这个宝箱您已经开启过了");
        } else {
            me.put("looted", me.optJSONArray("looted") == null ? new JSONArray() : me.getJSONArray("looted"));
            me.getJSONArray("looted").put(beacon.getString("_id"));
            if (random.nextDouble() < Double.parseDouble(game.getString("lucky"))) {
                int amount = Integer.parseInt(game.getString("prizeAmount"));
                me.put("conches", me.getInt("conches") + amount);
                JSONObject treasureType = new JSONObject().put("_id", game.getString("prizeTypeId"))
                        .put("iconURL", iconUrl(game.getString("prizeTypeId")));
                reply = ok(new JSONObject().put("treasureType", treasureType)).put("msg", "恭喜您获得" + amount + "个海螺!");
            } else {
                reply = fail("很遗憾,宝箱是空的");
            }
        }
        loots.add(reply);
        return reply;
    }

    private String iconUrl(String prizeTypeId) {
        return HOST + "/prize-types.app/" + prizeTypeId + "/icon";
    }

    /** A prize type's icon: a solid disc, its colour from the type's id. */
    private byte[] icon(String prizeTypeId) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((prizeTypeId.hashCode() & 0xFF) / 255f, 0.7f, 0.9f)));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- places

    private JSONArray facilities(String category, String q) throws JSONException {
        JSONArray all = db.getJSONArray("facilities");
        JSONArray hits = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if ((category.isEmpty() || category.equals(f.getString("category"))) && f.getString("name").contains(q)) {
                hits.put(f);
            }
        }
        return hits;
    }

    // ---------------------------------------------------------------- space

    private JSONObject wish(JSONObject me, Map<String, byte[]> parts) throws JSONException {
        String content = parts == null || !parts.containsKey("content") ? "" : new String(parts.get("content"), StandardCharsets.UTF_8).trim();
        if (content.isEmpty()) {
            return fail("心愿内容不能为空");
        }
        String pic = parts.containsKey("pic") ? store(parts.get("pic")) : "";
        db.getJSONArray("wishes").put(new JSONObject().put("_id", "w-" + UUID.randomUUID()).put("content", content)
                .put("author", me.getString("nickname")).put("pic", pic).put("praise", 0));
        return ok(null).put("msg", "许愿成功");
    }

    private JSONObject praise(String id) throws JSONException {
        JSONObject wish = find("wishes", "_id", id);
        if (wish == null) {
            return fail("心愿不存在");
        }
        wish.put("praise", wish.getInt("praise") + 1);
        return ok(wish);
    }

    private JSONArray townsmen(JSONObject me, String hometown) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray same = filter("tourists", "hometown", hometown);
        for (int i = 0; i < same.length(); i++) {
            JSONObject t = same.getJSONObject(i);
            if (!hometown.isEmpty() && !t.getString("_id").equals(me.getString("_id"))) {
                result.put(new JSONObject().put("_id", t.getString("_id")).put("nickname", t.getString("nickname"))
                        .put("hometown", hometown));
            }
        }
        return result;
    }

    private JSONObject hello(JSONObject me, String friendId) throws JSONException {
        JSONObject friend = find("tourists", "_id", friendId);
        if (friend == null) {
            return fail("用户不存在");
        }
        db.getJSONArray("hellos").put(new JSONObject().put("from", me.getString("_id")).put("to", friendId));
        message(friend, "新朋友", me.getString("nickname") + "向您打了个招呼");
        return ok(null).put("msg", "已向" + friend.getString("nickname") + "打招呼");
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", 0).put("msg", "成功").put("data", data == null ? JSONObject.NULL : data);
    }

    private JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("status", 1).put("msg", msg);
    }

    private JSONObject find(String list, String key, String value) {
        JSONArray items = db.optJSONArray(list);
        for (int i = 0; value != null && i < items.length(); i++) {
            if (value.equals(items.optJSONObject(i).optString(key))) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }

    /** The items whose key equals value; all of them when value is null. */
    private JSONArray filter(String list, String key, String value) throws JSONException {
        JSONArray items = db.getJSONArray(list);
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (value == null || value.equals(items.getJSONObject(i).optString(key))) {
                result.put(items.getJSONObject(i));
            }
        }
        return result;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private String store(byte[] data) {
        String id = UUID.randomUUID().toString();
        files.put(id, data);
        return HOST + "/files/" + id;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headerStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] data = new byte[next - 2 - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, data, 0, data.length);
                parts.put(name.group(1), data);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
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
