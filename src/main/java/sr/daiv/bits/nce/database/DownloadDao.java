/*
 * Saves and reads download positions per thread in the filedown table. Each row's id is bookId *
 * 10 + threadId, and each row also carries the path after BookAssets.toLocalUrl. Every method
 * applies that mapping, so stored paths and looked-up paths match. All methods are synchronized on
 * the instance, so callers that share one DownloadDao never interleave their database work.
 */
package sr.daiv.bits.nce.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import sr.daiv.bits.nce.util.BookAssets;

public class DownloadDao {
    private BookDatabase dbHelper;
    /**
     * Thread ids 1 to threadCount are the ones getProgress looks up.
     */
    private int threadCount;

    public DownloadDao(Context context, int threadCount) {
        this.threadCount = threadCount;
        dbHelper = new BookDatabase(context);
    }

    /**
     * 获取指定url的每条线程的下载进度
     */
    public synchronized Map<Integer, Integer> getProgress(String path, int bookId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        // For bookId 3 and thread 2 the id is 32, so ids stay distinct across books only while
        // thread ids run from 1 to 9. Threads with no row are left out, so the map can hold fewer
        // than threadCount entries or none.
        for (int i = 1; i <= threadCount; i++) {
            Cursor cursor = db
                    .rawQuery("select threadid, position from filedown where downpath=? and id=?", new String[]{BookAssets.toLocalUrl(path),String.valueOf(bookId*10+i)});
            if (cursor.moveToFirst()) {
                map.put(cursor.getInt(cursor.getColumnIndex("threadid")), cursor.getInt(cursor.getColumnIndex("position")));
            }
            cursor.close();
        }
        db.close();
        return map;
    }


    /**
     * 删除url的下载记录
     */
    public synchronized void clearProgress(String path) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes the rows for that path across all threads and all book ids.
        db.execSQL("delete from filedown where downpath=?", new Object[]{BookAssets.toLocalUrl(path)});
        db.close();
    }

    /**
     * 按url和线程id更新每条线程的下载进度
     */
    public synchronized void updatePositions(String path, Map<Integer, Integer> map) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All updates commit together or not at all. Rows are matched by path and thread id, not
        // by id.
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                db.execSQL("update filedown set position=? where downpath=? and threadid=?", new Object[]{entry.getValue(), BookAssets.toLocalUrl(path), entry.getKey()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * 保存每条线程的下载进度，记录已存在时改为更新
     */
    public synchronized void saveProgress(String path, Map<Integer, Integer> map, int bookId) {
        // The inserts run in one transaction. If an id already exists, the primary key raises
        // SQLiteConstraintException and every entry is then updated by id instead. Rows inserted
        // before the clash remain, both parts commit together, and the update leaves downpath as
        // stored.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                db.execSQL("insert into filedown(id,downpath, threadid, position) values(?,?,?,?)", new Object[]{bookId * 10 + entry.getKey(), BookAssets.toLocalUrl(path), entry.getKey(), entry.getValue()});
            }
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                int id = bookId * 10 + entry.getKey();
                db.execSQL("update filedown set position=? , threadid=? where id = ?", new Object[]{entry.getValue(), entry.getKey(), id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }



}
