/*
 * Callback that receives the downloaded size as a download proceeds.
 */
package sr.daiv.bits.nce.download;

public interface ProgressListener {
	void onProgress(int rate);
}
