/*
 * Filters videos and categories by keyword matching, using static state shared by all callers. A
 * built-in keyword list is always applied. configure sets an extra keyword list and a category id
 * allow-list; before it is called, both are empty, so only built-in keywords apply and ids are not
 * restricted. filterVodList drops a video when any of seven text fields contains a keyword,
 * compared case-insensitively as a substring. filterCategories keeps a category only if its id
 * passes the allow-list and its name is not blocked.
 */
package com.obrerex.vodapp;

import java.util.ArrayList;
import java.util.Locale;

public class ContentFilter {
    /**
     * These lists are replaced wholesale by configure, never changed in place.
     */
    private static ArrayList<String> configuredKeywords = new ArrayList<>();
    private static ArrayList<String> configuredCategoryIds = new ArrayList<>();

    /**
     * These names are compared with the whole trimmed category name, case-insensitively, not as
     * substrings.
     */
    private static final String[] BLOCKED_CATEGORY_NAMES = new String[] {
            "\u827a\u672f\u7247" // 艺术片
    };

    // 本地内置的屏蔽关键词。
    private static final String[] ADULT_KEYWORDS = new String[] {
            "\u827a\u672f\u7247", "\u60c5\u8272", "\u4f26\u7406", "\u60c5\u8272", "\u4f26\u7406", "\u4f26\u7406\u7247",
            "\u5348\u591c", "\u6210\u4eba", "\u4e09\u7ea7", "\u4e09\u7ea7\u7247", "\u9650\u5236\u7ea7",
            "\u5199\u771f", "\u798f\u5229", "\u798f\u5229\u59ec", "\u841d\u8389", "\u88f8",
            "\u88f8\u804a", "\u6fc0\u60c5", "\u9999\u8273", "\u8bf1\u60d1", "\u60c5\u6b32",
            "\u6b32\u671b", "\u8089\u84b2\u56e2", "\u5077\u60c5", "\u51fa\u8f68", "\u4eba\u59bb",
            "\u5c11\u5987", "\u5ae9\u6a21", "av", "jav", "18\u7981", "r18",
            "porn", "sex", "erotic", "adult", "xxx"
    };

    /**
     * Each list is trimmed, stripped of null and blank entries, and de-duplicated in first-seen
     * order.
     */
    static void configure(ArrayList<String> keywords, ArrayList<String> categoryIds) {
        configuredKeywords = cleanList(keywords);
        configuredCategoryIds = cleanList(categoryIds);
    }

    static ArrayList<Vod> filterVodList(ArrayList<Vod> list) {
        ArrayList<Vod> result = new ArrayList<>();
        // A new list is always returned, and the input is never modified.
        if (list == null) return result;
        for (Vod vod : list) {
            // isAdult returns true for null, so null entries are dropped as well.
            if (!isAdult(vod)) result.add(vod);
        }
        return result;
    }

    static ArrayList<Vod.Category> filterCategories(ArrayList<Vod.Category> list) {
        ArrayList<Vod.Category> result = new ArrayList<>();
        if (list == null) return result;
        for (Vod.Category category : list) {
            if (category == null) continue;
            String categoryId = category.id == null ? "" : category.id.trim();
            // Example: with allow-list ["1","2"], id "3" is dropped and id "1" is kept; a blank id
            // skips this check; an empty allow-list keeps every id.
            if (configuredCategoryIds.size() > 0 && categoryId.length() > 0 && !configuredCategoryIds.contains(categoryId)) {
                continue;
            }
            // A category that passes the id check can still be removed by its name.
            if (isBlockedCategory(category.name)) continue;
            result.add(category);
        }
        return result;
    }

    static boolean isAdult(Vod vod) {
        if (vod == null) return true;
        return containsAdultText(vod.name)
                || containsAdultText(vod.type)
                || containsAdultText(vod.remarks)
                || containsAdultText(vod.actor)
                || containsAdultText(vod.director)
                || containsAdultText(vod.content)
                || containsAdultText(vod.playFrom);
    }

    static boolean containsAdultText(String text) {
        if (text == null || text.length() == 0) return false;
        // Locale.US lower-casing only changes letters with case, e.g. "SEX" becomes "sex". Short
        // Latin keywords also match inside longer words, e.g. "Avatar" becomes "avatar", which
        // contains "av".
        String lower = text.toLowerCase(Locale.US);
        for (String keyword : ADULT_KEYWORDS) {
            if (lower.contains(keyword.toLowerCase(Locale.US))) return true;
        }
        for (String keyword : configuredKeywords) {
            if (keyword != null && keyword.length() > 0 && lower.contains(keyword.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    static boolean isBlockedCategory(String name) {
        if (name == null || name.trim().length() == 0) return false;
        // An exact match on a blocked name is tried first; otherwise the name falls through to the
        // substring keyword check.
        String exact = name.trim().toLowerCase(Locale.US);
        for (String blocked : BLOCKED_CATEGORY_NAMES) {
            if (exact.equals(blocked.toLowerCase(Locale.US))) return true;
        }
        return containsAdultText(name);
    }

    private static ArrayList<String> cleanList(ArrayList<String> source) {
        ArrayList<String> result = new ArrayList<>();
        if (source == null) return result;
        for (String item : source) {
            if (item == null) continue;
            item = item.trim();
            if (item.length() > 0 && !result.contains(item)) result.add(item);
        }
        return result;
    }
}
