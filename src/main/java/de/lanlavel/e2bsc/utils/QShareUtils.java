package de.lanlavel.e2bsc.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads shared content through a ContentResolver for QShareActivity.
 */
public class QShareUtils
{
    /**
     * The provider's DISPLAY_NAME for the content, or null when it gives none.
     */
    public static String getContentName(ContentResolver cr, Uri uri)
    {
        try (Cursor cursor = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null))
        {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            return nameIndex < 0 ? null : cursor.getString(nameIndex);
        }
    }

    /**
     * Copies the content into dir, named by its display name, else by the URI's last path segment
     * with the extension of its MIME type. Returns the copy's absolute path, or null when the
     * content can't be read or the copy can't be written.
     */
    public static String createFile(ContentResolver cr, Uri uri, String dir)
    {
        String name = getContentName(cr, uri);
        if (name == null)
        {
            name = uri.getLastPathSegment();
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
            if (extension != null) name += "." + extension;
        }
        // The name comes from the sending app: only its last part is used, so the copy stays in dir.
        File file = new File(dir, new File(name).getName());

        try (InputStream in = cr.openInputStream(uri))
        {
            if (in == null) return null;
            try (OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
        }
        catch (IOException | SecurityException e)
        {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
