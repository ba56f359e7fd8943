/*
 * Callback interface with one method that receives an int index.
 */
package sr.daiv.bits.nce.listener;

public interface OnIndexListener {
	void onIndex(int index);
}
