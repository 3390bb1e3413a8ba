/*
 * Robolectric tests that pin down what UpdateBridge must do in the game's update flow. The helpers
 * copy a prebuilt APK from the target folder into the download directory, set whether the app may
 * request installs, and capture the refusal message. install is expected to return 1 and start a
 * view intent on the provider's content URI when installs are allowed, or return 0 and open the
 * unknown-sources settings page when they are not. It must throw IllegalArgumentException for a
 * missing APK, the wrong package or the wrong version. The provider must serve only update.apk,
 * read-only, with a display name and size.
 */
package com.melvafen.ptdcupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateBridgeTest {
  /**
   * The provider URI that started intents and resolver queries are compared against.
   */
  private static final Uri APK =
    Uri.parse("content://com.melvafen.phaothudaichien.ptdcupdates/update.apk");

  /**
   * JUnit builds a new instance per test, so each test gets a fresh activity as its context.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

  /** Copies an APK that the build made with aapt to where the game writes update.apk. */
  private File download(final String name) throws Exception {
    // getDownloadDirectory returns a path string, so the file is built from it rather than from a
    // File.
    final File apk = new File(UpdateBridge.getDownloadDirectory(activity), "update.apk");
    // REPLACE_EXISTING lets a test overwrite an APK copied earlier in the same test.
    Files.copy(new File("target", name).toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return apk;
  }

  private void allowInstalls(final boolean allowed) {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /**
   * Returns only the message, because both refusals use the same exception type and differ only by
   * text.
   */
  private String refusal(final int expectedVersion) {
    return assertThrows(IllegalArgumentException.class,
      () -> UpdateBridge.install(activity, expectedVersion)).getMessage();
  }

  @Test public void downloadDirectoryIsCreatedInCache() throws Exception {
    final File directory = new File(activity.getCacheDir(), "ptdc-updates");
    // The path is compared in canonical form because that is the form getDownloadDirectory is
    // expected to return.
    assertEquals(directory.getCanonicalPath(), UpdateBridge.getDownloadDirectory(activity));
    assertTrue(directory.isDirectory());

    // Swapping the directory for a plain file of the same name makes it impossible to create, so
    // the call must fail with IOException.
    directory.delete();
    directory.createNewFile();
    assertThrows(IOException.class, () -> UpdateBridge.getDownloadDirectory(activity));
  }

  @Test public void installStartsInstallerOnProvidedApk() throws Exception {
    download("v390.apk");
    allowInstalls(true);
    // A result of 1 means the installer was launched.
    assertEquals(1, UpdateBridge.install(activity, 390));

    final Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(APK, started.getData());
    assertEquals("application/vnd.android.package-archive", started.getType());
    // Without the read grant the installer could not open the content URI.
    assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test public void installAsksForPermissionFirst() throws Exception {
    download("v390.apk");
    allowInstalls(false); // Robolectric keeps it across tests.
    // A result of 0 means the settings page was opened instead of the installer.
    assertEquals(0, UpdateBridge.install(activity, 390));

    final Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
    assertEquals(Uri.parse("package:com.melvafen.phaothudaichien"), started.getData());
  }

  // Robolectric caches a parsed APK by its path for the test, so each test below reads only one.
  @Test public void installRefusesMissingApkOrAnotherPackage() throws Exception {
    allowInstalls(true);
    // Before any download the file is absent, and this is reported as a wrong package.
    assertEquals("Wrong APK package", refusal(390));
    download("other.apk");
    assertEquals("Wrong APK package", refusal(390));
  }

  @Test public void installRefusesUnexpectedVersion() throws Exception {
    allowInstalls(true);
    download("v390.apk");
    assertEquals("Wrong APK version", refusal(391));
  }

  @Test public void installRefusesVersionNotNewerThanInstalled() throws Exception {
    allowInstalls(true);
    download("app.apk");
    // The test expects app.apk to be refused with the version error because it is not newer than
    // the installed app.
    assertEquals("Wrong APK version", refusal(389));
  }

  @Test public void providerServesUpdateReadOnly() throws Exception {
    final File apk = download("v390.apk");
    final ContentResolver resolver = activity.getContentResolver();
    try (Cursor cursor = resolver.query(APK, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // No projection: display name, then size.
      assertEquals("PhaoThuDaiChien-update.apk", cursor.getString(0));
      // Column 1 must match the copied file's length in bytes.
      assertEquals(apk.length(), cursor.getLong(1));
    }

    try (InputStream in = resolver.openInputStream(APK)) {
      assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
    }

    // Opening in mode "w" must fail, which keeps the served file read-only.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(APK, "w"));
  }

  @Test public void providerRefusesOtherPathsAndMissingFile() throws Exception {
    download("v390.apk");
    final ContentResolver resolver = activity.getContentResolver();
    final Uri other = Uri.parse("content://com.melvafen.phaothudaichien.ptdcupdates/other.apk");
    // An unknown path yields a null cursor rather than an empty one.
    assertNull(resolver.query(other, null, null, null, null));
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(other, "r"));

    // Deleting the file tests how the provider behaves once the download is gone.
    new File(UpdateBridge.getDownloadDirectory(activity), "update.apk").delete();
    assertNull(resolver.query(APK, null, null, null, null));
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(APK, "r"));
  }
}
