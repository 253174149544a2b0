package org.dorvolia.weil.txtreader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * Finds the file path behind a uri, so BaseActivity's file access can read the file directly.
 * Callers fall back to the content resolver when the result is null or unreadable.
 */
public class MagicFileChooser {

    /**
     * file:// gives its path; external storage documents go through PathUtils; a downloads
     * document with a "raw:" id gives the path in that id; any other content uri gives its
     * provider's "_data" column when it has one. Otherwise null.
     */
    public static String getAbsolutePathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            return PathUtils.getFullPathFromTreeUri(uri, context);
        }
        if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
            String documentId = uri.getLastPathSegment();
            if (documentId != null && documentId.startsWith("raw:")) {
                return documentId.substring(4);
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("_data");
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The File for getAbsolutePathFromUri, or null when no path is found.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        String path = getAbsolutePathFromUri(context, uri);
        return path == null ? null : new File(path);
    }
}
