/*
 * Reports ad events in the background. report drops calls that lack a context, key or name, then
 * reads a per-install UUID and the stored user name from the "vod" preferences. It passes them to
 * Api.adEvent on a new thread and ignores any exception. reportBanner copies a banner's img, type
 * and data into a fresh Ad and reports it under the key "swiper".
 */
package com.obrerex.vodapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppAdTracker {
    public static void reportBanner(Context context, String eventName, Vod.Banner banner, String position) {
        if (banner == null) return;
        Vod.Ad ad = new Vod.Ad();
        ad.img = banner.img;
        ad.type = banner.type;
        ad.data = banner.data;
        report(context, "swiper", eventName, ad, position, "");
    }

    public static void report(Context context, String key, String name, Vod.Ad ad, String position, String extra) {
        if (context == null || key == null || key.length() == 0 || name == null || name.length() == 0) return;
        Context app = context.getApplicationContext();
        // A null position or extra is sent as an empty string.
        String safePosition = position == null ? "" : position;
        String safeExtra = extra == null ? "" : extra;
        String uuid = uuid(app);
        String userName = app.getSharedPreferences("vod", Context.MODE_PRIVATE).getString("user_name", "");
        // Each event gets its own thread; a failed send is dropped with no retry and no signal to
        // the caller.
        new Thread(() -> {
            try {
                Api.adEvent(key, name, ad, safePosition, safeExtra, uuid, userName);
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Generated once and stored with apply(); every later call returns the stored value.
     */
    private static String uuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("vod", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
