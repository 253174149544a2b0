package org.dorvolia.weil.txtreader;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.util.List;

/**
 * Maps a uri of the external storage documents provider to a file path, for BaseActivity's file
 * access.
 */
public final class PathUtils {

    /**
     * "content://com.android.externalstorage.documents/tree/primary%3ABooks" gives
     * "<external storage>/Books". When the uri also names a document (".../tree/X/document/Y"), or
     * is a single document uri (".../document/Y"), the path of that document is given. Volumes
     * other than "primary" are taken as /storage/<volume id>. Other uris give null.
     */
    public static String getFullPathFromTreeUri(Uri uri, Context context) {
        if (uri == null || !"com.android.externalstorage.documents".equals(uri.getAuthority())) {
            return null;
        }
        // Path segments come back decoded, so "primary%3ABooks%2Fa.txt" reads "primary:Books/a.txt".
        List<String> segments = uri.getPathSegments();
        String documentId;
        if (segments.size() >= 4 && segments.get(0).equals("tree") && segments.get(2).equals("document")) {
            documentId = segments.get(3);
        } else if (segments.size() >= 2 && (segments.get(0).equals("tree") || segments.get(0).equals("document"))) {
            documentId = segments.get(1);
        } else {
            return null;
        }

        // A document id is "<volume>:<path inside the volume>".
        int colon = documentId.indexOf(':');
        String volume = colon >= 0 ? documentId.substring(0, colon) : documentId;
        String path = colon >= 0 ? documentId.substring(colon + 1) : "";
        String volumePath;
        if (volume.equalsIgnoreCase("primary")) {
            volumePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            volumePath = "/storage/" + volume;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.equals("") ? volumePath : volumePath + "/" + path;
    }
}
