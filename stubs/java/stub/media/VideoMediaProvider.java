/*
 * Stand-in for the system's media store and media scanner (Robolectric has neither): a provider
 * for the authority "media" that keeps the video table of MediaStore.Video.Media in a real SQLite
 * table, runs the caller's own selection and order on it, and answers the platform's scan call
 * ("scan_file", which MediaScannerConnection.scanFile makes) by indexing the file: path, title,
 * MIME type, size, duration (as MediaMetadataRetriever reads it) and the dates. The host's tests
 * and examples register it for "media" with Robolectric.setupContentProvider, in place of
 * Robolectric's own fake media store (which indexes only its standard folders).
 */
package stub.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video.Media;

import java.io.File;
import java.net.URLConnection;

public class VideoMediaProvider extends ContentProvider {
    private static final String TABLE = "video";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = getContext().openOrCreateDatabase("media.db", Context.MODE_PRIVATE, null);
        db.execSQL("create table if not exists " + TABLE + " (" + Media._ID + " integer primary key autoincrement, "
                + Media.DATA + " text, " + Media.TITLE + " text, " + Media.MIME_TYPE + " text, " + Media.SIZE
                + " integer, " + Media.DURATION + " integer, " + Media.DATE_ADDED + " integer, "
                + Media.DATE_MODIFIED + " integer, " + Media.BUCKET_ID + " text, " + Media.MINI_THUMB_MAGIC
                + " integer)");
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg);
        db.delete(TABLE, Media.DATA + "=?", new String[] { file.getAbsolutePath() });
        Uri uri = null;
        if (file.isFile()) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            ContentValues values = new ContentValues();
            values.put(Media.DATA, file.getAbsolutePath());
            values.put(Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
            values.put(Media.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(Media.SIZE, file.length());
            values.put(Media.DURATION, duration(file));
            values.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(Media.DATE_MODIFIED, file.lastModified() / 1000);
            values.put(Media.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
            uri = insert(Media.EXTERNAL_CONTENT_URI, values);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    private static long duration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException notMedia) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/video";
    }
}
