package sr.daiv.bits.nce.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sr.daiv.bits.nce.database.DownloadDao;
import sr.daiv.bits.nce.util.BookAssets;

/**
 * Downloads one file from the book server into a part file ("<name>.tmp" in saveDir) with several
 * threads. The file is cut into one block per thread; thread i (1..threads) fetches block i with a
 * Range request. The bytes each thread has written so far are kept in DownloadDao under the
 * thread id, so a paused or failed download resumes where it stopped. A finished or cancelled
 * download clears its record.
 */
public class FileDownloader {
	private String url;
	private URL localUrl;
	private File saveFile;
	private int fileSize, threads, blockSize, bookId;
	private DownloadDao dao;
	// thread id -> bytes written by that thread from the start of its block
	private Map<Integer, Integer> positions = new ConcurrentHashMap<Integer, Integer>();
	private boolean saved;
	private volatile boolean paused, cancelled, running;
	private volatile IOException error;

	/**
	 * Asks the server for the size of the file and reads the saved positions of an earlier run.
	 */
	public FileDownloader(Context context, String url, File saveDir, int threads,
			int bookId) throws IOException {
		this.url = url;
		this.threads = threads;
		this.bookId = bookId;
		localUrl = new URL(BookAssets.toLocalUrl(url));
		HttpURLConnection conn = (HttpURLConnection) localUrl.openConnection();
		conn.setRequestMethod("HEAD");
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		int code = conn.getResponseCode();
		fileSize = conn.getContentLength();
		conn.disconnect();
		if (code != HttpURLConnection.HTTP_OK || fileSize <= 0) {
			throw new IOException("server answered " + code + " for " + localUrl);
		}
		blockSize = (fileSize + threads - 1) / threads;
		saveDir.mkdirs();
		saveFile = new File(saveDir, url.substring(url.lastIndexOf('/') + 1) + ".tmp");
		dao = new DownloadDao(context, threads);
		Map<Integer, Integer> stored = dao.getProgress(url, bookId);
		saved = stored.size() == threads;
		// Saved positions only count while the part file they were written to is still there.
		if (saved && saveFile.length() == fileSize) {
			positions.putAll(stored);
		} else {
			for (int i = 1; i <= threads; i++) {
				positions.put(i, 0);
			}
		}
	}

	public String getFilePath() {
		return saveFile.getPath();
	}

	public int getFileSize() {
		return fileSize;
	}

	private int downloadedSize() {
		int size = 0;
		for (int done : positions.values()) {
			size += done;
		}
		return size;
	}

	private Map<Integer, Integer> snapshot() {
		return new HashMap<Integer, Integer>(positions);
	}

	/**
	 * Downloads the missing part of every block, saving the positions and reporting the total
	 * bytes about once a second. The total equals the file size only once, when all is done.
	 * Returns when done, paused or cancelled; throws when a thread failed (positions are saved).
	 */
	public void download(ProgressListener listener) throws Exception {
		if (cancelled) {
			return;
		}
		running = true;
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		file.setLength(fileSize);
		file.close();
		if (saved) {
			dao.updatePositions(url, snapshot());
		} else {
			dao.saveProgress(url, snapshot(), bookId);
		}
		Thread[] workers = new Thread[threads];
		for (int i = 1; i <= threads; i++) {
			final int id = i;
			workers[i - 1] = new Thread() {
				public void run() {
					fetch(id);
				}
			};
			workers[i - 1].start();
		}
		for (Thread worker : workers) {
			while (worker.isAlive()) {
				try {
					worker.join(1000);
				} catch (InterruptedException e) {
					// cancel() interrupts the caller; the workers stop on the flag.
				}
				int size = downloadedSize();
				if (size < fileSize) {
					dao.updatePositions(url, snapshot());
					listener.onProgress(size);
				}
			}
		}
		running = false;
		if (cancelled) {
			dao.clearProgress(url);
			saveFile.delete();
			return;
		}
		int size = downloadedSize();
		if (size == fileSize) {
			dao.clearProgress(url);
			listener.onProgress(size);
			return;
		}
		dao.updatePositions(url, snapshot());
		if (!paused) {
			throw error != null ? error : new IOException("incomplete download of " + localUrl);
		}
	}

	private void fetch(int id) {
		int start = blockSize * (id - 1);
		int end = Math.min(blockSize * id, fileSize) - 1;
		int done = positions.get(id);
		if (start + done > end) {
			return;
		}
		HttpURLConnection conn = null;
		RandomAccessFile out = null;
		try {
			conn = (HttpURLConnection) localUrl.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Range", "bytes=" + (start + done) + "-" + end);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("server answered " + conn.getResponseCode()
						+ " to a range of " + localUrl);
			}
			InputStream in = conn.getInputStream();
			out = new RandomAccessFile(saveFile, "rw");
			out.seek(start + done);
			byte[] buffer = new byte[8 * 1024];
			int len;
			while (!paused && !cancelled && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				positions.put(id, done);
			}
			in.close();
		} catch (IOException e) {
			error = e;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				error = e;
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Stops the threads; download() saves their positions and returns.
	 */
	public void pause() {
		paused = true;
	}

	/**
	 * Stops the threads and forgets the download: its record and part file are removed.
	 */
	public void cancel() {
		cancelled = true;
		if (!running) {
			dao.clearProgress(url);
			saveFile.delete();
		}
	}
}
