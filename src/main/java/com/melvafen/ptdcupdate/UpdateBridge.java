/*
 * Prepares a cache folder for a downloaded update and hands a checked APK to the system installer.
 * getDownloadDirectory creates and returns the folder, and install then expects the APK as
 * update.apk inside that same folder. install checks the APK's package name and version. It then
 * either sends the user to the unknown-sources settings and returns 0, or launches the installer
 * on a content URI whose path matches the file UpdateFileProvider serves and returns 1.
 */
package com.melvafen.ptdcupdate;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;

public final class UpdateBridge {

  /**
   * Returns the canonical path of cache/ptdc-updates, the folder install reads from; throws
   * IOException only when the folder is absent and mkdirs fails.
   */
  public static String getDownloadDirectory(final Activity activity) throws Exception {
    final File directory = new File(activity.getCacheDir(), "ptdc-updates");

    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Cannot create update cache");
    }

    return directory.getCanonicalPath();
  }

  public static int install(final Activity activity, final int expectedVersion) throws Exception {
    final File apkFile = new File(activity.getCacheDir(), "ptdc-updates/update.apk");
    final PackageInfo downloaded =
      activity.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
    // A null result means the file is missing or cannot be parsed as an APK.
    if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)) {
      throw new IllegalArgumentException("Wrong APK package");
    }

    // From API 28 the version code is read as a long, otherwise from the older int field.
    final long downloadedVersion =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? downloaded.getLongVersionCode() : downloaded.versionCode;
    final PackageInfo installed =
      activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    final long installedVersion =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? installed.getLongVersionCode() : installed.versionCode;
    // The downloaded version must equal expectedVersion exactly and exceed the installed one; e.g.
    // expected 390, downloaded 390, installed 389 passes, while downloaded 389 fails.
    if (downloadedVersion != expectedVersion || downloadedVersion <= installedVersion) {
      throw new IllegalArgumentException("Wrong APK version");
    }

    // From API 26, without install permission, the per-app settings screen opens and 0 tells the
    // caller nothing was installed yet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) {
      activity.startActivity(new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + activity.getPackageName())));
      return 0;
    }

    final Uri apk = Uri.parse("content://" + activity.getPackageName() + ".ptdcupdates/update.apk");
    final Intent install = new Intent(Intent.ACTION_VIEW);
    install.setDataAndType(apk, "application/vnd.android.package-archive");
    // The clip data repeats the URI so the read grant below reaches the installer.
    install.setClipData(ClipData.newRawUri("Pháo Thủ Đại Chiến — Cập nhật", apk));
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    activity.startActivity(install);
    return 1;
  }
}
