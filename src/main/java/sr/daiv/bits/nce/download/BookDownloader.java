/*
 * Downloads one book archive for a volume and chapter on a worker thread, asks the user to
 * confirm, reports progress, then unpacks the finished file. start() either imports a file already
 * in the cache or launches run(), which gets the path and size from FileDownloader, posts makeSure
 * and waits on this object's monitor until confirm() or the Cancel button releases it. Progress
 * messages go through the Handler to the sheet listener. When a report equals the total size,
 * completeDownload renames the .tmp file and starts BookUnzipper. The idle and finished flags
 * block cancel() during import and stop a second import.
 */
package sr.daiv.bits.nce.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.R;
import sr.daiv.bits.nce.listener.OnSheetListener;
import sr.daiv.bits.nce.util.AppLog;
import sr.daiv.bits.nce.util.BookUnzipper;
import sr.daiv.bits.nce.util.CharUtil;
import sr.daiv.bits.nce.util.ToastUtil;

public class BookDownloader implements Runnable {
	/**
	 * totalSize is filled in run() before makeSure is posted, so the dialog and the progress
	 * checks read the server-reported size.
	 */
	private int volume, chapter, totalSize, retryCount = 3;
	private FileDownloader fileDownloader;
	private String url, filePath, fileName, saveDir = AppConfig.privateCacheDir;
	private Thread thread;
	private long downloadedSize;
	/**
	 * confirm() clears waitingForConfirm; the dialog's Cancel button clears proceed so run()
	 * returns without downloading; idle turns false once the final progress arrives.
	 */
	private boolean waitingForConfirm = true, proceed = true, idle = true;
	private Context context;
	private OnSheetListener callback;
	private int fileNumber;
	/**
	 * Set once an unzip has started, so repeated full-size progress messages or a later
	 * skipIfExists call do not import again.
	 */
	private boolean finished;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object; each
	 * message carries a Step in obj and extras in its data bundle.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch ((Step) msg.obj) {
			case connectFailed:
				Toast.makeText(context,
						context.getResources().getText(R.string.connectFailed),
						Toast.LENGTH_SHORT).show();
				break;
			case downloadFailed:
				Toast.makeText(context, msg.getData().getString("error"),
						Toast.LENGTH_SHORT).show();
				// State 0 is the same value cancel() reports.
				callback.onSheetState(volume, chapter, 0);
				break;
			case progress:
				int curSize = msg.getData().getInt("size");
				callback.onSheetProgress(volume, chapter, totalSize, curSize);
				// Completion is detected only when a report matches totalSize exactly.
				if (totalSize == curSize) {
					idle = false;
					if (!finished) {
						completeDownload();
					}
				}
				break;
			case makeSure:
				// 1 means the current connection is wifi
				if (CharUtil.getNetworkType(context) == 1) {
					ToastUtil
							.showToast(context, "(当前wifi连接)开始下载第" + volume
									+ "册第" + (chapter + 1) + "本.");
					confirm();
					callback.onSheetState(volume, chapter, 3);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setPositiveButton("下载",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									confirm();
									dialog.dismiss();
									callback.onSheetState(volume, chapter, 3);
								}
							});
					builder.setNegativeButton(context.getResources().getString(
							R.string.Cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The monitor must be held to call notify; the waiting loop in
									// run() then sees proceed false and returns.
									synchronized (BookDownloader.this) {
										proceed = false;
										BookDownloader.this.notify();
									}
									dialog.dismiss();
								}
							});
					// Example: 5242880 bytes gives 5.0, formatted as "5.00 " and parsed back to
					// 5.0; Locale.US keeps '.' as the separator so parseDouble accepts it.
					double size = totalSize / (1024 * 1024f);
					double downSize = Double
							.parseDouble(new DecimalFormat("########.00 ",
									DecimalFormatSymbols.getInstance(Locale.US))
									.format(size));
					builder.setMessage("下载第" + volume + "册第" + (chapter + 1)
							+ "本(" + downSize + "MB)？");
					builder.setCancelable(false);
					builder.show();
				}
				break;
			}
		}
	};

	private void importFile(File file) {
		new BookUnzipper(volume, chapter, file, callback).start();
		finished = true;
	}

	private void logMessage(String message) {
		AppLog.logInfo(message);
	}

	private void completeDownload() {
		// Only a path ending in .tmp is renamed: "NCE1_2.hj.tmp" loses its last 4 characters and
		// becomes "NCE1_2.hj".
		if (filePath.endsWith(".tmp")) {
			File oldFile = new File(filePath);
			File newFile = new File(filePath.substring(0,
					filePath.length() - 4));
			oldFile.renameTo(newFile);
			new BookUnzipper(volume, chapter, newFile, callback).start();
			finished = true;
		} else {
			Toast.makeText(context,
					context.getResources().getText(R.string.fileIsNotComplete),
					Toast.LENGTH_SHORT).show();
		}
	}

	private enum Step {
		makeSure, connectFailed, progress, downloadFailed;
	}

	public BookDownloader(int volume, int chapter, Context context,
			String filename, OnSheetListener callback) {
		this.volume = volume;
		this.chapter = chapter;
		this.callback = callback;
		fileName = filename;
		url = "http://f1.m.hjfile.cn/resource/nce/android/all/" + fileName;
		// "NCE1_2.hj" becomes "12", so fileNumber is 12; a name with other characters throws
		// NumberFormatException.
		fileNumber = Integer.valueOf(filename.replace(".hj", "")
				.replace("NCE", "").replace("_", ""));
		this.context = context;

	}

	/**
	 * Returns true when the final file is already cached, so start() launches no thread.
	 */
	private boolean skipIfExists() {
		boolean exist = false;
		File file = new File(AppConfig.privateCacheDir + "/" + fileName);
		exist = file.exists();
		if (exist) {
			Toast.makeText(context,
					context.getResources().getText(R.string.fileExisted),
					Toast.LENGTH_SHORT).show();
			if (!finished) {
				importFile(file);
			}
		}
		return exist;
	}

	public void start() {
		if (!skipIfExists()) {
			if (thread == null) {
				thread = new Thread(this);
			}
			thread.start();
		}
	}

	public synchronized void confirm() {
		waitingForConfirm = false;
		this.notify();
	}

	public void cancel() {
		// Once the last progress has arrived, cancel only shows a notice and changes nothing.
		if (!idle) {
			ToastUtil
					.showToast(context, "第" + volume + "册第" + (chapter + 1)
							+ "本导入中,稍等片刻即好.");
			return;
		}
		if (fileDownloader != null) {
			fileDownloader.cancel();
			fileDownloader = null;
		}
		if (thread != null) {
			// Interrupting ends the worker's wait() with an InterruptedException, which run()
			// catches.
			thread.interrupt();
			thread = null;
		}
		callback.onSheetState(volume, chapter, 0);
	}

	public void pause() {
		if (fileDownloader != null) {
			fileDownloader.pause();
		}
	}

	public void run() {
		try {
			if (fileDownloader == null) {
				fileDownloader = new FileDownloader(context, url, new File(
						saveDir), retryCount, fileNumber);
			}
			filePath = fileDownloader.getFilePath();
			totalSize = fileDownloader.getFileSize();
		} catch (IOException e) {
			Message msg = new Message();
			msg.obj = Step.connectFailed;
			handler.sendMessage(msg);
			e.printStackTrace();
			logMessage("download error!");
			return;
		}
		Message msg = new Message();
		msg.obj = Step.makeSure;
		handler.sendMessage(msg);
		// The loop guards against spurious wakeups and rechecks proceed each time it wakes.
		synchronized (this) {
			try {
				while (waitingForConfirm) {
					if (proceed) {
						this.wait();
					} else {
						return;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			fileDownloader.download(new ProgressListener() {
				public void onProgress(int size) {
					// Each callback posts one progress message, so the Handler sees every reported
					// size in order.
					downloadedSize = size;
					Message msg = new Message();
					msg.obj = Step.progress;
					msg.getData().putInt("size", size);
					handler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			Message msg1 = new Message();
			msg1.what = -1;
			msg1.obj = Step.downloadFailed;
			msg1.getData().putString(
					"error",
					context.getResources().getString(R.string.downloadFailed));
			// The downloader is paused before the failure is posted to the Handler.
			if (fileDownloader != null) {
				logMessage(getClass().getSimpleName()
						+ "--------------------save data-------------------------------download error!");
				fileDownloader.pause();
			}
			handler.sendMessage(msg1);
		}
	}
}
