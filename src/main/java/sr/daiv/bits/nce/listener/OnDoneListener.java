/*
 * Callback interface with one method that takes no arguments.
 */
package sr.daiv.bits.nce.listener;

public interface OnDoneListener {
	void onDone();
}
