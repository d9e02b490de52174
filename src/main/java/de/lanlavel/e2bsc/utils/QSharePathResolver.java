package de.lanlavel.e2bsc.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Resolves a content URI to the file behind it, where the provider tells it.
 */
public class QSharePathResolver
{
    /**
     * The provider's _data column for the URI, or null when it has none or refuses the query.
     */
    public static String getRealPathFromURI(Context context, Uri uri)
    {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null))
        {
            int dataIndex = cursor == null ? -1 : cursor.getColumnIndex(projection[0]);
            if (dataIndex >= 0 && cursor.moveToFirst()) return cursor.getString(dataIndex);
        }
        catch (RuntimeException e)
        {
            // Providers that have no such column may refuse the projection.
            e.printStackTrace();
        }
        return null;
    }
}
