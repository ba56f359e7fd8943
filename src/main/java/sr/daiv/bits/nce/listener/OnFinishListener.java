/*
 * Callback interface with a single no-argument method returning void.
 */
package sr.daiv.bits.nce.listener;

public interface OnFinishListener {
	void onFinish();
}
