/*
 * Stand-in for the salon backend: POST forms at /index.php/services/<group>/<action> answered with
 * {"error_code": ..., "message": ..., "data": ...}; and, through PointCardService, for the point-card
 * system (SOAP 1.2 under POINT_PATH). No part of the app: tests start it in-process with start(0), the
 * README starts it on its own (main: port [data file]). The salon's data comes from salon-data.json
 * beside this file; what the app's writes change (devices, members and their state) is kept in memory.
 */
package salonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class SalonServer {

    /** One backend call: p = the form and query fields, m = the member of p's device_id (null for calls that need none). */
    interface Api {
        JSONObject call(Map<String, String> p, JSONObject m) throws Exception;
    }

    /** Maps an entity to what an answer holds for it; null leaves it out. */
    interface Fn {
        Object apply(JSONObject o) throws Exception;
    }

    static final String SERVICES = "/index.php/services/";
    /** Path part of point_system_url: the SOAP endpoints lie under it. */
    static final String POINT_PATH = "/hsp/services";
    private static final String DATA_FILE = "stubs/server/salon-data.json";
    private static final String[] NOTIFIERS = {"news_push", "copupon_push", "recomennd_item_push", "recommend_menu_push", "hair_pushu"};
    private static final String MAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "SalonServer");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    private final JSONObject data;
    private final JSONObject app;
    private final PointCardService points;
    private final Map<String, Api> apis = new HashMap<>();
    private final Set<String> deviceless = new HashSet<>();
    /** device_id -> member: member_no, registered, values, notifier, device_token, sets of marks, counters, stamps, transfer */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Random random = new Random();
    private long nextMemberNo;
    /** scheme://host:port of the request being answered */
    private String base;

    private SalonServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        app = data.getJSONObject("app");
        nextMemberNo = app.getLong("first_member_no");
        points = new PointCardService(data.getJSONArray("point_cards"));
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(threads);
        http.start();
    }

    /** Starts the stand-in on port (0 = a free one) with the data file beside this source. */
    public static SalonServer start(int port) throws IOException {
        return start(port, defaultDataFile());
    }

    public static SalonServer start(int port, File dataFile) throws IOException {
        try {
            return new SalonServer(port, dataFile);
        } catch (JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    /** What is stored for a device: its member (see newMember and the calls that write), or null. */
    public synchronized JSONObject device(String deviceId) throws JSONException {
        JSONObject m = devices.get(deviceId);
        return m == null ? null : new JSONObject(m.toString());
    }

    /** A point card as it is now (cardNb, companyCd, emailAd, password, notify, history, logins), or null. */
    public synchronized JSONObject pointCard(long cardNb) throws JSONException {
        JSONObject c = points.card(cardNb);
        return c == null ? null : new JSONObject(c.toString());
    }

    public static void main(String[] args) throws IOException {
        SalonServer s = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : defaultDataFile());
        System.out.println("SalonServer on port " + s.port() + ": " + SERVICES + "<group>/<action>, point cards under " + POINT_PATH);
    }

    /** stubs/server/salon-data.json in the working directory or above the compiled classes. */
    private static File defaultDataFile() {
        File f = new File(DATA_FILE);
        try {
            File dir = new File(SalonServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; !f.isFile() && dir != null; dir = dir.getParentFile()) {
                f = new File(dir, DATA_FILE);
            }
        } catch (Exception e) {
            return new File(DATA_FILE);
        }
        return f.isFile() ? f : new File(DATA_FILE);
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "application/json; charset=UTF-8";
        String out;
        int status = 200;
        try {
            synchronized (this) {
                String host = ex.getRequestHeaders().getFirst("Host");
                base = "http://" + (host != null ? host : "localhost:" + port());
                Api api = path.startsWith(SERVICES) ? apis.get(path.substring(SERVICES.length())) : null;
                if (path.startsWith(POINT_PATH + "/")) {
                    type = "application/soap+xml; charset=UTF-8";
                    out = points.answer(path.substring(POINT_PATH.length() + 1), body);
                } else if (api == null) {
                    status = 404;
                    out = err("404", "unknown call " + path).toString();
                } else {
                    Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                    p.putAll(form(body));
                    out = answer(path.substring(SERVICES.length()), api, p).toString();
                }
            }
        } catch (Exception e) {
            status = 500;
            type = "text/plain; charset=UTF-8";
            out = e.toString();
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    private JSONObject answer(String call, Api api, Map<String, String> p) throws Exception {
        if (p.containsKey("app_id") && !app.getString("app_id").equals(p.get("app_id"))) {
            return err("400", "unknown app_id");
        }
        JSONObject m = null;
        if (!deviceless.contains(call)) {
            String id = p.get("device_id");
            if (empty(id)) {
                return err("400", "device_id is required");
            }
            m = devices.get(id);
            if (m == null) {
                devices.put(id, m = newMember());
            }
        }
        return api.call(p, m);
    }

    // ---- answers and small JSON helpers ----

    static JSONObject ok(Object data) throws JSONException {
        return obj("error_code", "200", "message", "OK", "data", data);
    }

    /** An error answer; data.message repeats the text (SettingChangeMobileFragment shows it). */
    static JSONObject err(String code, String message) throws JSONException {
        return obj("error_code", code, "message", message, "data", obj("message", message));
    }

    static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** A copy of o without the given keys. */
    static JSONObject copy(JSONObject o, String... drop) throws JSONException {
        JSONObject c = new JSONObject(o.toString());
        for (String key : drop) {
            c.remove(key);
        }
        return c;
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    /** The entities of the data under a path of keys, e.g. list("hair", "styles"). */
    private List<JSONObject> list(String... path) throws JSONException {
        JSONObject o = data;
        for (int i = 0; i < path.length - 1; i++) {
            o = o.getJSONObject(path[i]);
        }
        return list(o.getJSONArray(path[path.length - 1]));
    }

    static JSONArray map(List<JSONObject> l, Fn f) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) {
            Object v = f.apply(o);
            if (v != null) {
                a.put(v);
            }
        }
        return a;
    }

    /** The entity whose "id" reads as the given text, or null. */
    private static JSONObject byId(List<JSONObject> l, Object id) {
        for (JSONObject o : l) {
            if (String.valueOf(o.opt("id")).equals(String.valueOf(id))) {
                return o;
            }
        }
        return null;
    }

    private static boolean has(JSONArray a, int value) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if (a.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static long millis(String time) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
    }

    // ---- member state; a set of marks is an object {id: true}, a counter {id: n} ----

    private JSONObject newMember() throws JSONException {
        JSONObject values = new JSONObject();
        for (JSONObject f : list("member_form", "fields")) {
            values.put(f.getString("field"), isNumeric(f.getString("field")) ? (Object) 0 : "");
        }
        JSONObject notifier = new JSONObject();
        for (String n : NOTIFIERS) {
            notifier.put(n, 1);
        }
        return obj("member_no", String.valueOf(nextMemberNo++), "registered", false, "values", values,
                "notifier", notifier, "device_token", "", "stamps", new JSONArray());
    }

    private static boolean isNumeric(String field) {
        return field.equals("gender") || field.equals("generation") || field.equals("shop");
    }

    /** The values as getMemberInfo answers them: a text not filled in is JSON null. */
    private static JSONObject unfilled(JSONObject values) throws JSONException {
        JSONObject answer = copy(values);
        for (Iterator<String> names = values.keys(); names.hasNext(); ) {
            String name = names.next();
            if ("".equals(values.get(name))) {
                answer.put(name, JSONObject.NULL);
            }
        }
        return answer;
    }

    private static JSONObject set(JSONObject m, String name) throws JSONException {
        if (!m.has(name)) {
            m.put(name, new JSONObject());
        }
        return m.getJSONObject(name);
    }

    private static int flag(JSONObject m, String set, JSONObject entity) throws JSONException {
        return set(m, set).has(String.valueOf(entity.get("id"))) ? 1 : 0;
    }

    /** How many members have marked the entity. */
    private int marks(String set, JSONObject entity) throws JSONException {
        int n = 0;
        for (JSONObject m : devices.values()) {
            n += flag(m, set, entity);
        }
        return n;
    }

    private static int count(JSONObject m, String counter, JSONObject entity) throws JSONException {
        return set(m, counter).optInt(String.valueOf(entity.get("id")));
    }

    private static void add(JSONObject m, String counter, JSONObject entity) throws JSONException {
        set(m, counter).put(String.valueOf(entity.get("id")), count(m, counter, entity) + 1);
    }

    /** The member's transfer code; a new one when there is none, or it was used or has expired. */
    private JSONObject transfer(JSONObject m) throws JSONException {
        JSONObject t = m.optJSONObject("transfer");
        if (t == null || t.getBoolean("used") || expired(t)) {
            t = obj("code", String.format("%06d", random.nextInt(1000000)), "issued", System.currentTimeMillis(), "used", false);
            m.put("transfer", t);
        }
        return t;
    }

    private boolean expired(JSONObject t) throws JSONException {
        return System.currentTimeMillis() > t.getLong("issued") + app.getInt("transfer_code_days") * DAY;
    }

    private int memberShop(JSONObject m) throws JSONException {
        return m.getJSONObject("values").optInt("shop");
    }

    // ---- the calls ----

    private void dev(String call, Api api) {
        apis.put(call, api);
    }

    private void any(String call, Api api) {
        apis.put(call, api);
        deviceless.add(call);
    }

    private void routes() {
        // device and member
        any("device/question_display_check", (p, m) -> {
            JSONObject member = devices.get(p.get("device_id"));
            boolean ask = app.getInt("question_display") == 1 && (member == null || !member.getBoolean("registered"));
            return ok(new JSONObject()).put("device_exists_flg", member == null ? 0 : 1).put("question_display_flg", ask ? 1 : 0);
        });
        dev("device/setDevice", (p, m) -> ok(obj("member_no", m.getString("member_no"))));
        dev("device/setDeviceToken", (p, m) -> {
            if (empty(p.get("device_token"))) {
                return err("400", "device_token is required");
            }
            m.put("device_token", p.get("device_token"));
            return ok(new JSONObject());
        });
        dev("device/getNotifierMode", (p, m) -> ok(m.getJSONObject("notifier")));
        dev("device/setNotifierMode", (p, m) -> {
            for (String n : NOTIFIERS) {
                if (p.containsKey(n) && !p.get(n).equals("1") && !p.get(n).equals("2")) {
                    return err("400", n + " must be 1 (on) or 2 (off)");
                }
            }
            for (String n : NOTIFIERS) {
                if (p.containsKey(n)) {
                    m.getJSONObject("notifier").put(n, num(p.get(n)));
                }
            }
            return ok(m.getJSONObject("notifier"));
        });
        dev("device/getDeviceTranferCode", (p, m) ->
                ok(new JSONArray().put(obj("transfer_code", transfer(m).getString("code"), "member_no", m.getString("member_no")))));
        dev("device/sendMailTransferCode", (p, m) -> {
            if (empty(p.get("e_mail")) || !p.get("e_mail").trim().matches(MAIL)) {
                return err("400", "メールアドレスが正しくありません");
            }
            transfer(m);
            m.put("mailed_to", p.get("e_mail").trim());
            return ok(obj("message", "送信しました"));
        });
        any("device/setTransferDeviceNew", this::setTransferDeviceNew);
        dev("member/getMemberInfo", (p, m) -> {
            if (!"0".equals(p.get("call")) && !"1".equals(p.get("call"))) {
                return err("400", "call must be 0 or 1");
            }
            JSONObject f = data.getJSONObject("member_form");
            return ok(obj("title", f.get("title"), "content", f.get("content"), "is_later_registration", f.get("is_later_registration"),
                    "fields", f.get("fields"), "privacy", f.get("privacy"), "values", unfilled(m.getJSONObject("values")),
                    "shop_list", map(list("shops"), s -> obj("id", s.getInt("id"), "shop_name", s.getString("shop_name")))));
        });
        dev("member/setMemberInfo", this::setMemberInfo);
        any("member/deleteMember", (p, m) -> devices.remove(String.valueOf(p.get("device_id"))) == null
                ? err("204", "会員が見つかりません") : ok(new JSONObject()));

        // home and news
        dev("app/getTopInfo", (p, m) -> ok(obj("app_info", app.get("app_info"), "recommend_item", items(m, true, 0),
                "recommend_menu", map(list("recommend_menus"), r -> liked(r, m, "liked_menus")),
                "news", news(m, 0, app.getInt("top_news")), "online_shop", app.get("online_shop"))));
        any("image/getListImageNew", (p, m) -> ok(app.getJSONArray("top_images")));
        dev("default/notification", (p, m) -> {
            int fresh = map(list(coupons(m)), c -> count(m, "used_coupons", c) == 0 ? c : null).length();
            int unread = list("news").size() - set(m, "read").length();
            return ok(obj("total", unread + fresh, "coupon_count", fresh));
        });
        dev("message/getListMessage", (p, m) -> {
            int limit = num(p.getOrDefault("limit", "10"));
            int page = num(p.getOrDefault("page", "1"));
            return limit < 1 || page < 1 ? err("400", "limit and page must be 1 or more") : ok(news(m, (page - 1) * limit, limit));
        });
        dev("message/getDetail", (p, m) -> found(byId(list("news"), p.get("id")), n -> liked(n, m, "liked_news")));
        dev("message/read", (p, m) -> mark(m, byId(list("news"), p.get("message_id")), "read", true));
        dev("message/setLiked", (p, m) -> like(m, byId(list("news"), p.get("message_id")), "liked_news"));

        // coupons and the stamp card
        dev("coupon/getListCoupon", (p, m) -> {
            JSONArray a = coupons(m);
            if (a.length() > 0) {
                a.getJSONObject(0).put("stamp_devices", data.get("stamp_devices"));
            }
            return ok(a);
        });
        dev("coupon/setUseCoupon", (p, m) -> {
            JSONObject coupon = byId(list("coupons"), p.get("coupon_id"));
            JSONObject usable = byId(list(coupons(m)), p.get("coupon_id"));
            if (coupon == null || usable == null) {
                return coupon == null ? err("204", "クーポンが見つかりません") : err("202", "このクーポンは使用できません");
            }
            if (!String.valueOf(coupon.get("coupon_type")).equals(p.get("coupon_type"))) {
                return err("400", "coupon_type does not match");
            }
            if (!coupon.getString("code").equals(p.get("coupon_code")) && !"beacon_stamp".equals(p.get("coupon_code"))) {
                return err("201", "認証コードが正しくありません");
            }
            add(m, "used_coupons", coupon);
            return ok(new JSONObject());
        });
        any("coupon/getListShareCoupon", (p, m) -> ok(map(list("coupons"),
                c -> c.getString("share_content").isEmpty() && c.getString("share_content_line").isEmpty() ? null : copy(c, "code"))));
        dev("coupon/getDetailCouponStamp", (p, m) -> {
            JSONObject card = data.getJSONObject("stamp_card");
            JSONArray stamps = stamps(m);
            JSONArray slots = new JSONArray();
            for (int i = 0; i < card.getInt("stamp_num"); i++) {
                slots.put(obj("date_set", i < stamps.length() ? stamps.getString(i) : ""));
            }
            String limit = stamps.length() == 0 ? ""
                    : time(millis(stamps.getString(stamps.length() - 1)) + card.getInt("valid_days") * DAY);
            return ok(obj("id", card.getInt("id"), "stamp_num", card.getInt("stamp_num"),
                    "stamp_condition", card.getString("stamp_condition"),
                    "limit_date", card.getInt("is_due_date") == 0 ? JSONObject.NULL : limit, "is_due_date", card.getInt("is_due_date"),
                    "status", card.getString("status"),
                    "stamp_date_set", slots, "stamp_devices", data.get("stamp_devices")));
        });
        dev("coupon/setStamp", this::setStamp);

        // shops, menus, reservations, staff
        dev("menu/getListMenu", (p, m) -> {
            int limit = num(p.getOrDefault("limit", "0"));
            return ok(obj("member_shop", memberShop(m), "menu", map(list("shops"), s -> obj("shop_id", s.getInt("id"),
                    "shop_name", s.getString("shop_name"), "menu_data", map(list(s.getJSONArray("menu")), c -> {
                        List<JSONObject> menus = list(c.getJSONArray("menu"));
                        return copy(c).put("menu", map(limit > 0 && menus.size() > limit ? menus.subList(0, limit) : menus, i -> i));
                    })))));
        });
        any("shop/getDetailShop", (p, m) -> found(byId(list("shops"), p.get("shop_id")), s -> copy(s, "menu")));
        any("shop/getReserveList", (p, m) -> ok(map(list("shops"), s -> obj("shop_name", s.getString("shop_name"),
                "url", s.getString("reserve_url"), "reserve_list_disp", app.getString("reserve_list_disp"),
                "reserve_non_text", app.getString("reserve_non_text")))));
        dev("staff/getList", (p, m) -> ok(obj("member_shop", memberShop(m), "staff", map(list("shops"), s -> obj("shop_id", s.getInt("id"),
                "shop_name", s.getString("shop_name"),
                "staffs", map(list("staff"), st -> st.getInt("shop") == s.getInt("id") ? staff(st) : null))))));
        any("staff/getDetail", (p, m) -> found(byId(list("staff"), p.get("staff_id")), this::staff));

        // hair catalogue
        dev("hair/getListNew", (p, m) -> ok(obj("Mens", hairCategories("Mens", m), "Ladies", hairCategories("Ladies", m),
                "favorite", hairCategory("お気に入り",
                        map(list("hair", "styles"), h -> flag(m, "fav_hair", h) == 1 ? hair(h, m) : null)))));
        dev("hair/getTagList", (p, m) -> found(byId(list("hair", "tags"), p.get("tag_id")), tag -> hairCategory(tag.getString("title"),
                map(list("hair", "styles"), h -> has(h.getJSONArray("tags"), tag.getInt("id")) ? hair(h, m) : null))));
        dev("hair/getDetail", (p, m) -> found(byId(list("hair", "styles"), p.get("hair_id")), h -> hair(h, m)));
        dev("hair/setFavorite", (p, m) -> mark(m, byId(list("hair", "styles"), p.get("hair_id")), "fav_hair", true));
        dev("hair/delFavorite", (p, m) -> mark(m, byId(list("hair", "styles"), p.get("hair_id")), "fav_hair", false));

        // movies and recommended menus
        dev("video/getListVideo", (p, m) -> ok(map(list("movies"), v -> obj("id", v.getInt("id"), "title", v.getString("title"),
                "detail", v.getString("detail"), "published", v.getString("published"), "thumbnail", obj("url", v.getString("thumbnail")),
                "video_id", v.getString("video_id"), "isLiked", v.getInt("isLiked"), "like", flag(m, "liked_movies", v),
                "like_count", v.getInt("like_count") + marks("liked_movies", v), "isSns", v.getInt("isSns"),
                "time", v.getString("time"), "url_video", obj("url", v.getString("url"))))));
        dev("video/setLiked", (p, m) -> like(m, byId(list("movies"), p.get("video_id")), "liked_movies"));
        dev("recommendMenu/getList", (p, m) -> ok(map(list("recommend_menus"), r -> liked(r, m, "liked_menus"))));
        dev("recommendMenu/getDetail", (p, m) -> found(byId(list("recommend_menus"), p.get("menu_id")), r -> liked(r, m, "liked_menus")));
        dev("recommendMenu/setLiked", (p, m) -> like(m, byId(list("recommend_menus"), p.get("menu_id")), "liked_menus"));

        // online shop and points
        dev("recommendItem/getList", (p, m) -> ok(obj("item", items(m, true, 0))));
        dev("onlineShop/getList", (p, m) -> ok(obj(
                "category", map(list("online_shop", "categories"), c -> copy(c).put("item", items(m, false, c.getInt("id")))),
                "favorite", map(list("online_shop", "items"), i -> flag(m, "fav_items", i) == 1 ? liked(i, m, "fav_items") : null))));
        dev("onlineShop/getDetail", (p, m) -> found(byId(list("online_shop", "items"), p.get("item_id")), i -> liked(i, m, "fav_items")));
        dev("onlineShop/setFavorite", (p, m) -> mark(m, byId(list("online_shop", "items"), p.get("onlineshop_items_id")), "fav_items", true));
        dev("onlineShop/delFavorite", (p, m) ->
                mark(m, byId(list("online_shop", "items"), p.get("onlineshop_items_id")), "fav_items", false));
        any("point/getCompanyCodeEc", (p, m) -> {
            JSONObject pt = app.getJSONObject("point");
            return ok(obj("company_code_ec", pt.getLong("company_code_ec"), "point_system_url", base + POINT_PATH,
                    "password_forget_url", pt.getString("password_forget_url")));
        });
        any("point/getDetail", (p, m) -> {
            JSONObject pt = app.getJSONObject("point");
            JSONObject shop = app.getJSONObject("online_shop");
            return ok(obj("online_shop_type", shop.getInt("online_shop_type"), "online_shop_url", shop.getString("online_shop_url"),
                    "price_sentence_display", pt.getInt("price_sentence_display"),
                    "expiration_date_display", pt.getInt("expiration_date_display")));
        });
    }

    /** Moves the member of member_no to this device: 301 missing or wrong number/code, 302 code used or expired. */
    private JSONObject setTransferDeviceNew(Map<String, String> p, JSONObject unused) throws JSONException {
        String device = p.get("device_id");
        String memberNo = String.valueOf(p.get("member_no")).trim();
        if (empty(device) || empty(p.get("member_no")) || empty(p.get("transfer_code"))) {
            return err("301", "アプリユーザーIDと引継ぎ用パスコードを入力してください");
        }
        String from = null;
        for (Map.Entry<String, JSONObject> e : devices.entrySet()) {
            from = e.getValue().getString("member_no").equals(memberNo) ? e.getKey() : from;
        }
        JSONObject t = from == null ? null : devices.get(from).optJSONObject("transfer");
        if (t == null || !t.getString("code").equals(p.get("transfer_code").trim())) {
            return err("301", "アプリユーザーIDまたは引継ぎ用パスコードが正しくありません");
        }
        if (t.getBoolean("used") || expired(t)) {
            return err("302", "引継ぎ用パスコードの有効期限が切れているか、すでに使用されています");
        }
        t.put("used", true);
        devices.put(device, devices.remove(from));
        return ok(obj("member_no", memberNo));
    }

    /** Stores the listed fields after checking them: 400 for a value out of range or a required field left empty. */
    private JSONObject setMemberInfo(Map<String, String> p, JSONObject m) throws JSONException {
        JSONObject form = data.getJSONObject("member_form");
        JSONObject values = copy(m.getJSONObject("values"));
        for (JSONObject f : list(form.getJSONArray("fields"))) {
            String name = f.getString("field");
            if (p.containsKey(name)) {
                String v = p.get(name).trim();
                int n = num(v);
                int max = name.equals("gender") ? form.getInt("genders")
                        : name.equals("generation") ? form.getInt("generations") : Integer.MAX_VALUE;
                String pattern = name.equals("mail") ? MAIL : name.equals("birthday") ? "\\d{4}-\\d{1,2}-\\d{1,2}" : "(?s).*";
                if (isNumeric(name) ? n < 0 || n > max || name.equals("shop") && n > 0 && byId(list("shops"), n) == null
                        : !v.isEmpty() && !v.matches(pattern)) {
                    return err("400", name + " が正しくありません");
                }
                values.put(name, isNumeric(name) ? (Object) n : v);
            }
            String now = values.get(name).toString();
            if (f.getInt("essential") == 1 && (now.isEmpty() || now.equals("0"))) {
                return err("400", name + " は必須です");
            }
        }
        m.put("values", values).put("registered", true);
        return ok(new JSONObject());
    }

    /** The stamps on the card; they lapse valid_days after the last one. */
    private JSONArray stamps(JSONObject m) throws Exception {
        JSONArray stamps = m.getJSONArray("stamps");
        long validDays = data.getJSONObject("stamp_card").getInt("valid_days");
        if (stamps.length() > 0 && System.currentTimeMillis() > millis(stamps.getString(stamps.length() - 1)) + validDays * DAY) {
            m.put("stamps", stamps = new JSONArray());
        }
        return stamps;
    }

    /** 201 wrong code, 202 wrong amount, 204 unknown card, 205 stamped today already; a full card gives its coupon. */
    private JSONObject setStamp(Map<String, String> p, JSONObject m) throws Exception {
        JSONObject card = data.getJSONObject("stamp_card");
        if (!String.valueOf(card.getInt("id")).equals(p.get("coupon_id"))) {
            return err("204", "スタンプカードが見つかりません");
        }
        JSONArray stamps = stamps(m);
        int amount = num(String.valueOf(p.get("amount")));
        if (amount < 1 || amount > card.getInt("stamp_num") - stamps.length()) {
            return err("202", "スタンプの数が正しくありません");
        }
        String code = String.valueOf(p.get("coupon_code"));
        if (!code.equals(card.getString("code")) && !(code.equals("beacon_stamp") && shopBeacon(p))) {
            return err("201", "認証コードが正しくありません");
        }
        String now = time(System.currentTimeMillis());
        if (card.getBoolean("once_a_day") && m.optString("last_stamp").startsWith(now.substring(0, 10))) {
            return err("205", "本日はスタンプを押すことができません");
        }
        m.put("last_stamp", now);
        for (int i = 0; i < amount; i++) {
            stamps.put(now);
        }
        int coupons = stamps.length() >= card.getInt("stamp_num") ? 1 : 0;
        if (coupons > 0) {
            add(m, "earned_coupons", byId(list("coupons"), card.get("coupon_id")));
            m.put("stamps", new JSONArray());
        }
        return ok(obj("coupon_count", coupons, "stamp_count", m.getJSONArray("stamps").length()));
    }

    /** Whether uuid, major and minor name one of the shop's beacons (stamp_devices). */
    private boolean shopBeacon(Map<String, String> p) throws Exception {
        return map(list("stamp_devices"), b -> b.getString("uuid").equalsIgnoreCase(p.get("uuid"))
                && b.getString("major").equals(p.get("major")) && b.getString("minor").equals(p.get("minor")) ? b : null).length() > 0;
    }

    /**
     * The coupons the member can use now: not past due, not used up (limit_num becomes the uses left,
     * 0 = unlimited); stamp-card coupons (coupon_type 2) only as often as earned.
     */
    private JSONArray coupons(JSONObject m) throws Exception {
        String now = time(System.currentTimeMillis());
        return map(list("coupons"), c -> {
            int used = count(m, "used_coupons", c);
            int limit = c.getInt("coupon_type") == 2 ? count(m, "earned_coupons", c) : c.getInt("limit_num");
            boolean due = c.getInt("is_due_date") == 1 && c.getString("due_date").compareTo(now) < 0;
            boolean usable = (limit == 0 && c.getInt("coupon_type") != 2) || used < limit;
            return due || !usable ? null : copy(c, "code").put("limit_num", limit == 0 ? 0 : limit - used);
        });
    }

    private JSONArray news(JSONObject m, int from, int limit) throws Exception {
        List<JSONObject> all = list("news");
        all.sort((a, b) -> b.optString("updated_at").compareTo(a.optString("updated_at")));
        return map(all.subList(Math.min(from, all.size()), Math.min(from + limit, all.size())), n -> liked(n, m, "liked_news"));
    }

    /** A copy of the entity with like = 1 when the member has marked it in the set. */
    private static JSONObject liked(JSONObject o, JSONObject m, String set) throws JSONException {
        return copy(o, "category", "recommend").put("like", flag(m, set, o));
    }

    /** The answer f gives for the entity the request named, or 204 when there is no such entity. */
    private static JSONObject found(JSONObject o, Fn f) throws Exception {
        return o == null ? err("204", "見つかりません") : ok(f.apply(o));
    }

    /** Sets or clears a mark (read, favourite) on an entity. */
    private static JSONObject mark(JSONObject m, JSONObject o, String set, boolean on) throws Exception {
        return found(o, e -> {
            String id = String.valueOf(e.get("id"));
            if (on) {
                set(m, set).put(id, true);
            } else {
                set(m, set).remove(id);
            }
            return new JSONObject();
        });
    }

    /** Toggles a like: data.liked is "1" when it is on afterwards. */
    private static JSONObject like(JSONObject m, JSONObject o, String set) throws Exception {
        return found(o, e -> {
            mark(m, e, set, flag(m, set, e) == 0);
            return obj("liked", String.valueOf(flag(m, set, e)));
        });
    }

    private JSONObject staff(JSONObject st) throws Exception {
        return copy(st, "shop").put("styles", map(list("hair", "styles"),
                h -> h.getInt("staff") == st.getInt("id") ? obj("id", h.getInt("id"), "thumbnail", h.getString("image")) : null));
    }

    private JSONObject hair(JSONObject h, JSONObject m) throws Exception {
        JSONObject st = byId(list("staff"), h.get("staff"));
        return obj("id", h.getInt("id"), "image", h.getString("image"), "title", h.getString("title"), "e_title", h.getString("e_title"),
                "stylist", st.getString("name1") + " " + st.getString("name2"), "post", st.getString("post"),
                "stylist_image", st.getString("image"), "stylist_id", st.getInt("id"), "like", flag(m, "fav_hair", h),
                "like_count", h.getInt("like_count") + marks("fav_hair", h),
                "tag", map(list("hair", "tags"), t -> has(h.getJSONArray("tags"), t.getInt("id")) ? t : null));
    }

    /** The categories of one gender; each carries the gender's newest styles (up to 9) as new_style. */
    private JSONArray hairCategories(String gender, JSONObject m) throws Exception {
        List<JSONObject> categories = list("hair", "categories");
        List<JSONObject> newest = list("hair", "styles");
        newest.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        JSONArray newStyle = map(newest, h -> byId(categories, h.get("category")).getString("gender").equals(gender) ? hair(h, m) : null);
        while (newStyle.length() > 9) {
            newStyle.remove(9);
        }
        return map(categories, c -> c.getString("gender").equals(gender) ? obj("category", copy(c, "gender"), "new_style", newStyle,
                "hairs", map(list("hair", "styles"), h -> h.getInt("category") == c.getInt("id") ? hair(h, m) : null)) : null);
    }

    private static JSONObject hairCategory(String title, JSONArray hairs) throws JSONException {
        return obj("category", obj("title", title, "title_Furigana", "", "image", "", "header_image", ""),
                "new_style", new JSONArray(), "hairs", hairs);
    }

    /** Online-shop items: the recommended ones, or those of one category. */
    private JSONArray items(JSONObject m, boolean recommended, int category) throws Exception {
        return map(list("online_shop", "items"),
                i -> (recommended ? i.getBoolean("recommend") : i.getInt("category") == category) ? liked(i, m, "fav_items") : null);
    }
}
