/*
 * Stores watched videos in one SQLite table named video, one row per VideoItem, and reads them
 * back sorted by id, highest first. addToHistory checks isInHistory before inserting, so it keeps
 * at most one row per id; removeFromHistory and clearHistory delete rows. Each method opens the
 * database through the helper, and most close it afterwards, so the helper reopens it on the next
 * call.
 */
package com.telvidor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class HistoryDatabase extends SQLiteOpenHelper {

    String[] columns = {
            "id", "name",
            "videoUrl", "video_url_new", "Video_thumb_new", "url"};

    /**
     * Database file historyDB at schema version 1; raising that number runs onUpgrade, which drops
     * the table and all stored history with it.
     */
    public HistoryDatabase(Context context) {
        super(context, "historyDB", null, 1);
    }

    /**
     * Columns are read by position, so their order must match the CREATE TABLE in onCreate: id,
     * name, videoUrl, video_url_new, Video_thumb_new, url. Because id is TEXT the sort compares
     * strings, so id 9 comes before id 10. An empty table gives an empty list.
     */
    public ArrayList<VideoItem> loadHistory() {
        ArrayList<VideoItem> personList = new ArrayList<VideoItem>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM video order by id desc", null);
        if (cursor.moveToFirst()) {
            do {
                VideoItem video = new VideoItem();
                video.setId(cursor.getString(0));
                video.setName(cursor.getString(1));
                video.setVideoUrl(cursor.getString(2));
                video.setVideoUrlNew(cursor.getString(3));
                video.setThumbnailNew(cursor.getString(4));
                video.setUrl(cursor.getString(5));
                personList.add(video);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return personList;
    }

    /**
     * Returns false and writes nothing when a row with this id already exists; returns true after
     * inserting.
     */
    public boolean addToHistory(VideoItem video) {
        if (!isInHistory(video.getId())) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("id", video.getId());
            values.put("name", video.getName());
            values.put("videoUrl", video.getVideoUrl());
            values.put("video_url_new", video.getVideoUrlNew());
            values.put("Video_thumb_new", video.getThumbnailNew());
            values.put("url", video.getUrl());

            db.insert("video", null, values);
            db.close(); // Closing database connection

            return true;
        }
        return false;

    }

    /**
     * String.valueOf turns a null id into the text null, so a null id matches only rows whose id
     * is that text.
     */
    public boolean isInHistory(String videoId) {
        String query = "SELECT  * FROM video WHERE id=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(videoId)});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public void clearHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from video");
        db.close();
    }

    public void removeFromHistory(String videoId) {
        String query = "DELETE FROM video WHERE id=?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(query, new Object[]{String.valueOf(videoId)});
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS video (id TEXT,name TEXT,videoUrl TEXT,video_url_new TEXT,Video_thumb_new TEXT,url TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS video");
        // Create tables again
        onCreate(db);
    }
}
