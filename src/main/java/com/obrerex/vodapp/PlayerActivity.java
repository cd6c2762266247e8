/*
 * Builds a full-screen player: a black FrameLayout stacking the video surface, a DanmuView
 * overlay, a title bar and a danmu toggle chip, then plays the "url" extra in ExoPlayer and
 * fetches danmu on a worker thread. onCreate's order matters: build must create the overlay before
 * play binds it to the player, and loadDanmu posts its result back to the UI thread. onDestroy
 * releases both the overlay and the player.
 */
package com.obrerex.vodapp;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Plays one episode: the "url" extra with the "ua" and "headers" extras on every media request,
 * under a DanmuView bound to the player. The danmu come from the episode at "group"/"episode" in
 * the detail of "vod_id": its danmu id, else its line's, else the title's.
 */
public class PlayerActivity extends Activity {
    /**
     * All five views and the player are assigned in build and play; onDestroy dereferences danmu
     * and player, so it relies on onCreate having run both.
     */
    FrameLayout root; SurfaceView surface; DanmuView danmu; TextView info, danmuBtn; ExoPlayer player;

    /**
     * Api.init runs first so the saved gateway line is restored before loadDanmu builds its detail
     * and danmu urls.
     */
    @Override protected void onCreate(Bundle s){ super.onCreate(s); Api.init(this); build(); play(); loadDanmu(); }

    void build(){
        root=new FrameLayout(this); root.setBackgroundColor(0xFF000000); setContentView(root);
        surface=new SurfaceView(this); root.addView(surface,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
        danmu=new DanmuView(this); root.addView(danmu,new FrameLayout.LayoutParams(-1,-1));
        String line=getIntent().getStringExtra("line");
        // The title bar joins name, line and episode title with " · ", e.g. vod_name "A", line
        // "L", title "T" gives "A · L · T"; a missing or empty line gives "A · T".
        info=Ui.tv(this,str("vod_name")+(line==null||line.length()==0?"":" · "+line)+" · "+str("title"),18,Ui.TEXT,Typeface.BOLD); info.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,12)); info.setBackgroundColor(0x66000000); root.addView(info,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));
        danmuBtn=Ui.chip(this,"弹幕",true); FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-2,Ui.dp(this,40),Gravity.TOP|Gravity.RIGHT); bp.setMargins(0,Ui.dp(this,8),Ui.dp(this,12),0); root.addView(danmuBtn,bp);
        // The chip flips the overlay and dims itself to 0.45 alpha while danmu are off, so its
        // look always follows isEnabledDanmu.
        danmuBtn.setOnClickListener(v->{ danmu.setEnabledDanmu(!danmu.isEnabledDanmu()); danmuBtn.setAlpha(danmu.isEnabledDanmu()?1f:0.45f); });
    }

    void play(){
        String ua=str("ua");
        // An empty "ua" extra passes null so the factory keeps its default user agent; the parsed
        // headers are sent on every media request, and cross-protocol redirects let an http url
        // move to https.
        DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent(ua.length()>0?ua:null).setDefaultRequestProperties(headers(str("headers"))).setAllowCrossProtocolRedirects(true);
        player=new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(http)).build();
        player.setVideoSurfaceView(surface);
        player.setMediaItem(MediaItem.fromUri(Uri.parse(str("url"))));
        player.prepare(); player.play();
        danmu.bindPlayer(player);
    }

    void loadDanmu(){
        // Missing "group" or "episode" extras default to index 0.
        String id=str("vod_id"); int gi=getIntent().getIntExtra("group",0), ei=getIntent().getIntExtra("episode",0);
        if(id.length()==0)return;
        // The danmu id is chosen from the fresh detail: the title's, replaced by the line's if
        // non-empty, replaced by the episode's if non-empty; out-of-range indexes keep the
        // title's. If no id is found or any step throws, nothing loads, and isDestroyed guards
        // against loading into a released overlay.
        new Thread(()->{ try{ Vod v=Api.detail(id); String d=v.danmuId; if(gi>=0&&gi<v.playGroups.size()){ Vod.PlayGroup g=v.playGroups.get(gi); if(g.danmuId.length()>0)d=g.danmuId; if(ei>=0&&ei<g.episodes.size()&&g.episodes.get(ei).danmuId.length()>0)d=g.episodes.get(ei).danmuId; } if(d.length()==0)return; String url=Api.danmuUrl(d); runOnUiThread(()->{ if(!isDestroyed())danmu.loadFromUrl(url); }); }catch(Exception ignore){} }).start();
    }

    /** The "headers" extra is a JSON object string; a bad one sends no extra headers. */
    static HashMap<String,String> headers(String json){ HashMap<String,String> h=new HashMap<>(); try{ Api.putAll(new JSONObject(json),h); }catch(Exception ignore){} return h; }

    /**
     * Missing extras read as "", so callers test length instead of null.
     */
    String str(String name){ String s=getIntent().getStringExtra(name); return s==null?"":s; }

    /**
     * Both the overlay and the player are released before the superclass call.
     */
    @Override protected void onDestroy(){ danmu.release(); player.release(); super.onDestroy(); }
}
