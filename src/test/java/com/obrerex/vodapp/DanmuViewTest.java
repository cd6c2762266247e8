/*
 * Tests DanmuView on its own: the Choreographer is paused and a proxy ExoPlayer answers only
 * getCurrentPosition, so the overlay advances only when at() sets a position and runs the main
 * looper 500 ms forward. Danmu load from the stub's danmu route through Api.danmuUrl, and the
 * remaining checks cover colour parsing, lane margins, disabling and release.
 */
package com.obrerex.vodapp;

import static com.obrerex.vodapp.Backend.texts;
import static com.obrerex.vodapp.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class DanmuViewTest {
    long position;
    DanmuView view;

    @BeforeClass public static void up() throws Exception { Backend.start(); }
    @AfterClass public static void down() { Backend.stop(); }
    @Before public void direct() throws Exception {
        Backend.direct();
        // With the Choreographer paused, the overlay moves only when the test advances the looper.
        ShadowChoreographer.setPaused(true);
        view = new DanmuView(RuntimeEnvironment.getApplication());
        // An 800 by 400 layout gives the lane arithmetic below a known height.
        view.layout(0, 0, 800, 400);
    }

    /** A player whose position the test sets; the overlay reads nothing else of it. */
    ExoPlayer player() {
        // Every other method returns null; one with a primitive result would fail when that null
        // is unboxed, so the test also shows the overlay reads nothing but the position.
        return (ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(), new Class<?>[] {ExoPlayer.class},
                (p, m, a) -> m.getName().equals("getCurrentPosition") ? position : null);
    }

    void at(long ms) {
        position = ms;
        // Advancing 500 ms lets the overlay's timed position checks run at the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    TextView shown(String text) { return Backend.find(view, text); }

    int dp(int v) { return Ui.dp(view.getContext(), v); }

    @Test
    public void loadedRowsShowOnceInTheirWindowAndAgainAfterASeekBack() throws Exception {
        view.bindPlayer(player());
        view.loadFromUrl(Api.danmuUrl("d-m01-1"));
        // The stub's danmu for this id hold four rows.
        until(() -> PlayerActivityTest.loaded(view) == 4);
        at(600);
        assertEquals(Arrays.asList("开场了"), texts(view));
        assertEquals(0xFFFF3366, shown("开场了").getCurrentTextColor());
        at(3300); // 1.5 and 2.0 are passed over by this forward jump
        assertEquals(Arrays.asList("开场了", "白色弹幕"), texts(view));
        assertEquals(Color.WHITE, shown("白色弹幕").getCurrentTextColor());
        // Going back to 1200 ms brings up the row whose time lies there, which the forward jump
        // skipped.
        at(1200);
        assertEquals(Arrays.asList("开场了", "顶部弹幕"), texts(view));
        assertEquals(Color.rgb(0, 200, 120), shown("顶部弹幕").getCurrentTextColor());

        view.clearDanmu();
        at(1000);
        // After clearDanmu nothing shows, even at a position that has rows.
        assertEquals(0, view.getChildCount());
        view.bindPlayer(player());
        // A local comment at second 1 shows when the position reaches 1000 ms.
        view.addLocalDanmu(1, "top", "#fff", "我也来");
        at(1000);
        assertEquals(Arrays.asList("我也来"), texts(view));

        view.loadFromUrl(Api.danmuUrl("d-m01-1"));
        view.release(); // the screen closes while the comments load
        long t = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > t);
        // A load that completes after release adds no rows.
        assertEquals(0, PlayerActivityTest.loaded(view));
    }

    @Test
    public void localCommentsTakeTheirColourAndLaneAndDisabledShowsNothing() {
        view.addLocalDanmu(1, "top", "rgb(10, 20)", "a");
        view.addLocalDanmu(1, "bottom", "#00ff00", "b");
        view.addLocalDanmu(1, "", "#fff", "c");
        view.addLocalDanmu(1, "right", "nonsense", "d");
        // A two-part "rgb(10, 20)" yields Color.rgb(10, 20, 255), and a top comment sits dp(10)
        // from the top.
        assertEquals(Color.rgb(10, 20, 255) + " " + dp(10), shown("a").getCurrentTextColor() + " " + margin("a"));
        // A bottom comment sits dp(40) plus dp(26) above the 400-pixel bottom edge.
        assertEquals(Color.GREEN + " " + (400 - dp(40) - dp(26)), shown("b").getCurrentTextColor() + " " + margin("b"));
        // An empty position scrolls: its margin is lane 2 wrapped by the lane count, e.g. at
        // density 1 there are (400-20)/28 = 13 lanes, so 10 + 2*28 = 66.
        assertEquals(Color.WHITE + " " + (dp(10) + 2 % ((400 - dp(20)) / dp(28)) * dp(28)), shown("c").getCurrentTextColor() + " " + margin("c"));
        // An unparseable colour falls back to white.
        assertEquals(Color.WHITE, shown("d").getCurrentTextColor());

        view.setEnabledDanmu(false);
        view.addLocalDanmu(1, "top", "#fff", "e");
        // Disabling hides the view and drops comments added while it is off.
        assertEquals(View.GONE + " 0", view.getVisibility() + " " + view.getChildCount());
        view.release();
        assertTrue(texts(view).isEmpty());
    }

    int margin(String text) { return ((FrameLayout.LayoutParams) shown(text).getLayoutParams()).topMargin; }
}
