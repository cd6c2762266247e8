/*
 * Handles an update request on the IntentService worker thread: it reads the "url" extra and picks
 * one of two download paths by the running package name. When the name matches the literal, the
 * APK is fetched over HTTP into app-specific external storage. Its signing certificates are then
 * compared with the installed app's, and only a match is handed to ApkInstaller. Any other package
 * name queues a system DownloadManager download into the public Downloads folder for the user to
 * install by hand. Both paths report progress and every failure through showToast instead of
 * throwing.
 */
package com.obrerex.vodapp;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class ApkUpdateService extends IntentService {

    public ApkUpdateService() {
        // IntentService uses this name for its worker thread.
        super("ApkUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String apkUrl = intent.getStringExtra("url");
        // A null, empty or whitespace-only url only shows a toast, and no download starts.
        if (apkUrl == null || apkUrl.trim().length() == 0) {
            showToast("更新地址为空");
            return;
        }

        // The download-verify-install path runs only for this exact package name; every other name
        // takes the DownloadManager path.
        if ("com.obrerex.vodapp".equals(getPackageName())) {
            downloadAndInstall(apkUrl);
        } else {
            downloadForManualInstall(apkUrl);
        }
    }

    void downloadAndInstall(String apkUrl) {
        try {
            showToast("开始下载更新包...");
            File dir = new File(getExternalFilesDir(null), "Download");
            if (!dir.exists()) dir.mkdirs();
            File apk = new File(dir, "obrerex_update.apk");
            // The file name is fixed, so each run replaces the previous download rather than
            // keeping versions side by side.
            if (apk.exists()) apk.delete();

            HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            // The connect timeout is 15 s; the read timeout is 30 s for each blocking read, not a
            // cap on the whole transfer.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile; YuanJiVod/1.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36");
            conn.connect();

            int code = conn.getResponseCode();
            // Only 2xx codes are accepted; a redirect the connection does not follow itself
            // arrives here as a 3xx and fails.
            if (code < 200 || code >= 300) {
                showToast("下载失败：HTTP " + code);
                conn.disconnect();
                return;
            }

            // Both streams close automatically, and the finally block disconnects even if the copy
            // throws; that exception then reaches the outer catch.
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                out.flush();
            } finally {
                conn.disconnect();
            }

            // A certificate mismatch, or a file that cannot be parsed as a package, deletes the
            // download before anything can install it.
            if (!matchesInstalledSigner(apk)) {
                apk.delete();
                showToast("更新失败：安装包签名校验未通过");
                return;
            }

            showToast("下载完成，正在打开安装页面");
            ApkInstaller.install(this, apk);
        } catch (Exception e) {
            // If the exception has no message, the toast ends in "null".
            showToast("更新失败：" + e.getMessage());
        }
    }

    void downloadForManualInstall(String apkUrl) {
        try {
            // guessFileName derives a name from the URL's path. Any result that is blank or does
            // not end in ".apk" (case-insensitive) becomes the fixed name, e.g. ".../app-v2.apk"
            // stays "app-v2.apk".
            String fileName = URLUtil.guessFileName(apkUrl, null, MIME_APK);
            if (fileName == null || fileName.trim().length() == 0 || !fileName.toLowerCase().endsWith(".apk")) {
                fileName = "obrerex_update.apk";
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            request.setTitle("元看影视新版安装包");
            request.setDescription("下载完成后，请在手机【文件管理】或【下载/Download】中手动安装");
            request.setMimeType(MIME_APK);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Files in the public Downloads folder are visible to file managers, which the
            // manual-install message depends on.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // getSystemService can return null, so this is checked before enqueue.
            if (dm == null) {
                showToast("无法启动系统下载器");
                return;
            }
            // The download continues in the system service after this returns, and the completion
            // notification comes from VISIBILITY_VISIBLE_NOTIFY_COMPLETED.
            dm.enqueue(request);
            showToast("已开始下载，完成后请到【下载/Download】打开 " + fileName + " 手动安装");
        } catch (Exception e) {
            showToast("更新下载失败：" + e.getMessage());
        }
    }

    /**
     * Used both to guess the file name and to tag the DownloadManager request.
     */
    static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * GET_SIGNATURES and the signatures field are deprecated, hence the suppression. Returns true
     * only when the archive's package name equals ours and both certificate arrays are non-empty
     * and equal as sets, so order and duplicates are ignored. Any exception counts as a mismatch.
     */
    @SuppressWarnings("deprecation")
    private boolean matchesInstalledSigner(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo returns null for a file that is not a readable package.
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] s = self.signatures;
            if (a == null || s == null || a.length == 0 || s.length == 0) return false;
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(s)));
        } catch (Exception e) {
            return false;
        }
    }

    void showToast(final String text) {
        // Callers run on the worker thread, so the toast is posted to the main looper.
        new Handler(getMainLooper()).post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }
}
