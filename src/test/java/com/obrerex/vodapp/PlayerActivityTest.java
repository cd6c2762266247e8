/*
 * Plays an episode opened from DetailActivity and checks the request headers, the danmu overlay
 * and teardown. The test waits on the real player thread and steps the main looper clock by hand,
 * so comments appear in the order of playback positions. A paused Choreographer keeps their
 * animations tied to that simulated time.
 */
package com.obrerex.vodapp;

import static com.obrerex.vodapp.Backend.find;
import static com.obrerex.vodapp.Backend.printed;
import static com.obrerex.vodapp.Backend.texts;
import static com.obrerex.vodapp.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.Player;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @BeforeClass public static void up() throws Exception { Backend.start(); }
    @AfterClass public static void down() { Backend.stop(); }
    @Before public void direct() throws Exception { Backend.direct(); }

    /** Moves the clock in steps, each time letting the player's thread catch up before the next overlay tick. */
    static void advance(PlayerActivity a, long toMs) {
        // If the player stops moving, the wait after each step never succeeds, so the caller must
        // start this only after the player is playing.
        while (a.player.getCurrentPosition() < toMs) {
            long before = a.player.getCurrentPosition();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Waiting for the position to move past its old value keeps each looper step from
            // running ahead of the player.
            until(() -> a.player.getCurrentPosition() > before);
        }
    }

    /**
     * Counts the comments DanmuView has loaded by reading its private "items" list through
     * reflection. If that field is missing or renamed, the test fails with an AssertionError.
     */
    static int loaded(DanmuView d) {
        try {
            java.lang.reflect.Field items = DanmuView.class.getDeclaredField("items");
            items.setAccessible(true);
            return ((List<?>) items.get(d)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playsTheEpisodeWithItsHeadersUnderItsDanmu() {
        DetailActivity detail = DetailActivityTest.open("m01");
        find(detail.episodes, "第1集").performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity a = c.get();
        assertEquals("星河彼岸 · 线路一 · 第1集", a.info.getText().toString());

        until(() -> a.player.getPlaybackState() == Player.STATE_READY);
        // The Backend log entry for the media request shows that the line's User-Agent and its
        // headers reached the player.
        assertTrue(printed("file /files/media.mp3 User-Agent=VodPlayer/1.0 (line1) headers=").get(0)
                .endsWith("\"Referer\": \"http://vod.example/play\", \"X-Token\": \"line-one\"}"));
        // All four comments must be loaded before time advances; otherwise early ones could be
        // missed.
        until(() -> a.player.isPlaying() && loaded(a.danmu) == 4);
        // Frames, and so the comments' animations, now follow the clock instead of running to their end at once.
        ShadowChoreographer.setPaused(true);
        advance(a, 2200);
        List<String> shown = texts(a.danmu);
        // At 2200 ms the opening comment is shown exactly once, not repeated on every overlay
        // tick.
        assertEquals(1, shown.stream().filter("开场了"::equals).count());
        assertTrue(shown.containsAll(List.of("顶部弹幕", "底部弹幕")));
        advance(a, 4200);
        assertTrue(texts(a.danmu).contains("白色弹幕"));

        // Seeking back before the opening comment's time and playing again shows it once more.
        a.player.seekTo(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        until(() -> a.player.getPlaybackState() == Player.STATE_READY);
        advance(a, 1600);
        assertTrue(texts(a.danmu).contains("开场了"));

        a.danmuBtn.performClick();
        // Turning danmu off hides the view and removes every comment from it.
        assertEquals(View.GONE + " 0", a.danmu.getVisibility() + " " + a.danmu.getChildCount());
        a.danmuBtn.performClick();
        assertTrue(a.danmu.isEnabledDanmu());

        // After teardown the player is idle; two more simulated seconds then show that no comment
        // is left behind.
        c.pause().stop().destroy();
        assertEquals(Player.STATE_IDLE, a.player.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, a.danmu.getChildCount());
    }
}
