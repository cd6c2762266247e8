/*
 * Builds a remote-friendly TV browsing screen in code: a title row with a status line, a
 * horizontal row of category tabs, and a vertical scroll of poster grids. onCreate builds the
 * views. A background thread then fetches the config and turns its categories into tabs, headed by
 * a recommend entry with an empty id, and loads the first page. Config, lists and details are
 * fetched on plain threads and applied through runOnUiThread, and the loading flag, set and
 * cleared on the UI thread, allows one list request at a time. Choosing a poster fetches its
 * detail, shows an episode dialog, and starts PlayerActivity with the chosen episode.
 */
package com.obrerex.vodapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class TvActivity extends Activity {
    /**
     * tabs is rebuilt on every tab change; content collects loading or error text, one grid per
     * loaded page and the load more buttons, appended in order.
     */
    LinearLayout root, tabs, content;
    TextView titleView, statusView;
    /**
     * Stays null if the config call returns null, in which case only the recommend tab is shown.
     */
    Vod.AppConfig cfg;
    ArrayList<Vod.Category> categories = new ArrayList<>();
    /**
     * Accumulates every item loaded for the current category; cleared on a tab change or a reset
     * load.
     */
    ArrayList<Vod> data = new ArrayList<>();

    /**
     * page is the 1-based page of the current category; an empty cid selects Api.home instead of
     * Api.list.
     */
    int page = 1;
    String cid = "";
    boolean loading = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must run before loadConfigAndHome, whose thread makes the first Api call.
        Api.init(this);
        build();
        loadConfigAndHome();
    }

    void build() {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(42), dp(24), dp(42), dp(24));
        root.setBackgroundColor(0xFF07111F);
        setContentView(root);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(top, new LinearLayout.LayoutParams(-1, dp(62)));

        titleView = tv("元吉影视 TV", 30, 0xFFFFFFFF, Typeface.BOLD);
        // Zero width with weight 1 gives the title whatever the fixed 360dp status view leaves.
        top.addView(titleView, new LinearLayout.LayoutParams(0, -1, 1));

        statusView = tv("正在加载", 18, 0xFF9FB3C8, Typeface.NORMAL);
        statusView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        top.addView(statusView, new LinearLayout.LayoutParams(dp(360), -1));

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        hs.addView(tabs);
        root.addView(hs, new LinearLayout.LayoutParams(-1, dp(72)));

        ScrollView sv = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        sv.addView(content);
        // Zero height with weight 1 makes the scroll area fill what remains below the top row and
        // the tabs.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    void loadConfigAndHome() {
        new Thread(() -> {
            try {
                cfg = Api.config();
                // Cleared first so a repeated call does not duplicate tabs.
                categories.clear();
                categories.add(new Vod.Category("", "推荐"));
                if (cfg != null) categories.addAll(ContentFilter.filterCategories(cfg.cats));
                // renderTabs and loadList touch views, so they run on the UI thread after the
                // fetch.
                runOnUiThread(() -> {
                    renderTabs();
                    loadList(true);
                });
            } catch (Exception e) {
                // On any failure no tabs are drawn and content shows only the error.
                runOnUiThread(() -> showError("配置加载失败：" + e.getMessage()));
            }
        }).start();
    }

    void renderTabs() {
        tabs.removeAllViews();
        for (Vod.Category c : categories) {
            TextView t = tv(c.name, 21, 0xFFFFFFFF, Typeface.BOLD);
            t.setGravity(Gravity.CENTER);
            t.setFocusable(true);
            t.setPadding(dp(26), 0, dp(26), 0);
            // The tab whose id equals cid is drawn active, so the recommend tab starts active
            // because cid starts empty.
            t.setBackground(tabBg(c.id.equals(cid), false));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(48));
            lp.setMargins(0, 0, dp(14), 0);
            tabs.addView(t, lp);
            // Recomputes the active state from the current cid so focus changes do not lose the
            // highlight.
            t.setOnFocusChangeListener((v, has) -> t.setBackground(tabBg(c.id.equals(cid), has)));
            t.setOnClickListener(v -> {
                // Ignored while a load runs, so cid and page never change under a request in
                // flight.
                if (loading) return;
                cid = c.id;
                page = 1;
                data.clear();
                renderTabs();
                loadList(true);
            });
        }
    }

    void loadList(boolean reset) {
        // Callers must call this on the UI thread, since the flag is only read and written there.
        if (loading) return;
        loading = true;
        if (reset) {
            content.removeAllViews();
            statusView.setText("正在加载");
            content.addView(center("正在加载影片...", 22), new LinearLayout.LayoutParams(-1, dp(120)));
        }

        new Thread(() -> {
            try {
                // Read once on the worker so the request uses one category and page throughout.
                String cat = cid;
                int p = page;
                ArrayList<Vod> list = ContentFilter.filterVodList(cat.length() == 0
                        ? Api.home(p)
                        : Api.list(p, cat, "", "", "", 7));

                runOnUiThread(() -> {
                    // A reset removes the loading placeholder added above before the new grid goes
                    // in.
                    if (reset) {
                        content.removeAllViews();
                        data.clear();
                    }
                    data.addAll(list);
                    // Each successful page appends its own grid followed by another load more
                    // button; earlier buttons stay where they are.
                    renderGrid(list);
                    addMoreButton();
                    statusView.setText("已过滤少儿不宜内容");
                    // Cleared only after the views are updated, so a click cannot start a load
                    // against half-built content.
                    loading = false;
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // A further page that fails keeps what is shown, so "more" loads that page again.
                    if (reset) showError("加载失败：" + e.getMessage()); else { page--; toast("加载失败：" + e.getMessage()); }
                    loading = false;
                });
            }
        }).start();
    }

    void renderGrid(ArrayList<Vod> list) {
        // An empty page shows a message instead of a grid; loadList still adds a load more button
        // after it.
        if (list == null || list.size() == 0) {
            content.addView(center("没有可显示内容", 22), new LinearLayout.LayoutParams(-1, dp(110)));
            return;
        }
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(5);
        content.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        for (Vod v : list) {
            View card = card(v);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = dp(200);
            lp.height = dp(342);
            lp.setMargins(dp(8), dp(10), dp(8), dp(18));
            grid.addView(card, lp);
        }
    }

    View card(Vod v) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(8), dp(8), dp(8), dp(10));
        card.setFocusable(true);
        card.setBackground(cardBg(false));

        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackgroundColor(0xFF142033);
        card.addView(img, new LinearLayout.LayoutParams(-1, dp(260)));
        // Ui.img shows a placeholder and replaces it once the cover downloads.
        Ui.img(img, v.pic);

        TextView name = tv(v.name, 18, 0xFFFFFFFF, Typeface.BOLD);
        name.setSingleLine(true);
        name.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(name, new LinearLayout.LayoutParams(-1, dp(36)));

        // first picks the first usable field, e.g. remarks "null", year null and type "Movie" give
        // "Movie".
        TextView note = tv(first(v.remarks, v.year, v.type), 15, 0xFFA6B6C8, Typeface.NORMAL);
        note.setSingleLine(true);
        card.addView(note, new LinearLayout.LayoutParams(-1, dp(28)));

        // Focus enlarges the card by 6 percent, raises it and swaps to the highlighted border.
        card.setOnFocusChangeListener((v2, has) -> {
            card.setBackground(cardBg(has));
            card.setElevation(has ? dp(10) : 0);
            card.setScaleX(has ? 1.06f : 1f);
            card.setScaleY(has ? 1.06f : 1f);
        });

        card.setOnClickListener(v2 -> openVod(v));
        return card;
    }

    void addMoreButton() {
        TextView more = center("加载更多", 22);
        more.setFocusable(true);
        more.setBackground(tabBg(false, false));
        more.setOnFocusChangeListener((v, has) -> more.setBackground(tabBg(false, has)));
        // page is raised before loading; if that page fails, loadList lowers it again.
        more.setOnClickListener(v -> {
            if (loading) return;
            page++;
            loadList(false);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(260), dp(58));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, dp(12), 0, dp(28));
        content.addView(more, lp);
    }

    void openVod(Vod v) {
        // Items for which ContentFilter.isAdult is true are not opened at all.
        if (v == null || ContentFilter.isAdult(v)) return;
        statusView.setText("正在加载详情");
        new Thread(() -> {
            try {
                Vod detail = Api.detail(v.id);
                runOnUiThread(() -> {
                    statusView.setText("请选择剧集");
                    // The fetched detail is checked again, since it can differ from the list item.
                    if (detail == null || ContentFilter.isAdult(detail)) {
                        toast("该内容已过滤");
                        return;
                    }
                    showEpisodes(detail);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    statusView.setText("详情加载失败");
                    toast("详情加载失败：" + e.getMessage());
                });
            }
        }).start();
    }

    void showEpisodes(Vod v) {
        Dialog dialog = new Dialog(this);
        LinearLayout dlg = new LinearLayout(this);
        dlg.setOrientation(LinearLayout.VERTICAL);
        dlg.setPadding(dp(28), dp(24), dp(28), dp(24));
        dlg.setBackgroundColor(0xFF101827);

        TextView t = tv(v.name, 28, 0xFFFFFFFF, Typeface.BOLD);
        t.setSingleLine(true);
        dlg.addView(t, new LinearLayout.LayoutParams(-1, dp(48)));

        // Blank or "null" fields become empty strings, leaving only the two-space separators.
        TextView sub = tv(first(v.type, "") + "  " + first(v.year, "") + "  " + first(v.remarks, ""), 17, 0xFF9FB3C8, Typeface.NORMAL);
        sub.setSingleLine(true);
        dlg.addView(sub, new LinearLayout.LayoutParams(-1, dp(38)));

        ScrollView sv = new ScrollView(this);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(5);
        sv.addView(grid);
        dlg.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        boolean any = false;
        // v.playGroups must be non-null here. any becomes true for every group with a non-null
        // episode list, even an empty one, so the message below appears only when no group has a
        // list.
        for (int gi = 0; gi < v.playGroups.size(); gi++) {
            Vod.PlayGroup g = v.playGroups.get(gi);
            if (g == null || g.episodes == null) continue;
            any = true;
            for (int ei = 0; ei < g.episodes.size(); ei++) {
                Vod.Episode e = g.episodes.get(ei);
                TextView b = center(e.title, 18);
                b.setFocusable(true);
                b.setBackground(tabBg(false, false));
                b.setOnFocusChangeListener((v2, has) -> b.setBackground(tabBg(false, has)));
                // Final copies of the loop indices for the click lambda.
                final int groupIndex = gi;
                final int episodeIndex = ei;
                b.setOnClickListener(v2 -> {
                    // Dismissed before starting the player so the dialog is gone on return.
                    dialog.dismiss();
                    play(v, g, e, groupIndex, episodeIndex);
                });
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = dp(170);
                lp.height = dp(54);
                lp.setMargins(dp(6), dp(6), dp(6), dp(8));
                grid.addView(b, lp);
            }
        }
        if (!any) dlg.addView(center("暂无播放地址", 20), new LinearLayout.LayoutParams(-1, dp(90)));

        dialog.setContentView(dlg);
        // 对话框显示后再按屏幕比例设置尺寸
        dialog.setOnShowListener(di -> {
            Window w = dialog.getWindow();
            if (w != null) {
                // Sizing happens once the dialog is shown; e.g. a 1920x1080 screen gives 1651x885
                // pixels, with fractions truncated.
                w.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.86f), (int) (getResources().getDisplayMetrics().heightPixels * 0.82f));
            }
        });
        dialog.show();
    }

    void play(Vod v, Vod.PlayGroup g, Vod.Episode e, int groupIndex, int episodeIndex) {
        // A null episode or a blank URL stops here, so e is non-null below.
        String url = e == null ? "" : e.url.trim();
        if (url.length() == 0) {
            toast("播放地址为空");
            return;
        }
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("vod_id", v.id);
        i.putExtra("url", url);
        i.putExtra("title", e.title);
        i.putExtra("vod_name", v.name);
        // Uses the group title, else its name, else an empty string.
        i.putExtra("line", first(g.title, g.name));
        i.putExtra("group", groupIndex);
        i.putExtra("episode", episodeIndex);
        i.putExtra("ua", e.ua);
        // Headers are sent as JSON text, since the extra is a single string.
        i.putExtra("headers", new JSONObject(e.headers).toString());
        startActivity(i);
    }

    void showError(String msg) {
        content.removeAllViews();
        statusView.setText("加载失败");
        content.addView(center(msg, 22), new LinearLayout.LayoutParams(-1, dp(140)));
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        if (code == KeyEvent.KEYCODE_BACK) {
            // Back closes this screen directly instead of using the default handling.
            finish();
            return true;
        }
        return super.onKeyDown(code, e);
    }

    TextView tv(String s, int sp, int color, int style) {
        TextView t = Ui.tv(this, s, sp, color, style);
        // Overrides the font padding that Ui.tv turns on.
        t.setIncludeFontPadding(false);
        return t;
    }

    TextView center(String s, int sp) {
        TextView t = tv(s, sp, 0xFFFFFFFF, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    GradientDrawable cardBg(boolean focus) {
        return Ui.strokeBg(focus ? 0xFF253659 : 0xFF111A2C, dp(focus ? 3 : 1), focus ? 0xFFFFD166 : 0xFF253047, dp(8));
    }

    GradientDrawable tabBg(boolean active, boolean focus) {
        // The active fill takes priority over the focus fill; focus still thickens the stroke and
        // switches its color.
        int fill = active ? Ui.RED : (focus ? 0xFF263A63 : 0xFF111A2C);
        return Ui.strokeBg(fill, dp(focus ? 2 : 1), focus ? 0xFFFFD166 : 0xFF263047, dp(8));
    }

    String first(String... arr) {
        if (arr == null) return "";
        // Returns the first argument that is non-null, non-blank and not the word "null" in any
        // case, trimmed, e.g. (" NULL ", " HD ") gives "HD"; otherwise an empty string.
        for (String s : arr) if (s != null && s.trim().length() > 0 && !"null".equalsIgnoreCase(s.trim())) return s.trim();
        return "";
    }

    /**
     * Rounds through Ui.dp using the screen density.
     */
    int dp(int v) { return Ui.dp(this, v); }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
