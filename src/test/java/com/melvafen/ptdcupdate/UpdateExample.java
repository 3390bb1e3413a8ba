/*
 * Stands in for the game: it copies the APK named by the apk property into the download directory
 * and calls install with the version property. Each started intent is printed. On a result of 0 it
 * grants install permission, as a user would, and calls install again. It then reads the APK back
 * through the intent's URI, as the installer does. A refusal prints its message instead of failing
 * the run.
 */
package com.melvafen.ptdcupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity game's part, which is not rebuilt here:
 * mvn -q test -Dtest=UpdateExample -Dapk=FILE -Dversion=CODE
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
  @Test public void update() throws Exception {
    final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    final String directory = UpdateBridge.getDownloadDirectory(activity);
    System.out.println("Download folder: " + directory);
    // A missing apk property gives a null path, and the File constructor throws.
    Files.copy(new File(System.getProperty("apk")).toPath(), new File(directory, "update.apk").toPath(),
      StandardCopyOption.REPLACE_EXISTING);

    // A missing or non-numeric version property throws NumberFormatException before install is
    // called.
    final int version = Integer.parseInt(System.getProperty("version"));
    try {
      int result = UpdateBridge.install(activity, version);
      Intent started = print(activity, result);
      if (result == 0) {
        // The user allows installs in Settings, and the game calls again.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        result = UpdateBridge.install(activity, version);
        started = print(activity, result);
      }

      // Android's installer reads the update through the granted URI.
      final Uri apk = started.getData();
      try (Cursor cursor = activity.getContentResolver().query(apk, null, null, null, null)) {
        // The columns come in the order display name, then size, as the provider test expects.
        cursor.moveToFirst();
        System.out.println("Installer sees " + cursor.getString(0) + ", " + cursor.getLong(1) + " bytes");
      }

      try (InputStream in = activity.getContentResolver().openInputStream(apk)) {
        System.out.println("Installer read " + in.readAllBytes().length + " bytes");
      }
    } catch (final IllegalArgumentException refused) {
      System.out.println(refused.getMessage());
    }
  }

  private static Intent print(final Activity activity, final int result) {
    // getNextStartedActivity consumes the intent, so the retry prints the intent it started rather
    // than the first one again.
    final Intent started = shadowOf(activity).getNextStartedActivity();
    System.out.println("install: " + result + ", started " + started.getAction() + " "
      + started.getData() + " " + started.getType());
    return started;
  }
}
