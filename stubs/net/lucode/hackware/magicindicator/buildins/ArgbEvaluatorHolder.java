// Stand-in for the MagicIndicator library's colour helper, not the real library: only the member
// this app calls.
package net.lucode.hackware.magicindicator.buildins;

import android.animation.ArgbEvaluator;

public class ArgbEvaluatorHolder {
    private static final ArgbEvaluator EVALUATOR = new ArgbEvaluator();

    /** The colour at fraction (0 to 1) of the way from startColor to endColor. */
    public static int eval(float fraction, int startColor, int endColor) {
        return (Integer) EVALUATOR.evaluate(fraction, startColor, endColor);
    }
}
