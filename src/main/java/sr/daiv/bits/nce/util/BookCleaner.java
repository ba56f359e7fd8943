/*
 * Deletes the file NCE<whichBook>list.bat inside the given directory if it exists; whichSheet is
 * only logged.
 */
package sr.daiv.bits.nce.util;

import java.io.File;

public class BookCleaner {

	public static void deleteBookList(File filePath, final int whichBook,
			final int whichSheet) {
		AppLog.logInfo(filePath.getAbsolutePath() + ",whichBook:" + whichBook
				+ ",whichSheet:" + whichSheet);

		File bookList;
		switch (whichBook) {
		// The switch has only a default branch, so every book number takes this path.
		default:
			bookList = new File(filePath.getAbsolutePath() + "/" + "NCE"
					+ whichBook + "list" + ".bat");
			if (bookList.exists()) {
				bookList.delete();
			}
		}
	}

}
