package com.obrerex.vodapp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend client. Every request is an HTTP GET to the gateway line at TCP_HOST:TCP_PORT, which
 * GatewayManager sets; answers are JSON objects that use the models' own field names. A failed
 * request throws, with the server's "msg" where it gives one, so the screens can show it.
 */
public class Api {
    public static volatile String TCP_HOST = GatewayManager.DIRECT_IP;
    public static volatile int TCP_PORT = GatewayManager.TCP_PORT;
    // An automatic line is chosen again once it is older than this.
    static final long AUTO_MAX_AGE_MS = 30 * 60 * 1000L;

    /**
     * Restores the saved gateway line, and selects one off the UI thread when none has been saved
     * yet or the automatic one is due for a refresh.
     */
    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        GatewayManager.init(app);
        if (!app.getSharedPreferences("gateway_line", Context.MODE_PRIVATE).contains("host") || GatewayManager.shouldRefreshAuto(AUTO_MAX_AGE_MS)) {
            new Thread(() -> GatewayManager.selectSavedOrAuto(app)).start();
        }
    }

    /** Loads the app config and hands its block words and category ids to ContentFilter. */
    public static Vod.AppConfig config() throws Exception {
        JSONObject o = get("config");
        Vod.AppConfig cfg = new Vod.AppConfig();
        JSONArray cats = array(o, "cats");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            cfg.cats.add(new Vod.Category(c.optString("id"), c.optString("name"), c.optInt("order", 7)));
        }
        JSONArray ads = array(o, "infoTabAds");
        for (int i = 0; i < ads.length(); i++) cfg.infoTabAds.add(strings(new Vod.Ad(), ads.getJSONObject(i)));
        strings(array(o, "contentBlockWords"), cfg.contentBlockWords);
        strings(array(o, "contentCategoryIds"), cfg.contentCategoryIds);
        ContentFilter.configure(cfg.contentBlockWords, cfg.contentCategoryIds);
        return cfg;
    }

    public static ArrayList<Vod> home(int page) throws Exception {
        return vods(get("home", "page", String.valueOf(page)));
    }

    public static ArrayList<Vod> list(int page, String cid, String year, String area, String lang, int order) throws Exception {
        return vods(get("list", "page", String.valueOf(page), "cid", cid, "year", year, "area", area, "lang", lang, "order", String.valueOf(order)));
    }

    /** One title with its play lines; each line's episodes carry their url, ua, headers and danmu id. */
    public static Vod detail(String id) throws Exception {
        JSONObject o = get("detail", "id", id);
        Vod vod = strings(new Vod(), o);
        JSONArray groups = array(o, "playGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            Vod.PlayGroup group = strings(new Vod.PlayGroup(), g);
            JSONArray eps = array(g, "episodes");
            for (int j = 0; j < eps.length(); j++) {
                JSONObject e = eps.getJSONObject(j);
                Vod.Episode ep = strings(new Vod.Episode(), e);
                JSONObject h = e.optJSONObject("headers");
                if (h != null) putAll(h, ep.headers);
                group.episodes.add(ep);
            }
            vod.playGroups.add(group);
        }
        return vod;
    }

    /** Where the danmu of one danmu id are served, as a {"danmuku": [...]} document. */
    public static String danmuUrl(String danmuId) throws Exception {
        return base() + "danmu?id=" + URLEncoder.encode(danmuId, "UTF-8");
    }

    public static void adEvent(String key, String name, Vod.Ad ad, String position, String extra, String uuid, String userName) throws Exception {
        get("ad_event", "key", key, "event", name, "type", ad == null ? "" : ad.type, "img", ad == null ? "" : ad.img,
                "data", ad == null ? "" : ad.data, "position", position, "extra", extra, "uuid", uuid, "user_name", userName);
    }

    /** Reports a task event for the signed-in user; the answer holds code, reward_coin and userinfo. */
    public static JSONObject taskEvent(String signature, String event) throws Exception {
        return get("task_event", "signature", signature, "event", event);
    }

    static String base() {
        return "http://" + TCP_HOST + ":" + TCP_PORT + "/api/";
    }

    private static JSONObject get(String path, String... params) throws Exception {
        StringBuilder url = new StringBuilder(base()).append(path);
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            String body = out.toString("UTF-8");
            if (code != 200) {
                String msg = body.startsWith("{") ? new JSONObject(body).optString("msg") : "";
                throw new Exception(msg.length() > 0 ? msg : "HTTP " + code);
            }
            return new JSONObject(body);
        } finally {
            conn.disconnect();
        }
    }

    private static ArrayList<Vod> vods(JSONObject o) throws Exception {
        ArrayList<Vod> list = new ArrayList<>();
        JSONArray arr = array(o, "list");
        for (int i = 0; i < arr.length(); i++) list.add(strings(new Vod(), arr.getJSONObject(i)));
        return list;
    }

    /** Copies a JSON object of strings, such as an episode's request headers, into a map. */
    static void putAll(JSONObject from, HashMap<String, String> to) {
        for (Iterator<String> k = from.keys(); k.hasNext(); ) {
            String name = k.next();
            to.put(name, from.optString(name));
        }
    }

    private static JSONArray array(JSONObject o, String name) {
        JSONArray a = o.optJSONArray(name);
        return a == null ? new JSONArray() : a;
    }

    private static void strings(JSONArray from, ArrayList<String> to) {
        for (int i = 0; i < from.length(); i++) to.add(from.optString(i));
    }

    /** Copies each String field of the model that the JSON object holds under the same name. */
    private static <T> T strings(T model, JSONObject o) throws IllegalAccessException {
        for (Field f : model.getClass().getFields()) {
            if (f.getType() == String.class && o.has(f.getName()) && !o.isNull(f.getName())) f.set(model, o.optString(f.getName()));
        }
        return model;
    }
}
