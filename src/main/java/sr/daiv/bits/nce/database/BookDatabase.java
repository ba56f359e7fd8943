/*
 * Keeps lesson records for the four NCE series in the books table, and opens the same NCEBOOKS.db
 * file that CollectionDao, DownloadDao and PracticeDao use. initBooks seeds six lesson groups per
 * series and loadBooks reads them back sorted by tt. updateStatus, queryStatus and refreshStatus
 * keep the ss column in step with whether a group's mp3 is present under AppConfig.cacheDir. Every
 * public method opens the database with getWritableDatabase, and most of them close it before
 * returning.
 */
package sr.daiv.bits.nce.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.LinkedList;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.Lesson;
import sr.daiv.bits.nce.book.Series;
import sr.daiv.bits.nce.util.BookAssets;

public class BookDatabase extends SQLiteOpenHelper {


    public BookDatabase(Context context) {
        // Opens the file NCEBOOKS.db at schema version 2. A missing file goes through onCreate,
        // and an existing version 1 file goes through onUpgrade.
        super(context, "NCEBOOKS.db", null, 2);
    }

    /**
     * Returns "1" when the group's mp3 is in the cache and "0" otherwise. The file number is the
     * length, halved when the series name ends in "1", and padded with zeros. For example, NCE1
     * with length 24 gives 12 and the path cacheDir/NCE1/NCE1012.mp3, while NCE3 with length 30
     * gives NCE3030.mp3.
     */
    private String fileStatus(String series, int index, int length) {
        String status;
        int i = series.endsWith("1") ? length / 2 : length;
        String fileName;
        if (i < 10) {
            fileName = series + "00" + i;
        } else {
            fileName = series + "0" + i;
        }
        File file = new File(AppConfig.cacheDir + "/" + series + "/"
                + fileName + ".mp3");
        boolean exists = file.exists();
        if (exists) {
            status = "1";
        } else {
            status = "0";

        }
        return status;
    }

    /**
     * Writes the lesson's status into ss for every row whose nce is the series name and whose ff
     * is the lesson index.
     */
    public void updateStatus(Lesson lesson) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("update books set ss = ? where nce = ? and ff =?",
                new String[]{String.valueOf(lesson.getStatus()), lesson.getSeries().name(), String.valueOf(lesson.getIndex())});
        db.close();
    }

    public LinkedList<Lesson>[] loadBooks()

    {
        // Slot i-1 holds series NCEi, so Series.valueOf needs constants named NCE1 to NCE4.
        LinkedList<Lesson>[] lessons = new LinkedList[4];
        SQLiteDatabase db = getWritableDatabase();
        String[] visibleColumns = new String[]{"ss", "ff", "tt", "uu"};
        for (int i = 1; i <= 4; i++) {
            String nce = "NCE" + i;
            lessons[i - 1] = new LinkedList<Lesson>();
            // Returns the rows of one series sorted by tt, which initBooks fills with each group's
            // last lesson number.
            Cursor cursor = db.query("books", visibleColumns, " nce = ?", new String[]{nce}, null, null, "tt", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int ssIndex = cursor.getColumnIndex("ss");
                int ffIndex = cursor.getColumnIndex("ff");
                int ttIndex = cursor.getColumnIndex("tt");
                int uuIndex = cursor.getColumnIndex("uu");
                // The constructor arguments follow the column order ss, ff, tt, uu.
                Lesson lesson = new Lesson(Series.valueOf(nce),
                        cursor.getInt(ssIndex),
                        cursor.getInt(ffIndex),
                        cursor.getInt(ttIndex),
                        cursor.getString(uuIndex));
                lessons[i - 1].add(lesson);
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return lessons;
    }


    /**
     * Reads ss for the lesson's series and index as a string. It returns "0" when no row matches,
     * so a missing row counts as not downloaded.
     */
    public String queryStatus(Lesson lesson) {
        SQLiteDatabase db = getWritableDatabase();
        String ss = "0";
        Cursor cursor = db.rawQuery("select ss from books where nce =? and ff =?", new String[]{lesson.getSeries().name(), String.valueOf(lesson.getIndex())});
        if (cursor.moveToFirst()) {
            ss = cursor.getString(cursor.getColumnIndex("ss"));
        }
        cursor.close();
        return ss;
    }

    /**
     * Inserts rows without checking for existing ones, so a second call doubles every group in the
     * table and in later loadBooks results.
     */
    public LinkedList<Lesson>[] initBooks() {
        LinkedList<Lesson>[] lessons = new LinkedList[4];
        SQLiteDatabase db = getWritableDatabase();
        String ss;
        for (int i = 1; i <= 4; i++) {
            lessons[i - 1] = new LinkedList<Lesson>();
            int n = 0;
            // n is the number of lessons per group. Six groups cover lessons 1 to 144 for NCE1, 1
            // to 96 for NCE2, 1 to 60 for NCE3 and 1 to 48 for NCE4.
            switch (i) {
                case 1:
                    n = 24;
                    break;
                case 2:
                    n = 16;
                    break;
                case 3:
                    n = 10;
                    break;
                case 4:
                    n = 8;
                    break;
                default:
                    n = 0;
                    break;
            }
            for (int k = 0; k < 6; k++) {

                // For i = 2 and k = 1 the group spans lessons 17 to 32, and the remote file name
                // ends in 2_17_32.hj before toLocalUrl maps it.
                Lesson lesson = new Lesson(Series.values()[i - 1], 0, n * k + 1, n * (k + 1), BookAssets.toLocalUrl("http://f1.m.hjfile.cn/resource/nce/android/all/" + i + "_" + (n * k + 1) + "_" + (n * k + n) + ".hj"));
                ss = "0";
                // Any failure while checking the cache leaves ss as "0", and seeding continues.
                try {
                    ss = fileStatus(lesson.getSeries().toString(), lesson.getIndex(), lesson.getLength());
                } catch (Exception e) {

                }


                // The lesson was built with status 0, so one toggle brings its in-memory status in
                // line with the "1" written to the row.
                if ("1".equals(ss)) {
                    lesson.toggleStatus();
                }
                // ss is bound as text into an integer column, and SQLite's integer affinity stores
                // "0" and "1" as numbers.
                db.execSQL("insert into books ( nce , ss , ff , " +
                        "tt , uu ) values(?,?,?,?,?) ", new String[]{lesson.getSeries().toString(), ss, String.valueOf(lesson.getIndex()), String.valueOf(lesson.getLength()), lesson.url});
                lessons[i - 1].add(lesson);
            }
        }
        db.close();
        return lessons;
    }

    /**
     * 刷新下载状态，和纠正数据库
     */
    public boolean[] refreshStatus() {
        // res[i-1] becomes true when at least one row of series NCEi was corrected.
        boolean[] res = new boolean[]{false, false, false, false};
        SQLiteDatabase db = getWritableDatabase();
        String ss;
        for (int i = 1; i <= 4; i++) {
            int n = 0;
            switch (i) {
                case 1:
                    n = 24;
                    break;
                case 2:
                    n = 16;
                    break;
                case 3:
                    n = 10;
                    break;
                case 4:
                    n = 8;
                    break;
                default:
                    n = 0;
                    break;
            }
            for (int k = 0; k < 6; k++) {

                // Builds the same series and index keys as initBooks, so each query and update
                // reaches the seeded row.
                Lesson lesson = new Lesson(Series.values()[i - 1], 0, n * k + 1, n * (k + 1), BookAssets.toLocalUrl("http://f1.m.hjfile.cn/resource/nce/android/all/" + i + "_" + (n * k + 1) + "_" + (n * k + n) + ".hj"));
                ss = queryStatus(lesson);
                String status = fileStatus(lesson.getSeries().toString(), lesson.getIndex(), lesson.getLength());
                System.out.println(lesson.getCode() + " 下载状态: " + status);
                // ss is read back as text, so a stored integer 1 compares equal to "1".
                if(!ss.equals(status)) {
                    db.execSQL("update books set ss = ? where nce = ? and ff =?",
                            new String[]{status, lesson.getSeries().name(), String.valueOf(lesson.getIndex())});
                    res[i-1] = true;
                }
            }
        }
        db.close();
        return res;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // If one statement throws, the statements after it are skipped and only a line is
            // printed. onCreate still returns normally, so the helper records the schema as
            // created.
            db.execSQL("CREATE TABLE IF NOT EXISTS books (nce text not null , ss integer ,ff integer, tt integer,uu text not null );");
            db.execSQL("CREATE TABLE IF NOT EXISTS filedown (id integer primary key ,downpath text, threadid INTEGER, position INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS collection (id integer primary key , lessonbook varchar(100),lessonname varchar(100))");
            db.execSQL("CREATE TABLE IF NOT EXISTS practice (id integer primary key ,practice text, practiceoptions text," +
                    "practiceoptionsNum integer,practiceexplain text,practiceanswer integer,nce_lesson_artice text," +
                    "up_datetime varchar(50) default '')");
        } catch (SQLException e) {
            System.out.println("create table failed");
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled. It adds the practice table that onCreate
        // creates for new files.
        if(oldVersion == 1 && newVersion == 2){
            try{
                db.execSQL("CREATE TABLE IF NOT EXISTS practice (id integer primary key ,practice text, practiceoptions text," +
                        "practiceoptionsNum integer,practiceexplain text,practiceanswer integer,nce_lesson_artice text," +
                        "up_datetime varchar(50) default '')");
            } catch (SQLException e) {
                System.out.println("create practice table failed");
            }
        }
    }
}
