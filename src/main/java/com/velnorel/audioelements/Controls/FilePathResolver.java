/*
 * Turns a content, document or file Uri into a filesystem path string, or null when no path can be
 * found. resolve first handles document Uris on KitKat and newer, choosing a branch by the
 * provider authority that the three is...Document helpers test. Other Uris are handled by their
 * scheme. Every provider lookup goes through queryDataColumn, which asks the content resolver for
 * the DATA column of the first matching row.
 */
package com.velnorel.audioelements.Controls;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Class used to obtain a file path from file provider uri
 */
public class FilePathResolver {

    /**
     * Resolve absolute file path from provided uri
     * @param context context
     * @param uri uri
     * @return resolved path
     */
    public static String resolve(Context context, Uri uri){
        // Document Uris are only recognized from API 19; below that, or for a non-document Uri,
        // the scheme checks further down decide.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)){
            if(isExternalStorageDocument(uri)){
                final String docId = DocumentsContract.getDocumentId(uri);
                // The ID is split at the colon into a volume type and a relative path: for an ID
                // like primary:Music/a.mp3 the result is the external storage directory followed
                // by /Music/a.mp3.
                final String[] split = docId.split(":");
                final String type = split[0];

                // Only the primary volume is mapped; any other volume falls through to the final
                // return null.
                if("primary".equalsIgnoreCase(type)){
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if(isDownloadsDocument(uri)){
                final String id = DocumentsContract.getDocumentId(uri);
                // Only a numeric download document ID is resolved; other IDs give null.
                try {
                    // The numeric ID becomes the last path segment of the public downloads Uri,
                    // and that row's DATA column is the path.
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            else if(isMediaDocument(uri)){
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri = null;
                if("image".equals(type)){
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if("video".equals(type)){
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if("audio".equals(type)){
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // Other media types give null. The row is picked by _id, using the part of the
                // document ID after the colon.
                if (contentUri == null) {
                    return null;
                }
                return queryDataColumn(context, contentUri, "_id=?", new String[] {split[1]});
            }
        }
        else if("content".equalsIgnoreCase(uri.getScheme())){
            // A plain content Uri is queried as is with no selection, so the first row it yields
            // supplies the path.
            return queryDataColumn(context, uri, null, null);
        }
        else if("file".equalsIgnoreCase(uri.getScheme())){
            // A file Uri already carries a filesystem path.
            return uri.getPath();
        }

        return null;
    }

    /**
     * Returns DATA from the first row matched by uri and selection. It returns null when the query
     * gives no cursor or no rows, or when getColumnIndexOrThrow throws IllegalArgumentException
     * because the column is missing.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs){
        Cursor cursor = null;
        String colData = MediaStore.MediaColumns.DATA;
        String[] projection = new String[] {colData};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()){
                int colIdx = cursor.getColumnIndexOrThrow(colData);
                return cursor.getString(colIdx);
            }

        } catch (IllegalArgumentException e) {
            return null;
        }
        finally {
            // The finally block closes the cursor on every path, including the returns inside the
            // try.
            if(cursor != null)cursor.close();
        }
        return null;
    }

    /**
     * Each helper compares only the Uri authority; the format of the document ID is not checked
     * here.
     */
    public static boolean isExternalStorageDocument(Uri uri){
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri){
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri){
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
