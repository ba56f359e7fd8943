/*
 * Receives sheet state codes and max/current progress counts, keyed by book and sheet numbers.
 */
package sr.daiv.bits.nce.listener;

public interface OnSheetListener {
	void onSheetState(int whichBook, int whichSheet, int state);
	void onSheetProgress(int whichBook, int whichSheet, int max, int current);
}
