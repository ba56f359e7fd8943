/*
 * Unpacks a zip into AppConfig.cacheDir on a worker thread and reports to an OnSheetListener
 * through a Handler. The constructor builds the thread and queues message 0, and start() launches
 * it. The worker posts message 1 per chunk written, 2 on success and 3 on any exception, deleting
 * the zip in both of the last two cases. handleMessage turns these into listener calls on the
 * Handler's thread: state 2 on the first progress message, 1 on success, 0 on failure. running,
 * progressTotal and bookDir are written by the worker and read by the handler.
 */
package sr.daiv.bits.nce.util;

import android.os.Handler;
import android.os.Message;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.listener.OnSheetListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//实现三个功能
//解压缩(.zip)
//传递进度
//删除书的列表文件
public class BookUnzipper {

	private boolean running;

	private OnSheetListener listener;

	private int bookIndex;
	private int sheetIndex;
	private int progressTotal;
	String bookDir; //书的解压目录

	private Thread workerThread;

	private float sizeFactor = 0.87f; //用于由文件大小估算进度总量
	private boolean progressPending = true; //是否尚未通知开始解压的状态

	public BookUnzipper(File zipFile) {
		Message msg0 = new Message();
		msg0.what = 0;
		// Only queued here; when the Handler's thread handles it, the four-argument constructor
		// has already set listener, bookIndex and sheetIndex.
		handler.sendMessage(msg0);

		workerThread = new Thread() {
			@Override
			public void run() {
				running = true;
				String dirName = "";
				String zipFileString = "";
				String outPathString = "";
				try {
					dirName = zipFile.getName();

					// Estimates the unpacked size as zip length / 0.87, in units of 10,000 bytes:
					// an 870,000-byte zip gives 1,000,000 / 10,000 = 100, the same unit as arg1 =
					// processed / 10000.
					progressTotal = (int) ((zipFile.length() / sizeFactor) / 10000);
					zipFileString = zipFile.getPath();
					outPathString = AppConfig.cacheDir + "/";
					bookDir = outPathString + "/NCE" + bookIndex;
					File outDir = new File(outPathString);
					ZipInputStream inZip = new ZipInputStream(
							new FileInputStream(zipFileString));
					ZipEntry zipEntry;
					String szName = "";
					long processed = 0;

					while ((zipEntry = inZip.getNextEntry()) != null) {
						szName = zipEntry.getName();

						if (zipEntry.isDirectory()) {
							// Directory entry names end in a separator, so the last character is
							// dropped before creating the folder.
							szName = szName.substring(0, szName.length() - 1);
							File folder = new File(outPathString
									+ File.separator + szName);
							// Entries whose canonical path falls outside outDir, such as ../x, are
							// skipped.
							if (!isInsideDir(outDir, folder)) {
								continue;
							}
							folder.mkdirs();
						} else {
							File file = new File(outPathString + File.separator
									+ szName);
							if (!isInsideDir(outDir, file)) {
								continue;
							}
							
							if (file.exists()) {
								file.delete();
							}
							
							file.createNewFile();
							// get the output stream of the file
							BufferedOutputStream bufferOut = new BufferedOutputStream(
									new FileOutputStream(file), 8192);
							int len;
							byte[] buffer = new byte[8 * 1024];
							// read (len) bytes into buffer
							while ((len = inZip.read(buffer)) != -1) {
								// write (len) byte from buffer at the position 0
								bufferOut.write(buffer, 0, len);
								bufferOut.flush();
								// processed counts unpacked bytes across all entries; one progress
								// message is posted per chunk of up to 8 KB.
								processed += len;
								Message msg1 = new Message();
								msg1.what = 1;
								msg1.arg1 = (int) (processed / 10000);
								handler.sendMessage(msg1);
							}
							
							bufferOut.close();
						}
					}
					
					inZip.close();
					
					//删除NCE<书号>list.bat
					BookCleaner.deleteBookList(new File(bookDir), bookIndex,
							sheetIndex);

					Message msg2 = new Message();
					// handleMessage does not read obj.
					msg2.obj = dirName;
					msg2.what = 2;
					handler.sendMessage(msg2);
					zipFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
					// The zip is dropped, so a new tap downloads the unit again instead of importing
					// the same file.
					zipFile.delete();
					Message msg3 = new Message();
					msg3.what = 3;
					handler.sendMessage(msg3);
				}
			}
		};
	}

	public BookUnzipper(int whichBook, int whichSheet, File zipFile,
			OnSheetListener listener) {
		this(zipFile);
		this.listener = listener;
		this.bookIndex = whichBook;
		this.sheetIndex = whichSheet;
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				listener.onSheetProgress(bookIndex, sheetIndex, progressTotal, 0);
				break;
			case 1: //解压进度
				listener.onSheetProgress(bookIndex, sheetIndex, progressTotal,
						msg.arg1);
				// Flipped once, so state 2 is sent only with the first progress message.
				if (progressPending) {
					progressPending = !progressPending;
					listener.onSheetState(bookIndex, sheetIndex, 2);
				}
				
				break;
			case 2: //解压完成
				running = false;
				listener.onSheetState(bookIndex, sheetIndex, 1);
				return;
			case 3: //解压失败
				running = false;
				listener.onSheetState(bookIndex, sheetIndex, 0);
				return;
			default:
				break;
			}
		}
	};

	public void start() {
		// running is set inside the worker's run and cleared by messages 2 and 3.
		if (!running)
			workerThread.start();
	}

	/**
	 * Compares canonical paths; the separator-ended prefix keeps /cache2/a from matching a base of
	 * /cache.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
}
