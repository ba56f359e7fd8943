/*
 * Stores practice exercises with their options, chosen answer, title, lesson and update time in
 * the practice table, and rebuilds them as AnsweredExercise objects. The question text identifies
 * a row: remove, updateTime and contains match on it, while add inserts without checking. Options
 * are written through joinOptions and read back by splitting on "|", so the two sides must use the
 * same separator.
 */
package sr.daiv.bits.nce.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Time;
import java.util.ArrayList;

import sr.daiv.bits.nce.book.AnsweredExercise;
import sr.daiv.bits.nce.book.Exercise;

public class PracticeDao {
    private BookDatabase dbHelper;

    public PracticeDao(Context context) {
        dbHelper = new BookDatabase(context);
    }

    /**
     * An empty table gives an empty list.
     */
    public ArrayList<AnsweredExercise> getAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<AnsweredExercise> collection = new ArrayList<AnsweredExercise>();
        Cursor cursor = db
                .rawQuery(
                        "select * from practice", null);
        while (cursor.moveToNext()) {
            // Column roles: practiceexplain holds the title, nce_lesson_artice the lesson and
            // up_datetime the update time.
            String question = cursor.getString(cursor.getColumnIndex("practice"));
            AnsweredExercise p = new AnsweredExercise(new Exercise(question));
            p.setAnswerIndex(cursor.getInt(cursor.getColumnIndex("practiceanswer")));
            p.setTitle(cursor.getString(cursor.getColumnIndex("practiceexplain")));
            int practiceoptionsNum=cursor.getInt(cursor.getColumnIndex("practiceoptionsNum"));
            p.setOptionCount(practiceoptionsNum);
            String practiceoptions=cursor.getString(cursor.getColumnIndex("practiceoptions"));
            // Options are stored joined by "|". split takes a regex, so the bar is escaped.
            // Trailing empty parts are kept, so "a|b|" yields three parts. The first
            // practiceoptionsNum parts are used.
            String[] options=practiceoptions.split("\\|", -1);
            // practiceoptionsNum must not exceed the number of split parts, or options[i] throws.
            // A null practiceoptions value would already fail at split.
            for(int i=0;i<practiceoptionsNum;i++){
                p.setOption(options[i],i);
            }
            p.setLesson(cursor.getString(cursor.getColumnIndex("nce_lesson_artice")));
            p.setUpdateTime(cursor.getString(cursor.getColumnIndex("up_datetime")));
            collection.add(p);
        }
        cursor.close();
        db.close();
        return collection;
    }

    /**
     * 删除练习
     */
    public void remove(String practice) {
        // Deletes every row with that question text.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from practice where practice=?"
                , new Object[]{practice});
        db.close();
    }

    /**
     * 添加练习
     */
    public void add(AnsweredExercise p) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // up_datetime is left out, so new rows take its default, an empty string.
        db.execSQL("insert into practice (practice,practiceoptions,practiceoptionsNum,practiceexplain," +
                        "practiceanswer,nce_lesson_artice)  values(?,?,?,?,?,?)"
                , new Object[]{p.getQuestion(),p.joinOptions(),p.getOptionCount(),p.getTitle(),p.getAnswerIndex(),p.getLesson()});
        db.close();
    }
    /**
     * Sets up_datetime for every row with the exercise's question. When isNull is true it writes
     * an empty string and never reads time. Otherwise it writes time's milliseconds as a decimal
     * string, for example "90000" for 90 seconds after the epoch.
     */
    public void updateTime(AnsweredExercise exercise,boolean isNull,Time time){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(isNull){
            db.execSQL("update practice set up_datetime = ? where practice = ?",
                    new String[]{ "",exercise.getQuestion()});
        }else{
            db.execSQL("update practice set up_datetime = ? where practice = ?",
                    new String[]{ String.valueOf(time.getTime()),exercise.getQuestion()});
        }

    }
    /**
     * Returns true when any row has exactly that question text.
     */
    public boolean contains(String practice) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean res = false;
        Cursor cursor = db
                .rawQuery("select * from practice where practice=?", new String[]{practice});
        while (cursor.moveToNext()) {
            res = true;
        }
        cursor.close();
        db.close();

        return res;
    }

}
