/*
 * Overlays timed comments on an ExoPlayer. loadFromUrl fetches JSON on a background thread, parses
 * the "danmuku" rows into Items and swaps them in on the main thread. A tick every 500 ms reads
 * the player position and shows each unshown item timed within 0.3 s before to 0.7 s after it.
 * Each shown item becomes a TextView on a row picked by a rotating counter. It is removed when its
 * animation ends: "top" and "bottom" items stay centred for 4.5 s, and others scroll right to left
 * over 8 s.
 */
package com.obrerex.vodapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DanmuView extends FrameLayout {

    /**
     * The loader thread never touches this list; parsed results reach it through a handler post.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private boolean enabled = true;
    /**
     * Incremented for every shown item; taken modulo the row count, it rotates rows and is reset
     * only by clearDanmu.
     */
    private int track = 0;
    /**
     * -1 means no tick has run yet, so the first tick cannot be mistaken for a seek back.
     */
    private double lastSecond = -1;
    /**
     * A load counter bumped by every loadFromUrl and by release; a load whose id no longer matches
     * is discarded.
     */
    private int fetch = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                renderTick();
            } catch (Exception ignored) {
            }
            // The tick reposts itself even after an exception, so it keeps running until
            // removeCallbacks.
            handler.postDelayed(this, 500);
        }
    };

    public DanmuView(Context context) {
        super(context);
        setClipChildren(true);
        setClipToPadding(true);
        setClickable(false);
    }

    public void bindPlayer(ExoPlayer player) {
        this.player = player;
        // start removes any pending tick first, so repeated binds never stack several loops.
        start();
    }

    public void setEnabledDanmu(boolean enabledDanmu) {
        this.enabled = enabledDanmu;
        setVisibility(enabledDanmu ? VISIBLE : GONE);
        // While disabled, renderTick returns early and marks nothing, so after re-enabling only
        // items still inside the time window appear.
        if (!enabledDanmu) removeAllViews();
    }

    public boolean isEnabledDanmu() {
        return enabled;
    }

    public void clearDanmu() {
        handler.removeCallbacks(tick);
        items.clear();
        removeAllViews();
        // Resetting lastSecond keeps the next tick from treating the position as a seek back.
        lastSecond = -1;
        track = 0;
    }

    public void release() {
        handler.removeCallbacks(tick);
        // Bumping the counter makes any load still in flight drop its result.
        fetch++;
        player = null;
        removeAllViews();
        items.clear();
    }

    public void loadFromUrl(String url) {
        // Clearing first stops the tick and empties the list, so old comments stop while the new
        // file loads. The parsed list then replaces items on the main thread, unless release or a
        // later loadFromUrl came first.
        clearDanmu();
        final int id = ++fetch;
        // An empty url still clears and bumps the counter, so an older load is discarded and
        // nothing new loads.
        if (url == null || url.length() == 0) return;
        new Thread(() -> {
            try {
                // Network and parse failures are swallowed, and the view simply stays empty.
                String json = httpGet(url);
                ArrayList<Item> loaded = parse(json);
                handler.post(() -> {
                    if (id != fetch) return;
                    items.clear();
                    items.addAll(loaded);
                    start();
                });
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * time is in seconds, color is an ARGB int, and shown stops a comment from repeating until a
     * seek back unmarks it.
     */
    static class Item {
        double time;
        String type;
        int color;
        String text;
        boolean shown;
    }

    public void addLocalDanmu(double second, String type, String colorValue, String text) {
        Item item = new Item();
        item.time = second;
        // Only "top" and "bottom" are special-cased, so the default "right" scrolls.
        item.type = (type == null || type.length() == 0) ? "right" : type;
        item.color = parseColor(colorValue);
        item.text = text == null ? "" : text;
        // An enabled item is shown at once and marked, so the tick skips it; a disabled one stays
        // unmarked for a later tick to show.
        item.shown = enabled;
        items.add(item);
        if (enabled) showItem(item);
    }

    private void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void renderTick() {
        if (!enabled || player == null || items.size() == 0) return;
        double sec = player.getCurrentPosition() / 1000.0;
        // 播放位置明显回退（拖动进度）时重新显示弹幕
        if (lastSecond >= 0 && sec + 2 < lastSecond) {
            // Example: last tick at 100.0 s, now 97.5 s; 97.5 + 2 = 99.5 < 100, so every item is
            // unmarked and all views are dropped. Forward seeks never reset.
            for (Item item : items) item.shown = false;
            removeAllViews();
        }
        lastSecond = sec;
        for (Item item : items) {
            // At 10.0 s this shows items timed from 9.7 to 10.7 s; the 1 s window is wider than
            // the 0.5 s tick, so consecutive windows overlap.
            if (!item.shown && item.time >= sec - 0.3 && item.time <= sec + 0.7) {
                item.shown = true;
                showItem(item);
            }
        }
    }

    private void showItem(final Item item) {
        final TextView tv = new TextView(getContext());
        tv.setText(item.text == null ? "" : item.text);
        tv.setSingleLine(true);
        tv.setTextColor(item.color);
        tv.setTextSize(15);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setShadowLayer(3f, 1f, 1f, Color.BLACK);
        tv.setPadding(dp(8), 0, dp(8), 0);
        // Before layout the height is 0, and clamping to 1 keeps the row math from going negative.
        int h = Math.max(1, getHeight());
        int top;
        if ("top".equalsIgnoreCase(item.type)) {
            // Top items cycle through 4 rows at 10, 36, 62 and 88 dp.
            top = dp(10) + (track++ % 4) * dp(26);
        } else if ("bottom".equalsIgnoreCase(item.type)) {
            // Bottom items stack upward from 40 dp above the bottom edge, never above 10 dp.
            top = Math.max(dp(10), h - dp(40) - (track++ % 4) * dp(26));
        } else {
            // Scroll rows number (height − 20 dp) / 28 dp, at least 1; at density 1 and a height
            // of 300 px, that is 280 / 28 = 10 rows.
            top = dp(10) + (track++ % Math.max(1, (h - dp(20)) / dp(28))) * dp(28);
        }
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(28));
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.topMargin = top;
        addView(tv, lp);
        // Posted so the TextView has been laid out and getWidth returns its measured width.
        tv.post(() -> {
            int w = Math.max(1, getWidth());
            int tw = Math.max(dp(80), tv.getWidth());
            TranslateAnimation ani;
            if ("top".equalsIgnoreCase(item.type) || "bottom".equalsIgnoreCase(item.type)) {
                // Equal start and end x keep the item still, horizontally centred.
                float x = (w - tw) / 2f;
                ani = new TranslateAnimation(x, x, 0, 0);
                ani.setDuration(4500);
            } else {
                // The item starts just past the right edge and ends fully past the left edge.
                ani = new TranslateAnimation(w, -tw, 0, 0);
                ani.setDuration(8000);
            }
            ani.setInterpolator(new LinearInterpolator());
            // Views are removed in onAnimationEnd, so finished comments do not pile up.
            ani.setFillAfter(false);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    removeView(tv);
                }
                @Override public void onAnimationRepeat(Animation animation) {}
            });
            tv.startAnimation(ani);
        });
    }

    private ArrayList<Item> parse(String json) throws Exception {
        ArrayList<Item> out = new ArrayList<>();
        // A null string parses as an empty object and gives an empty list; malformed JSON throws
        // into the loader's catch.
        JSONObject obj = new JSONObject(json == null ? "{}" : json);
        JSONArray danmuku = obj.optJSONArray("danmuku");
        if (danmuku == null) return out;
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < danmuku.length(); i++) {
            JSONArray row = danmuku.optJSONArray(i);
            // A row is read as time at 0, type at 1, color at 2 and text at 4; index 3 is never
            // read.
            if (row == null || row.length() < 5) continue;
            Item item = new Item();
            item.time = toDouble(row.opt(0));
            item.type = String.valueOf(row.opt(1));
            item.color = parseColor(String.valueOf(row.opt(2)));
            item.text = String.valueOf(row.opt(4));
            // A JSON null becomes the string "null", which is skipped here.
            if (item.text == null || item.text.length() == 0 || "null".equalsIgnoreCase(item.text)) continue;
            // The time is rounded to one decimal, so 12.34 and 12.31 with the same text both give
            // "12.3_text", and the second is dropped.
            String key = String.format(Locale.US, "%.1f_%s", item.time, item.text);
            if (seen.contains(key)) continue;
            seen.add(key);
            out.add(item);
        }
        return out;
    }

    private static double toDouble(Object value) {
        // An unparseable time becomes 0, placing the comment at the very start.
        try { return Double.parseDouble(String.valueOf(value)); } catch (Exception ignored) { return 0; }
    }

    private static int parseColor(String value) {
        try {
            if (value == null || value.length() == 0 || "null".equalsIgnoreCase(value)) return Color.WHITE;
            value = value.trim();
            // Color.parseColor rejects the three-digit form, so "#fff" is mapped by hand.
            if ("#fff".equalsIgnoreCase(value)) return Color.WHITE;
            // Matches "rgb(...)" and "rgba(...)", reading only the first three numbers, so
            // "rgba(0,0,0,0.5)" becomes opaque black.
            if (value.toLowerCase(Locale.US).startsWith("rgb")) {
                int open = value.indexOf('(');
                int close = value.indexOf(')');
                if (open >= 0 && close > open) {
                    String[] parts = value.substring(open + 1, close).split(",");
                    int r = parts.length > 0 ? Integer.parseInt(parts[0].trim()) : 255;
                    int g = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 255;
                    int blue = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 255;
                    return Color.rgb(r, g, blue);
                }
            }
            return Color.parseColor(value);
        } catch (Exception ignored) {
            return Color.WHITE;
        }
    }

    private String httpGet(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 com.yuanji.org Android");
        // getInputStream throws on error status codes; readLine drops line breaks, and the lines
        // are joined with no separator.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; at density 2.75, 10 dp gives 27.5 + 0.5 = 28 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
