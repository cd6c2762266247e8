/*
 * Shared view helpers: dp conversion, text views, rounded and gradient backgrounds, a random list
 * pick, WebView settings and an image loader. Images download on a fixed pool of four threads, are
 * kept in a memory LruCache keyed by the trimmed URL, and are posted back to the ImageView, whose
 * tag holds the URL it currently expects.
 */
package com.obrerex.vodapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Ui {
    public static final int BG = 0xFF0B1020;
    public static final int CARD = 0xFF151B2E;
    public static final int CARD2 = 0xFF1B2438;
    public static final int LINE = 0xFF263247;
    public static final int RED = 0xFFFF375F;
    public static final int RED_DARK = 0xFFB9143A;
    public static final int PURPLE = 0xFF7C3AED;
    public static final int GOLD = 0xFFFFC857;
    public static final int TEXT = 0xFFF8FAFC;
    public static final int SUB = 0xFF94A3B8;

    /**
     * Capacity and sizeOf are both in kilobytes: one eighth of the heap limit, e.g. 256 MB gives
     * 32768 KB, and a 500x750 ARGB_8888 bitmap of 1,500,000 bytes counts as 1464 KB.
     */
    private static final LruCache<String, Bitmap> IMG_CACHE = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            if (value == null) return 0;
            return value.getByteCount() / 1024;
        }
    };
    /**
     * At most four downloads run at once; further requests wait in the executor's queue.
     */
    private static final ExecutorService IMG_EXECUTOR = Executors.newFixedThreadPool(4);

    public static <T> T randomItem(ArrayList<T> items) {
        if (items == null || items.size() == 0) return null;
        // Returns null for a null or empty list, otherwise a uniformly chosen element.
        return items.get(new Random().nextInt(items.size()));
    }

    static int dp(Context c, int v) {
        // Adding 0.5 rounds to the nearest pixel, e.g. 3dp at density 1.5 is 4.5 plus 0.5, giving
        // 5.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    static TextView tv(Context c, String s, int sp, int color, int style) {
        TextView t = new TextView(c);
        t.setText(s == null ? "" : s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.DEFAULT, style);
        t.setIncludeFontPadding(true);
        // Adds 3dp of extra spacing on top of a 1.08 line height multiplier.
        t.setLineSpacing(dp(c, 3), 1.08f);
        return t;
    }

    static TextView centerTv(Context c, String s, int sp, int color, int style) {
        TextView t = tv(c, s, sp, color, style);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    static GradientDrawable bg(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    static GradientDrawable strokeBg(int color, int strokeW, int strokeColor, int radius) {
        GradientDrawable d = bg(color, radius);
        d.setStroke(strokeW, strokeColor);
        return d;
    }

    static GradientDrawable gradient(int c1, int c2, int radius) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        d.setCornerRadius(radius);
        return d;
    }

    static GradientDrawable verticalGradient(int c1, int c2, int radius) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{c1, c2});
        d.setCornerRadius(radius);
        return d;
    }

    static GradientDrawable glow() {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{RED, PURPLE});
        // The large radius rounds the ends fully at ordinary heights, giving a pill shape.
        d.setCornerRadius(999);
        return d;
    }

    static TextView chip(Context c, String label, boolean active) {
        TextView t = centerTv(c, label, 14, active ? Color.WHITE : SUB, Typeface.BOLD);
        t.setPadding(dp(c, 18), 0, dp(c, 18), 0);
        // An active chip gets the red-to-purple glow; otherwise it gets a dark fill with a 1-pixel
        // outline.
        t.setBackground(active ? glow() : strokeBg(0xFF111827, 1, LINE, dp(c, 999)));
        return t;
    }

    static GradientDrawable cardBg(Context c) {
        return strokeBg(CARD, 1, LINE, dp(c, 18));
    }

    static void shadow(View v, float e) {
        v.setElevation(e);
    }

    /** 普通内容图：默认显示 nopic，真实封面加载成功再替换。 */
    static void img(ImageView iv, String url) {
        loadImage(iv, url, true);
    }

    /** 广告专用加载：不显示本地默认图。 */
    static void adImg(ImageView iv, String url) {
        loadImage(iv, url, false);
    }

    private static void loadImage(final ImageView iv, final String url, final boolean showDefault) {
        if (iv == null) return;
        // Only the content path resets to the placeholder; ad images keep whatever was shown until
        // the new one arrives.
        if (showDefault) iv.setImageResource(R.drawable.nopic);
        // Cleared before the URL check, so a pending download for an earlier URL is not applied
        // after a missing one.
        iv.setTag(null);
        // URLs shorter than five characters after trimming count as missing.
        if (url == null || url.trim().length() < 5) return;
        final String u = url.trim();
        // The tag holds the latest URL requested for this view, none after a missing one. The
        // posted callback compares it with the tag, so a slower earlier download does not replace
        // a newer image.
        iv.setTag(u);
        Bitmap cache = IMG_CACHE.get(u);
        // A cache hit is applied at once on the calling thread, with no download.
        if (cache != null && !cache.isRecycled()) {
            iv.setImageBitmap(cache);
            return;
        }
        IMG_EXECUTOR.execute(() -> {
            InputStream is = null;
            try {
                URLConnection conn = new URL(u).openConnection();
                // The connection times out after 8 seconds and reads after 12 seconds.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile; YuanJiVod/1.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36");
                is = conn.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                // If the data cannot be decoded, nothing is cached and the view keeps its current
                // image.
                if (bmp == null) return;
                // Cached even if the view has since moved on, so a later request for the same URL
                // skips the download.
                IMG_CACHE.put(u, bmp);
                iv.post(() -> {
                    Object tag = iv.getTag();
                    // Skipped when the view now expects another URL or none.
                    if (tag != null && u.equals(tag.toString())) iv.setImageBitmap(bmp);
                });
            } catch (Exception ignore) {
            } finally {
                // The stream is closed on every path, including decode failures and early returns.
                try { if (is != null) is.close(); } catch (Exception ignore2) {}
            }
        });
    }

    static void toast(Context c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }

    /** 广告页 WebView 通用设置：开启脚本、存储、混合内容与 Cookie。 */
    static void setupAdWebView(WebView wv) {
        // A null view is ignored.
        if (wv == null) return;
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadsImagesAutomatically(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setUserAgentString("Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.6367.179 Mobile Safari/537.36");
        // Allows http resources on https pages in this view.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        try {
            // Each cookie call has its own try, so a failure in one does not skip the other.
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        } catch (Exception ignore) {}
        try {
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (Exception ignore) {}
    }
}
