package net.lucode.hackware.magicindicator.b.a.d;

import android.content.Context;

import net.lucode.hackware.magicindicator.b.a_2;

public class a extends b {

    public a(Context context) {
        super(context);
    }

    /**
     * Nothing happens on selection itself. Text colour changes only in the enter and leave
     * progress callbacks.
     */
    @Override
    public void a(int index, int totalCount) {

    }

    @Override
    public void a(int index, int totalCount, float enterPercent, boolean leftToRight) {
        setTextColor(a_2.a(enterPercent, a, b_3));
    }

    @Override
    public void b(int index, int totalCount) {

    }

    @Override
    public void b(int index, int totalCount, float leavePercent, boolean leftToRight) {
        // The colour arguments are in the opposite order to the entering case.
        setTextColor(a_2.a(leavePercent, b_3, a));
    }
}
