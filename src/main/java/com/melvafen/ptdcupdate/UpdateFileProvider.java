/*
 * Serves the single update APK from the app cache as read-only content for the package installer.
 * apk() maps only the path /update.apk to cache/ptdc-updates/update.apk and fails when that file
 * is absent. openFile and query both resolve through it, and query returns null where openFile
 * would throw. insert, delete and update always throw, so nothing can be written through this
 * provider.
 */
package com.melvafen.ptdcupdate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {

  @Override public boolean onCreate() {
    return true;
  }

  /**
   * Any path other than exactly /update.apk, or an absent file, raises FileNotFoundException.
   */
  private File apk(final Uri uri) throws FileNotFoundException {
    if (!"/update.apk".equals(uri.getPath())) {
      throw new FileNotFoundException("Unknown update");
    }

    final File apk = new File(getContext().getCacheDir(), "ptdc-updates/update.apk");
    if (!apk.isFile()) {
      throw new FileNotFoundException("Update missing");
    }

    return apk;
  }

  @Override public ParcelFileDescriptor openFile(final Uri uri, final String mode)
      throws FileNotFoundException {
    // Only mode "r" is accepted; "w" or "rw" fails even when the file exists.
    if (!"r".equals(mode)) {
      throw new FileNotFoundException("Read only");
    }

    return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(final Uri uri, String[] projections, final String selection,
      final String[] arguments, final String order) {
    try {
      final File apk = apk(uri);
      // A null projection defaults to the display name and size columns.
      if (projections == null) {
        projections = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      }

      final MatrixCursor cursor = new MatrixCursor(projections);
      final Object[] values = new Object[projections.length];
      // Requested columns other than display name and size are left null in the single row.
      for (int index = 0; index < projections.length; index++) {
        if (OpenableColumns.DISPLAY_NAME.equals(projections[index])) {
          values[index] = "PhaoThuDaiChien-update.apk";
        } else if (OpenableColumns.SIZE.equals(projections[index])) {
          // Size is the file length in bytes at the time of the query.
          values[index] = apk.length();
        }
      }

      cursor.addRow(values);
      return cursor;
    } catch (final FileNotFoundException error) {
      // An unknown path or missing file gives a null cursor instead of an exception.
      return null;
    }
  }

  @Override public String getType(final Uri uri) {
    // The same APK MIME type is returned for every URI, including unknown paths.
    return "application/vnd.android.package-archive";
  }

  @Override public Uri insert(final Uri uri, final ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(final Uri uri, final String selection, final String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(final Uri uri, final ContentValues values, final String selection,
      final String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
