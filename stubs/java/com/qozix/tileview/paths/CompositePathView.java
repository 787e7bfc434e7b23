// Stand-in for the tiled map renderer's path layer (com.qozix.tileview, not served here). Draws
// each added path, given in base-size pixels, at the current scale.
package com.qozix.tileview.paths;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CompositePathView extends View {

    public static class DrawablePath {
        public Path path;
        public Paint paint;
    }

    private final List<DrawablePath> mPaths = new ArrayList<>();
    private float mScale = 1;

    public CompositePathView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void addPath(DrawablePath path) {
        mPaths.add(path);
        invalidate();
    }

    public void removePath(DrawablePath path) {
        if (mPaths.remove(path)) {
            invalidate();
        }
    }

    public void setScale(float scale) {
        mScale = scale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(mScale, mScale);
        for (DrawablePath drawablePath : mPaths) {
            canvas.drawPath(drawablePath.path, drawablePath.paint);
        }
        canvas.restore();
    }
}
