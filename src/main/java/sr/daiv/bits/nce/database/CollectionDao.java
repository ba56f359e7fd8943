/*
 * Stores favourites in the collection table as pairs of lessonbook and lessonname, read back as
 * Translation objects whose text and translation hold those two values. remove and contains match
 * on lessonname, while add inserts without checking for duplicates.
 */
package sr.daiv.bits.nce.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import sr.daiv.bits.nce.book.Translation;

@SuppressLint("UseSparseArrays")
public class CollectionDao {
    private BookDatabase dbHelper;

    public CollectionDao(Context context) {
        dbHelper = new BookDatabase(context);
    }

    /**
     * Rows are returned in the table's natural order, and an empty table gives an empty list.
     */
    public ArrayList<Translation> getAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<Translation> collection = new ArrayList<Translation>();
        Cursor cursor = db
                .rawQuery(
                        "select * from collection", null);
        while (cursor.moveToNext()) {
            Translation lesson = new Translation();
            lesson.setText(cursor.getString(cursor.getColumnIndex("lessonbook")));
            lesson.setTranslation(cursor.getString(cursor.getColumnIndex("lessonname")));
            collection.add(lesson);
        }
        cursor.close();
        db.close();
        return collection;
    }

    /**
     * 从收藏中删除
     */
    public void remove(String lessonname) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every row with that name, including duplicates.
        db.execSQL("delete from collection where lessonname=?"
                , new Object[]{lessonname});
        db.close();
    }

    /**
     * 添加到收藏中
     */
    public void add(String lessonbook, String lessonname) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("insert into collection (lessonbook,lessonname)  values(?,?)"
                , new Object[]{lessonbook,lessonname});
        db.close();
    }

    /**
     * Returns true when at least one row has that name. The loop walks every match, although the
     * first one already decides the result.
     */
    public boolean contains(String lessonname) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean res = false;
        Cursor cursor = db
                .rawQuery("select * from collection where lessonname=?", new String[]{lessonname});
        while (cursor.moveToNext()) {
            res = true;
        }
        cursor.close();
        return res;
    }
}
