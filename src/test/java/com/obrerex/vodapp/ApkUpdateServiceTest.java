/*
 * Robolectric tests driving ApkUpdateService against the Python backend stub. update starts the
 * service through an intent and waits for the toast that ends its work; each test then checks the
 * downloaded file under the app's external Download folder and the next activity the app started.
 * The first test shows an archive whose signer does not match the installed app is deleted and
 * never reaches the installer, then that a matching signer yields the installer intent; the others
 * cover an HTTP failure, a blank url and the manual DownloadManager path.
 */
package com.obrerex.vodapp;

import static com.obrerex.vodapp.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    File apk;

    @BeforeClass public static void up() throws Exception { Backend.start(); }
    @AfterClass public static void down() { Backend.stop(); }
    @Before public void direct() throws Exception {
        Backend.direct();
        // The path the service downloads to; tests assert on its existence afterwards.
        apk = new File(new File(app.getExternalFilesDir(null), "Download"), "obrerex_update.apk");
    }

    /** Starts the service by an intent as the app does, and waits for the toast that ends its work. */
    static void update(String url, String toast) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ApkUpdateService.class).putExtra("url", url);
        // startCommand with flags 0 and start id 1 delivers the intent as the system would.
        Robolectric.buildIntentService(ApkUpdateService.class, i).create().startCommand(0, 1);
        // until idles the main looper while polling, so a toast posted from the service's work is
        // seen.
        until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Points at the stub's /files/ route; a name the stub lacks gives a 404.
     */
    static String url(String file) { return "http://127.0.0.1:" + Backend.port + "/files/" + file; }

    @Test
    public void onlyAnArchiveSignedLikeTheInstalledAppReachesTheInstaller() throws Exception {
        // With no signer set up yet the check fails, and the assertions that follow show the file
        // was removed and no activity was started.
        update(url("update.apk"), "更新失败：安装包签名校验未通过");
        assertFalse(apk.exists());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The test's own setup of the installed app's signer, and an archive that Robolectric reads as signed alike.
        PackageManager pm = app.getPackageManager();
        PackageInfo self = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        self.signatures = new Signature[] {new Signature("0a0b0c")};
        shadowOf(pm).installPackage(self);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature("0a0b0c")};
        // The archive info is keyed on the exact path the service writes to, so it must match apk.
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        update(url("update.apk"), "下载完成，正在打开安装页面");
        assertTrue(apk.exists());
        Intent install = shadowOf(app).getNextStartedActivity();
        // The authority is the package name plus ".fileprovider", as ApkInstaller builds it, and
        // the type is the package-archive MIME.
        assertEquals(Intent.ACTION_VIEW + " content://com.obrerex.vodapp.fileprovider/update/obrerex_update.apk application/vnd.android.package-archive",
                install.getAction() + " " + install.getDataString() + " " + install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadsLeaveNoFile() {
        // A 404 from the stub ends in an error toast carrying the status, and no partial file is
        // left behind.
        update(url("missing.apk"), "下载失败：HTTP 404");
        assertFalse(apk.exists());
        // A blank url is rejected before any request is made.
        update(" ", "更新地址为空");
    }

    @Test
    public void anotherBuildHandsTheUrlToTheDownloadManager() {
        ApkUpdateService service = Robolectric.setupService(ApkUpdateService.class);
        service.downloadForManualInstall(url("update.apk"));
        // Idling the main looper lets the toast posted by downloadForManualInstall show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已开始下载，完成后请到【下载/Download】打开 update.apk 手动安装", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 is the first one enqueued, and it must carry the given url unchanged.
        assertEquals(url("update.apk"), shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }
}
