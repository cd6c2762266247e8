package com.obrerex.vodapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens the system installer for a downloaded package. The file is handed over as a content URI
 * of this app's FileProvider with a read grant, as newer targets refuse a bare file:// URI.
 */
public class ApkInstaller {
    public static void install(Context context, File apk) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, ApkUpdateService.MIME_APK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(i);
    }
}
