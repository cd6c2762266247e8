/*
 * Robolectric tests of DetailActivity against the backend stub: open starts the screen for an id
 * and waits until the title loads or the meta line shows a failure. They check the rendered title,
 * lines and episodes, the poster download, the info-tab ads with their impression and click
 * reports, the favourite dialog with its one-time newbie task reward, and how tapping an episode
 * saves history and starts PlayerActivity. Requests are checked through the lines the stub prints,
 * and saved state through the "vod" preferences.
 */
package com.obrerex.vodapp;

import static com.obrerex.vodapp.Backend.find;
import static com.obrerex.vodapp.Backend.printed;
import static com.obrerex.vodapp.Backend.texts;
import static com.obrerex.vodapp.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    SharedPreferences sp;

    @BeforeClass public static void up() throws Exception { Backend.start(); }
    @AfterClass public static void down() { Backend.stop(); }
    @Before public void direct() throws Exception {
        Backend.direct();
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("vod", Context.MODE_PRIVATE);
    }

    static DetailActivity open(String id) {
        DetailActivity a = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("id", id)).setup().get();
        // A failed load never sets vod, so the meta text's failure prefix is the other stop
        // condition.
        until(() -> a.vod != null || a.meta.getText().toString().startsWith("加载失败"));
        return a;
    }

    @Test
    public void showsTheTitleWithItsPosterLinesAndEpisodes() {
        DetailActivity a = open("m01");
        // The views under the name's parent show name, genre line, director and cast, in that
        // order.
        assertEquals(Arrays.asList("星河彼岸", "科幻  2024  大陆  全2集", "导演：陈默", "主演：林远, 苏晴"), texts((View) a.nameView.getParent()));
        assertEquals("一艘飞船穿越星河寻找新家园。", a.desc.getText().toString());
        assertEquals(Arrays.asList("▶ 线路一", "▶ 线路二"), texts(a.playTabs));
        assertEquals(Arrays.asList("选集 · 线路一", "第1集", "第2集"), texts(a.episodes));
        // The first poster download yields a 60-pixel-wide bitmap.
        until(() -> a.poster.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) a.poster.getDrawable()).getBitmap().getWidth() == 60);
        Ui.img(a.poster, "http://127.0.0.1:" + Backend.port + "/files/poster.png?late");
        Ui.img(a.poster, null); // an item without a picture takes the view while that download runs
        long t = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > t);
        // A second later the poster holds a 120-wide bitmap instead of the first 60-wide one.
        assertEquals(120, ((BitmapDrawable) a.poster.getDrawable()).getBitmap().getWidth());

        find(a.playTabs, "▶ 线路二").performClick();
        // Choosing the second line rebuilds the episode list under that line's header.
        assertEquals("选集 · 线路二", texts(a.episodes).get(0));
        // For an unknown id the server's "msg" follows the failure prefix, as Api throws it.
        assertEquals("加载失败：影片不存在：zz", open("zz").meta.getText().toString());
    }

    @Test
    public void adsReportImpressionsAndClicksAndOpenByType() {
        // A stored user name is what the ad reports carry.
        sp.edit().putString("user_name", "演示用户").commit();
        DetailActivity a = open("m01");
        assertEquals(3, a.infoAdBox.getChildCount());
        assertTrue(((ViewGroup) a.infoAdBox.getChildAt(1)).getChildAt(0) instanceof WebView);
        // Each of the three ads reports one impression.
        until(() -> printed("event=impress").size() == 3);
        String base = "http://127.0.0.1:" + Backend.port + "/files/poster.png";
        // The report carries the ad's type, img and data, "detail" as position and the shown
        // title's id as extra.
        assertEquals("ad_event key=info_tab event=impress type=1 img=" + base + " data=m02 position=detail extra=m01 uuid=" + sp.getString("uuid", "?") + " user_name=演示用户",
                printed("event=impress type=1").get(0));

        a.infoAdBox.getChildAt(0).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        // The first ad opens another DetailActivity for the id in its data.
        assertEquals(DetailActivity.class.getName() + " m02", detail.getComponent().getClassName() + " " + detail.getStringExtra("id"));
        a.infoAdBox.getChildAt(2).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        // The third ad opens its data url with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " " + base, view.getAction() + " " + view.getDataString());
        until(() -> printed("event=click").size() == 2);
        // Clicks report the same fields as impressions.
        assertTrue(printed("event=click type=2").get(0).startsWith("ad_event key=info_tab event=click type=2 img=" + base + " data=" + base + " position=detail extra=m01"));
    }

    @Test
    public void favouriteSavesThePlaylistAndPaysTheNewbieTaskOnce() throws Exception {
        DetailActivity a = open("m01");
        favourite(a);
        // Without a stored userinfo no task event is sent.
        assertEquals(0, printed("task_event").size());

        // A userinfo holding a signature and 10 coins makes the next favourite report the task.
        sp.edit().putString("userinfo", "{\"code\":1,\"userinfo\":{\"user_signature\":\"sig-demo-001\",\"coins\":10}}").commit();
        favourite(a);
        until(() -> "新手任务完成，+2 影币".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("演示用户", sp.getString("user_name", ""));
        // The reward is added to the stored coins, 10 + 2 = 12, and the user name is saved from
        // the answer.
        assertEquals(12, new JSONObject(sp.getString("userinfo", "")).getJSONObject("userinfo").getInt("coins"));
        assertEquals(1, new JSONArray(sp.getString("fav", "")).length());
        // Favouriting also stores the title at the front of the chosen playlist.
        assertEquals("m01", new JSONArray(sp.getString("playlist_watch", "")).getJSONObject(0).getString("id"));

        favourite(a);
        // A repeat favourite still reports, but the stub prints reward 0 and coins unchanged at
        // 12.
        until(() -> printed("task_event").size() == 2);
        // Idling lets any toast from that answer show; the plain favourite toast remains the
        // latest, so no second reward is announced.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("已加入：待追剧", ShadowToast.getTextOfLatestToast());
        assertTrue(printed("task_event").get(1).contains("event=favorite reward=0 coins=12"));
    }

    void favourite(DetailActivity a) {
        a.favBtn.performClick();
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "待追剧").getParent()).performClick();
        assertEquals("已加入：待追剧", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeSavesHistoryAndStartsThePlayer() throws Exception {
        // The preset history already holds m01 under an old name, next to another title.
        sp.edit().putString("history", "[{\"id\":\"m01\",\"name\":\"old\"},{\"id\":\"t02\",\"name\":\"山海守望\"}]").commit();
        DetailActivity a = open("m01");
        find(a.episodes, "第2集").performClick();
        JSONArray history = new JSONArray(sp.getString("history", ""));
        // Playing moves m01 to the front with its line and episode as sub, replacing the old entry
        // rather than adding one.
        assertEquals("[m01 线路一 · 第2集, t02]", "[" + history.getJSONObject(0).getString("id") + " " + history.getJSONObject(0).getString("sub") + ", " + history.getJSONObject(1).getString("id") + "]");
        assertEquals(2, history.length());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        // The player gets group 0, episode 1 and line one's user agent.
        assertEquals("m01 第2集 星河彼岸 线路一 0 1 VodPlayer/1.0 (line1)", Backend.playerExtras(i));
        // The episode's headers travel as a JSON string.
        assertEquals("line-one", new JSONObject(i.getStringExtra("headers")).getString("X-Token"));

        find(a.playTabs, "▶ 线路二").performClick();
        find(a.episodes, "第2集").performClick();
        // An episode of line two without a url shows a toast, starts nothing and leaves history
        // unchanged.
        assertEquals("播放地址为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(history.toString(), sp.getString("history", ""));
    }
}
