package com.github.amlcurran.showcaseview.a;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.Target;

public class b implements Target {

    private final View b;

    public b(int viewId, Activity activity) {
        this.b = activity.findViewById(viewId);
    }

    @Override
    public Point getPoint() {
        final int[] location = new int[2];
        b.getLocationInWindow(location);
        // Centre of the view in window coordinates. For example, left 100 and width 50 give x 125.
        final int x = location[0] + b.getWidth() / 2;
        final int y = location[1] + b.getHeight() / 2;
        return new Point(x, y);
    }

}
