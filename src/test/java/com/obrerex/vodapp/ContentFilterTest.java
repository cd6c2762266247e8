/*
 * Unit tests of ContentFilter's built-in keywords and its configured block words and category ids.
 * ContentFilter keeps its configuration in static state, so each test resets it afterwards.
 */
package com.obrerex.vodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ContentFilterTest {
    /**
     * Resetting keeps configured words from leaking into other tests.
     */
    @After public void reset() { ContentFilter.configure(null, null); }

    static Vod vod(String name, String content) {
        Vod v = new Vod();
        v.name = name;
        v.content = content;
        return v;
    }

    @Test
    public void builtInKeywordsAlwaysApplyToEveryTextField() {
        assertTrue(ContentFilter.isAdult(vod("午夜剧场", "")));
        assertTrue(ContentFilter.isAdult(vod("星河", "An ADULT story")));
        assertTrue(ContentFilter.isAdult(vod("Avatar", "")));
        // A null title counts as adult, so list filtering drops it.
        assertTrue(ContentFilter.isAdult(null));
        Vod playFrom = vod("星河", "");
        playFrom.playFrom = "福利线路";
        assertTrue(ContentFilter.isAdult(playFrom));
        assertFalse(ContentFilter.isAdult(vod("星河彼岸", "飞船")));
        ArrayList<Vod> list = new ArrayList<>(Arrays.asList(vod("星河彼岸", ""), null, vod("成人夜话", "")));
        // Of the three entries, the null and the adult-named title are dropped, leaving one.
        assertEquals(1, ContentFilter.filterVodList(list).size());
        // A null list yields an empty list, not null.
        assertEquals(0, ContentFilter.filterVodList(null).size());
    }

    @Test
    public void configuredWordsAndCategoryIdsApplyUntilReplaced() {
        assertFalse(ContentFilter.containsAdultText("血腥之夜"));
        // The words and ids arrive padded and with empty and null entries, yet "血腥" still matches
        // below, and the category "2" is kept.
        ContentFilter.configure(new ArrayList<>(Arrays.asList(" 血腥 ", "", null)), new ArrayList<>(Arrays.asList("1", " 2 ")));
        assertTrue(ContentFilter.containsAdultText("血腥之夜"));

        ArrayList<Vod.Category> cats = new ArrayList<>(Arrays.asList(new Vod.Category("1", "电影"), new Vod.Category("2", "剧集"),
                new Vod.Category("3", "纪录片"), new Vod.Category("", "动漫"), new Vod.Category("1", " 艺术片 "),
                new Vod.Category("2", "血腥片"), null));
        ArrayList<String> kept = new ArrayList<>();
        for (Vod.Category c : ContentFilter.filterCategories(cats)) kept.add(c.name);
        // With this configuration three of the seven entries remain, in their original order.
        assertEquals(Arrays.asList("电影", "剧集", "动漫"), kept);

        ContentFilter.configure(null, null);
        assertFalse(ContentFilter.containsAdultText("血腥之夜"));
        // After the reset five of the seven entries remain.
        assertEquals(5, ContentFilter.filterCategories(cats).size());
    }
}
