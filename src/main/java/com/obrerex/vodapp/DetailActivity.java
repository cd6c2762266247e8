/*
 * Shows one video's detail screen. onCreate builds a fixed view tree once, then load fetches the
 * config and the detail on a background thread and hands off to showVod on the UI thread, which
 * fills the header, the info ads, the line tabs and the episode grid. The fields vod, cfg and
 * currentGroup are written by load and by tab clicks, and the render and action methods read them,
 * so most actions return early until the detail has arrived. Tapping an episode records history in
 * the "vod" preferences and starts PlayerActivity. The star saves the title to favorites and a
 * chosen playlist, then reports a favorite task when a user signature is stored.
 */
package com.obrerex.vodapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends Activity {
    /**
     * These views are kept as fields because showVod and the render methods rewrite them after the
     * async load; playTabs, episodes and infoAdBox are containers that are cleared and refilled on
     * each render.
     */
    LinearLayout root, body, episodes, playTabs, infoAdBox;
    ImageView poster;
    TextView title,nameView,directorView,actorView,meta,desc,posterBadge,favBtn;
    /**
     * currentGroup is the index of the selected play line. showVod resets it to 0 and tab clicks
     * change it; play passes it to the player together with the episode's position in that line.
     */
    SharedPreferences sp; Vod vod; Vod.AppConfig cfg; int currentGroup = 0;

    /**
     * Views are built before load starts, so the background callback always finds its target
     * views. A missing "id" extra is passed on to Api.detail as null.
     */
    @Override public void onCreate(Bundle s){ super.onCreate(s); Api.init(this); sp=getSharedPreferences("vod", MODE_PRIVATE); build(); load(getIntent().getStringExtra("id")); }

    void build(){
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BG); setContentView(root);
        // The bar's height is the status bar height plus 40dp, and its top padding equals the
        // status bar height, so the back arrow, title and star sit below that area.
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this,12),statusBarH(),Ui.dp(this,12),0); top.setBackground(Ui.verticalGradient(0xFF171D33,Ui.BG,0)); root.addView(top,new LinearLayout.LayoutParams(-1,statusBarH()+Ui.dp(this,40)));
        TextView back=Ui.centerTv(this,"←",24,0xFFFFFFFF,Typeface.NORMAL); top.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,42))); back.setGravity(Gravity.CENTER); back.setOnClickListener(v->finish());
        // Zero width with weight 1 lets the title take whatever width the back arrow and star
        // leave.
        title=Ui.centerTv(this,"加载中...",20,0xFFFFFFFF,Typeface.BOLD); title.setSingleLine(true); title.setGravity(Gravity.CENTER); top.addView(title,new LinearLayout.LayoutParams(0,Ui.dp(this,42),1));
        favBtn=Ui.centerTv(this,"★",20,Ui.GOLD,Typeface.BOLD); favBtn.setGravity(Gravity.CENTER); favBtn.setBackgroundColor(Color.TRANSPARENT); LinearLayout.LayoutParams favP=new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42)); favP.setMargins(Ui.dp(this,6),0,Ui.dp(this,2),0); top.addView(favBtn,favP); favBtn.setOnClickListener(v->addFav());

        // Zero height with weight 1 makes the scroll view fill everything below the top bar. The
        // bottom padding adds navBarH so the last content stays above the navigation bar.
        ScrollView sv=new ScrollView(this); body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,24)+navBarH()); sv.addView(body); root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));

        LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.HORIZONTAL); info.setPadding(Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12)); info.setBackground(Ui.cardBg(this)); Ui.shadow(info,Ui.dp(this,4)); body.addView(info,new LinearLayout.LayoutParams(-1,-2));
        // The poster box has a fixed size of 122x174dp, and the badge is overlaid along its bottom
        // 28dp.
        FrameLayout posterBox=new FrameLayout(this); info.addView(posterBox,new LinearLayout.LayoutParams(Ui.dp(this,122),Ui.dp(this,174)));
        poster=new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(Ui.bg(0xFF1F2937,Ui.dp(this,16))); posterBox.addView(poster,new FrameLayout.LayoutParams(-1,-1));
        posterBadge=Ui.centerTv(this,"详情",12,0xFFFFFFFF,Typeface.BOLD); posterBadge.setBackgroundColor(0x99000000); posterBox.addView(posterBadge,new FrameLayout.LayoutParams(-1,Ui.dp(this,28),Gravity.BOTTOM));
        LinearLayout right=new LinearLayout(this); right.setOrientation(LinearLayout.VERTICAL); right.setPadding(Ui.dp(this,14),0,0,0); info.addView(right,new LinearLayout.LayoutParams(0,-2,1));
        nameView=Ui.tv(this,"加载中...",22,Ui.TEXT,Typeface.BOLD); nameView.setMaxLines(2); right.addView(nameView);
        meta=Ui.tv(this,"加载中...",14,Ui.RED,Typeface.BOLD); meta.setPadding(0,Ui.dp(this,8),0,Ui.dp(this,8)); right.addView(meta);
        directorView=Ui.tv(this,"导演：加载中...",14,Ui.SUB,Typeface.NORMAL); directorView.setPadding(0,Ui.dp(this,6),0,0); directorView.setMaxLines(2); right.addView(directorView);
        actorView=Ui.tv(this,"主演：加载中...",14,Ui.SUB,Typeface.NORMAL); actorView.setPadding(0,Ui.dp(this,6),0,0); actorView.setMaxLines(3); right.addView(actorView);

        // The ad container sits between the info card and the play section; renderInfoAds fills
        // it.
        infoAdBox=new LinearLayout(this); infoAdBox.setOrientation(LinearLayout.VERTICAL); body.addView(infoAdBox,new LinearLayout.LayoutParams(-1,-2));

        // The order of the addView calls sets the vertical order: heading, line tabs, episode
        // grid, then the description section.
        section("播放线路"); playTabs=new LinearLayout(this); playTabs.setOrientation(LinearLayout.VERTICAL); body.addView(playTabs,new LinearLayout.LayoutParams(-1,-2)); episodes=new LinearLayout(this); episodes.setOrientation(LinearLayout.VERTICAL); body.addView(episodes,new LinearLayout.LayoutParams(-1,-2));
        section("剧情简介"); desc=Ui.tv(this,"正在加载...",15,Ui.SUB,Typeface.NORMAL); desc.setPadding(Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12)); desc.setBackground(Ui.cardBg(this)); body.addView(desc,new LinearLayout.LayoutParams(-1,-2));
    }

    /**
     * A config failure is swallowed and replaced by an empty AppConfig, so ads are simply skipped.
     * A detail failure instead shows the exception message in meta. Both network calls run off the
     * UI thread, and the results are posted back with runOnUiThread.
     */
    void load(String id){ new Thread(()->{ try{ try{cfg=Api.config();}catch(Exception ignore){cfg=new Vod.AppConfig();} vod=Api.detail(id); runOnUiThread(this::showVod);}catch(Exception e){ runOnUiThread(()->meta.setText("加载失败："+e.getMessage()));} }).start(); }
    /**
     * The name replaces the placeholders only when it is non-empty. safe maps null or empty
     * remarks to the unknown word; in that case the badge shows the fixed quality text, otherwise
     * the raw remarks. currentGroup is reset before rendering, so the first line is highlighted
     * and its episodes are shown.
     */
    void showVod(){ if(vod==null){ meta.setText("没有详情"); return; } if(vod.name!=null&&vod.name.length()>0){ title.setText(vod.name); if(nameView!=null) nameView.setText(vod.name); } meta.setText(joinMeta()); if(directorView!=null) directorView.setText("导演："+safe(vod.director)); if(actorView!=null) actorView.setText("主演："+safe(vod.actor)); posterBadge.setText(safe(vod.remarks).equals("未知")?"高清":vod.remarks); Ui.img(poster,vod.pic); desc.setText(vod.content==null||vod.content.length()==0?"暂无简介":vod.content); currentGroup=0; renderInfoAds(); renderPlayTabs(); renderEpisodes(0); }

    /**
     * Adds one card per entry of cfg.infoTabAds, in list order. Clearing the box first keeps a
     * repeated showVod from duplicating cards.
     */
    void renderInfoAds(){ if(infoAdBox==null)return; infoAdBox.removeAllViews(); if(cfg==null||cfg.infoTabAds.size()==0)return; for(int i=0;i<cfg.infoTabAds.size();i++) addAd(infoAdBox,"详情页推荐",cfg.infoTabAds.get(i)); }

    /**
     * Builds one 86dp ad card in parent. Type "4" shows its data in a WebView; other types show
     * img as a picture. An impression is reported as soon as the card is built, and a click is
     * reported before openAd runs.
     */
    void addAd(LinearLayout parent,String label,Vod.Ad ad){
        if(parent==null||ad==null)return;
        // Type "4" needs non-blank data and other types need non-blank img. For example, type "4"
        // with data "  " trims to empty and is skipped. Type "2" with an img but empty data is
        // shown, yet a click opens nothing, because openAd also requires data.
        boolean ok="4".equals(ad.type)?(ad.data!=null&&ad.data.trim().length()>0):(ad.img!=null&&ad.img.trim().length()>0);
        if(!ok)return;
        FrameLayout frame=new FrameLayout(this);
        frame.setBackground(Ui.strokeBg(0xFF111827,1,Ui.LINE,Ui.dp(this,18)));
        LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(-1,Ui.dp(this,86)); fp.setMargins(0,Ui.dp(this,10),0,Ui.dp(this,4));
        parent.addView(frame,fp);
        if("4".equals(ad.type)){
            WebView wv=new WebView(this); wv.setBackgroundColor(0xFF111827); Ui.setupAdWebView(wv); wv.setWebViewClient(new WebViewClient());
            frame.addView(wv,new FrameLayout.LayoutParams(-1,-1));
            loadAdHtml(wv,ad.data);
        }else{
            ImageView img=new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); frame.addView(img,new FrameLayout.LayoutParams(-1,-1));
            if(ad.img!=null&&ad.img.length()>0) Ui.adImg(img,ad.img);
        }
        // The caption is a 34dp translucent strip over the card's bottom; the two leading spaces
        // act as a left inset.
        TextView cap=Ui.tv(this,"  "+label,15,0xFFFFFFFF,Typeface.BOLD); cap.setBackgroundColor(0x66000000); frame.addView(cap,new FrameLayout.LayoutParams(-1,Ui.dp(this,34),Gravity.BOTTOM));
        // The impression is sent each time the card is built, with an empty vod id when vod is
        // null.
        AppAdTracker.report(this,"info_tab","impress",ad,"detail",vod==null?"":vod.id);
        frame.setOnClickListener(v->{ AppAdTracker.report(this,"info_tab","click",ad,"detail",vod==null?"":vod.id); openAd(ad); });
    }

    /**
     * Type "1" opens another DetailActivity with data as the id. Types "2" and "3" with non-empty
     * data open data as a URI through ACTION_VIEW. Every other type, including "4", does nothing
     * on click. Any exception, such as no activity handling the intent, becomes a short toast.
     */
    void openAd(Vod.Ad ad){ try{ if("1".equals(ad.type)){ Intent i=new Intent(this,DetailActivity.class); i.putExtra("id",ad.data); startActivity(i); }else if(("2".equals(ad.type)||"3".equals(ad.type))&&ad.data!=null&&ad.data.length()>0){ startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(ad.data))); } }catch(Exception e){ Toast.makeText(this,"无法打开广告",Toast.LENGTH_SHORT).show(); } }

    void loadAdHtml(WebView wv,String data){
        String raw=data==null?"":data.trim();
        if(raw.startsWith("http://")||raw.startsWith("https://")){
            wv.loadUrl(raw);
        }else{
            wv.loadDataWithBaseURL("https://www.vod.example/","<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head><body style='margin:0;background:#111827;'>"+raw+"</body></html>","text/html","UTF-8",null);
        }
    }

    /**
     * The whole row is rebuilt on each click, so only the chip at currentGroup is marked selected.
     * A click sets currentGroup, redraws the tabs and shows that line's episodes; since a new
     * scroll view is created, the row scrolls back to its start.
     */
    void renderPlayTabs(){ playTabs.removeAllViews(); if(vod==null||vod.playGroups.size()==0)return; HorizontalScrollView sv=new HorizontalScrollView(this); sv.setHorizontalScrollBarEnabled(false); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0,Ui.dp(this,4),0,Ui.dp(this,8)); sv.addView(row); playTabs.addView(sv,new LinearLayout.LayoutParams(-1,-2)); for(int i=0;i<vod.playGroups.size();i++){ final int idx=i; TextView tab=Ui.chip(this,"▶ "+safe(vod.playGroups.get(i).title),i==currentGroup); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,Ui.dp(this,40)); p.setMargins(0,0,Ui.dp(this,8),0); row.addView(tab,p); tab.setOnClickListener(v->{ currentGroup=idx; renderPlayTabs(); renderEpisodes(idx); }); } }

    /**
     * An out-of-range index falls back to 0. Episodes are laid out four per row, with a new row
     * whenever i%4==0, and each button has weight 1. So 10 episodes give rows of 4, 4 and 2, and
     * the last two buttons each take half the width. Each button captures its own episode and line
     * title for play.
     */
    void renderEpisodes(int gi){ episodes.removeAllViews(); if(vod==null||vod.playGroups.size()==0){ episodes.addView(Ui.tv(this,"暂无播放地址",15,Ui.SUB,Typeface.NORMAL)); return; } if(gi<0||gi>=vod.playGroups.size())gi=0; final Vod.PlayGroup g=vod.playGroups.get(gi); TextView h=Ui.tv(this,"选集 · "+safe(g.title),18,Ui.TEXT,Typeface.BOLD); h.setPadding(0,Ui.dp(this,8),0,Ui.dp(this,8)); episodes.addView(h); LinearLayout grid=new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); grid.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8)); grid.setBackground(Ui.cardBg(this)); episodes.addView(grid,new LinearLayout.LayoutParams(-1,-2)); LinearLayout line=null; for(int i=0;i<g.episodes.size();i++){ if(i%4==0){ line=new LinearLayout(this); grid.addView(line,new LinearLayout.LayoutParams(-1,-2)); } final Vod.Episode e=g.episodes.get(i); TextView b=Ui.centerTv(this,e.title,14,Ui.TEXT,Typeface.BOLD); b.setSingleLine(true); b.setTextColor(Ui.TEXT); b.setBackground(Ui.strokeBg(0xFF111827,1,Ui.LINE,Ui.dp(this,12))); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,Ui.dp(this,42),1); p.setMargins(Ui.dp(this,3),Ui.dp(this,3),Ui.dp(this,3),Ui.dp(this,7)); line.addView(b,p); b.setOnClickListener(v->play(e,g.title)); } }

    void section(String s){ TextView t=Ui.tv(this,s,18,Ui.TEXT,Typeface.BOLD); t.setPadding(0,Ui.dp(this,16),0,Ui.dp(this,8)); body.addView(t,new LinearLayout.LayoutParams(-1,-2)); }
    /**
     * Joins the non-empty type, year, area and remarks with two spaces; for example type "X",
     * empty year, area "Y" and remarks "Z" give "X  Y  Z". If all four are empty, the fallback
     * text is returned.
     */
    String joinMeta(){ String s=""; if(vod.type.length()>0)s+=vod.type+"  "; if(vod.year.length()>0)s+=vod.year+"  "; if(vod.area.length()>0)s+=vod.area+"  "; if(vod.remarks.length()>0)s+=vod.remarks; return s.length()>0?s:"影片详情"; }
    /**
     * Null or empty becomes the unknown word; showVod compares against the same word to detect
     * missing remarks.
     */
    String safe(String s){ return s==null||s.length()==0?"未知":s; }

    /**
     * Refuses a blank URL after trimming, and records history before starting the player. The
     * episode index comes from indexOf on currentGroup's list and is -1 if the episode is not
     * found there. The headers map is sent as JSON text.
     */
    void play(Vod.Episode e,String line){ String url=e.url==null?"":e.url.trim(); if(url.length()==0){ Toast.makeText(this,"播放地址为空",Toast.LENGTH_SHORT).show(); return; } addHistory(e,line); Intent i=new Intent(this,PlayerActivity.class); i.putExtra("vod_id",vod==null?"":vod.id); i.putExtra("url",url); i.putExtra("title",e.title); i.putExtra("vod_name",vod!=null?vod.name:""); i.putExtra("line",line); i.putExtra("group",currentGroup); int ep=0; if(vod!=null&&currentGroup>=0&&currentGroup<vod.playGroups.size()){ ep=vod.playGroups.get(currentGroup).episodes.indexOf(e); } i.putExtra("episode",ep); i.putExtra("ua",e.ua); i.putExtra("headers",new JSONObject(e.headers).toString()); startActivity(i); }
    /**
     * Keeps "history" newest first: the new entry comes first, followed by the old entries with a
     * different id, capped at 80 in total, so reopening a title moves it to the front. For
     * example, 80 old entries with no match keep the first 79. Any parse or write error leaves the
     * history unchanged.
     */
    void addHistory(Vod.Episode e,String line){ try{ if(vod==null)return; JSONArray old=new JSONArray(sp.getString("history","[]")); JSONArray n=new JSONArray(); JSONObject o=new JSONObject(); o.put("id",vod.id); o.put("name",vod.name); o.put("sub",safe(line)+" · "+safe(e.title)); n.put(o); for(int i=0;i<old.length()&&n.length()<80;i++){ JSONObject so=old.getJSONObject(i); if(!vod.id.equals(so.optString("id")))n.put(so); } sp.edit().putString("history",n.toString()).apply(); }catch(Exception ignore){} }
    void addFav(){ showPlaylistChooseDialog(); }
    /**
     * The keys and names arrays are parallel; choosing row i dismisses the dialog and saves under
     * keys[i]. The window is styled after show(): a transparent background so the rounded box
     * shows, a 0.65 dim, and a width of 90% of the screen width.
     */
    void showPlaylistChooseDialog(){ if(vod==null)return; final String[] keys={"default","watch","done","movie","anime"}; final String[] names={"默认收藏","待追剧","已看完","电影收藏","动漫收藏"}; final Dialog d=new Dialog(this); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(this,18),Ui.dp(this,18),Ui.dp(this,18),Ui.dp(this,16)); box.setBackground(Ui.bg(0xFF111827,Ui.dp(this,22))); TextView title=Ui.tv(this,"选择收藏到片单",21,Ui.TEXT,Typeface.BOLD); title.setPadding(0,0,0,Ui.dp(this,10)); box.addView(title); for(int i=0;i<names.length;i++){ LinearLayout item=new LinearLayout(this); item.setGravity(Gravity.CENTER_VERTICAL); item.setPadding(Ui.dp(this,14),Ui.dp(this,11),Ui.dp(this,14),Ui.dp(this,11)); item.setBackground(Ui.strokeBg(Ui.BG,1,Ui.LINE,Ui.dp(this,14))); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,Ui.dp(this,5),0,Ui.dp(this,5)); box.addView(item,lp); item.addView(Ui.tv(this,names[i],16,Ui.TEXT,Typeface.BOLD),new LinearLayout.LayoutParams(0,-2,1)); item.addView(Ui.centerTv(this,"›",24,Ui.SUB,Typeface.BOLD),new LinearLayout.LayoutParams(Ui.dp(this,30),Ui.dp(this,34))); final int idx=i; item.setOnClickListener(v->{ d.dismiss(); saveFavAndPlaylist(keys[idx],names[idx]); }); } TextView cancel=Ui.centerTv(this,"取消",15,0xFFFFFFFF,Typeface.BOLD); cancel.setBackground(Ui.strokeBg(0xFF1F2937,1,Ui.LINE,Ui.dp(this,14))); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,Ui.dp(this,46)); cp.setMargins(0,Ui.dp(this,10),0,0); box.addView(cancel,cp); cancel.setOnClickListener(v->d.dismiss()); d.setContentView(box); d.show(); Window w=d.getWindow(); if(w!=null){ w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setDimAmount(0.65f); w.setLayout((int)(getResources().getDisplayMetrics().widthPixels*0.90f),-2); } }
    /**
     * The same entry is written to "fav" (capped at 80) and to "playlist_" plus the key (capped at
     * 200). In each list the current id is moved to the front, and both lists are written in one
     * apply. On any failure a toast shows the message and no task is reported.
     */
    void saveFavAndPlaylist(String playlist,String playlistName){ try{ if(vod==null)return; JSONObject o=new JSONObject(); o.put("id",vod.id); o.put("name",vod.name); o.put("sub","已收藏"); o.put("playlist",playlist); o.put("playlist_name",playlistName); o.put("time",System.currentTimeMillis()); JSONArray old=new JSONArray(sp.getString("fav","[]")); JSONArray n=new JSONArray(); n.put(o); for(int i=0;i<old.length()&&n.length()<80;i++){ JSONObject so=old.optJSONObject(i); if(so!=null&&!vod.id.equals(so.optString("id"))) n.put(so); } String key="playlist_"+playlist; JSONArray plOld=new JSONArray(sp.getString(key,"[]")); JSONArray plNew=new JSONArray(); plNew.put(o); for(int i=0;i<plOld.length()&&plNew.length()<200;i++){ JSONObject so=plOld.optJSONObject(i); if(so!=null&&!vod.id.equals(so.optString("id"))) plNew.put(so); } sp.edit().putString("fav",n.toString()).putString(key,plNew.toString()).apply(); Toast.makeText(this,"已加入："+playlistName,Toast.LENGTH_SHORT).show(); reportFavoriteTask(); }catch(Exception e){ Toast.makeText(this,"收藏失败："+e.getMessage(),Toast.LENGTH_SHORT).show(); } }
    /**
     * Reads the signature from the nested "userinfo" object when present, otherwise from the top
     * level. Unparsable stored JSON gives "", which makes reportFavoriteTask skip the report.
     */
    String userSignature(){ try{ JSONObject o=new JSONObject(sp.getString("userinfo","{}")); JSONObject u=o.optJSONObject("userinfo"); if(u!=null) return u.optString("user_signature",""); return o.optString("user_signature",""); }catch(Exception e){ return ""; } }
    /**
     * Merges into the stored userinfo: code is set to 1 and the nested userinfo is replaced with
     * the server's. user_name falls back to the stored value when the response has none.
     */
    void saveUserInfoFromResponse(JSONObject res){ try{ JSONObject u=res.optJSONObject("userinfo"); if(u==null)return; JSONObject old; try{old=new JSONObject(sp.getString("userinfo","{}"));}catch(Exception e){old=new JSONObject();} old.put("code",1); old.put("userinfo",u); sp.edit().putString("userinfo",old.toString()).putString("user_name",u.optString("user_name",sp.getString("user_name",""))).apply(); }catch(Exception ignore){} }
    /**
     * The request runs on a background thread and the response is handled on the UI thread. Only
     * code 1 saves the user info, and a toast appears only when reward_coin is above 0. Errors are
     * ignored.
     */
    void reportFavoriteTask(){ String sig=userSignature(); if(sig.length()==0)return; new Thread(()->{ try{ JSONObject res=Api.taskEvent(sig,"favorite"); runOnUiThread(()->{ if(res.optInt("code")==1){ saveUserInfoFromResponse(res); int c=res.optInt("reward_coin",0); if(c>0)Toast.makeText(this,"新手任务完成，+"+c+" 影币",Toast.LENGTH_SHORT).show(); } }); }catch(Exception ignore){} }).start(); }
    /**
     * Looks up the platform dimension by name; an identifier of 0 means it was not found, and then
     * 24dp is used (22dp in navBarH).
     */
    int statusBarH(){int r=getResources().getIdentifier("status_bar_height","dimen","android");return r>0?getResources().getDimensionPixelSize(r):Ui.dp(this,24);}
    int navBarH(){int r=getResources().getIdentifier("navigation_bar_height","dimen","android");return r>0?getResources().getDimensionPixelSize(r):Ui.dp(this,22);}
}
