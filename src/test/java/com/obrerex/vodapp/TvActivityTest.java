/*
 * Drives TvActivity from its launcher intent against Backend. The tests cover the home tabs,
 * filtered pages, paging and tab changes made while a load is still running, a config failure, and
 * the episode dialog that starts PlayerActivity. Each test waits on the activity's shared fields
 * (data, page, cid, loading) until background loads finish.
 */
package com.obrerex.vodapp;

import static com.obrerex.vodapp.Backend.find;
import static com.obrerex.vodapp.Backend.texts;
import static com.obrerex.vodapp.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import java.net.ServerSocket;
import java.util.Arrays;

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
public class TvActivityTest {
    @BeforeClass public static void up() throws Exception { Backend.start(); }
    @AfterClass public static void down() { Backend.stop(); }
    @Before public void direct() throws Exception { Backend.direct(); }

    /**
     * Starts the activity with the intent the package manager gives for launching this app, as a
     * home screen would.
     */
    static TvActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obrerex.vodapp");
        return Robolectric.buildActivity(TvActivity.class, launcher).setup().get();
    }

    @Test
    public void homeShowsAllowedTabsFilteredPagesAndCategoryLists() {
        TvActivity a = launch();
        until(() -> texts(a.content).contains("加载更多"));
        assertEquals(Arrays.asList("推荐", "电影", "电视剧"), texts(a.tabs));
        assertEquals(Arrays.asList("星河彼岸", "长安夜话", "海边的信", "荒原追踪", "雪山来客", "风筝少年", "城南旧事录"), names(a));
        assertEquals("已过滤少儿不宜内容", a.statusView.getText().toString());

        find(a.content, "加载更多").performClick();
        find(a.content, "加载更多").performClick(); // pressed again while that page loads
        // Of the two presses, only one page is loaded, giving 13 items on page 2.
        until(() -> a.data.size() == 13);
        assertEquals(2, a.page);
        assertEquals("深海纪行", names(a).get(12));
        assertEquals(2, texts(a.content).stream().filter("加载更多"::equals).count());

        find(a.tabs, "电视剧").performClick();
        find(a.tabs, "电影").performClick(); // chosen while the other tab's list loads
        // The tab chosen last wins: the list and cid match the film tab, not the earlier one.
        until(() -> !a.loading);
        assertEquals("2", a.cid);
        assertEquals(Arrays.asList("城南旧事录", "山海守望", "东京食堂", "逐光之城", "江湖夜雨", "小镇医生"), names(a));

        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void configFailureShowsItsMessage() throws Exception {
        // Closing the socket leaves a port with no listener, so the config request fails.
        try (ServerSocket closed = new ServerSocket(0)) { GatewayManager.TCP_PORT = closed.getLocalPort(); }
        TvActivity a = launch();
        until(() -> texts(a.content).stream().anyMatch(t -> t.startsWith("配置加载失败：")));
        assertEquals("加载失败", a.statusView.getText().toString());
    }

    @Test
    public void cardOpensEpisodesOfAllLinesAndStartsThePlayer() throws Exception {
        TvActivity a = launch();
        until(() -> texts(a.content).contains("加载更多"));
        ((android.view.View) find(a.content, "星河彼岸").getParent()).performClick();
        until(() -> "请选择剧集".contentEquals(a.statusView.getText()));
        Dialog d = ShadowDialog.getLatestDialog();
        android.view.View box = d.findViewById(android.R.id.content);
        // The dialog lists the title, a summary line, then the two episodes of each of both lines.
        assertEquals(Arrays.asList("星河彼岸", "科幻  2024  全2集", "第1集", "第2集", "第1集", "第2集"), texts(box));

        android.view.ViewGroup grid = (android.view.ViewGroup) find(box, "第1集").getParent();
        // Child 2 of the grid is the first episode of the second line; its URL, extras and headers
        // come from that line.
        grid.getChildAt(2).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + Backend.port + "/files/media.mp3", i.getStringExtra("url"));
        assertEquals("m01 第1集 星河彼岸 线路二 1 0 VodPlayer/2.0 (line2)", Backend.playerExtras(i));
        assertEquals("http://vod.example/line2", new JSONObject(i.getStringExtra("headers")).getString("Referer"));

        // This episode has an empty play address, so a toast is shown and no activity starts.
        grid.getChildAt(3).performClick();
        assertEquals("播放地址为空", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // The list item passes the filter, but its detail's synopsis holds a configured block word.
        ((android.view.View) find(a.content, "荒原追踪").getParent()).performClick();
        until(() -> "该内容已过滤".equals(ShadowToast.getTextOfLatestToast()));
        // The filtered detail opens no new dialog, so the earlier one is still the latest.
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    /**
     * Lists the names of the items the activity holds, in order.
     */
    static java.util.List<String> names(TvActivity a) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Vod v : a.data) out.add(v.name);
        return out;
    }
}
