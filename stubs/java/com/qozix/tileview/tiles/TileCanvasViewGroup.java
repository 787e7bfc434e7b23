// Stand-in for the tiled map renderer's tile layer (com.qozix.tileview, not served here).
// Rendering takes the detail level for the current scale, asks the bitmap provider for each of
// its tiles and shows them as child image views, each covering its part of the scaled content.
package com.qozix.tileview.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.graphics.BitmapProvider;

public class TileCanvasViewGroup extends ViewGroup {
    private final DetailLevelManager mDetailLevelManager;
    private BitmapProvider mBitmapProvider;
    private DetailLevelManager.DetailLevel mRenderedLevel;
    private int mRenderedGeneration = -1;
    private int mBaseWidth;
    private int mBaseHeight;
    private float mScale = 1;
    private boolean mPaused = false;

    public TileCanvasViewGroup(Context context, DetailLevelManager detailLevelManager) {
        super(context);
        mDetailLevelManager = detailLevelManager;
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        mBitmapProvider = bitmapProvider;
    }

    public void setSize(int width, int height) {
        mBaseWidth = width;
        mBaseHeight = height;
    }

    public void setScale(float scale) {
        mScale = scale;
        requestRender();
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
    }

    // Drops every tile shown.
    public void clear() {
        removeAllViews();
        mRenderedLevel = null;
        mRenderedGeneration = -1;
    }

    public void requestRender() {
        if (mPaused || mBitmapProvider == null) {
            return;
        }
        DetailLevelManager.DetailLevel level = mDetailLevelManager.getDetailLevelForScale(mScale);
        if (level == mRenderedLevel && mDetailLevelManager.getGeneration() == mRenderedGeneration) {
            requestLayout();
            return;
        }
        clear();
        if (level == null) {
            return;
        }
        int columns = (int) Math.ceil(mBaseWidth * level.scale / level.tileWidth);
        int rows = (int) Math.ceil(mBaseHeight * level.scale / level.tileHeight);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                Tile tile = new Tile(column, row, level.data);
                Bitmap bitmap = mBitmapProvider.getBitmap(tile, getContext());
                if (bitmap == null) {
                    continue;
                }
                ImageView tileView = new ImageView(getContext());
                tileView.setScaleType(ImageView.ScaleType.FIT_XY);
                tileView.setImageBitmap(bitmap);
                tileView.setTag(tile);
                addView(tileView);
            }
        }
        mRenderedLevel = level;
        mRenderedGeneration = mDetailLevelManager.getGeneration();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = tileSize(mRenderedLevel == null ? 0 : mRenderedLevel.tileWidth);
        int height = tileSize(mRenderedLevel == null ? 0 : mRenderedLevel.tileHeight);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    // A tile of the level covers tileWidth / levelScale base pixels, shown at the current scale.
    private int tileSize(int levelTileSize) {
        if (mRenderedLevel == null) {
            return 0;
        }
        return (int) Math.ceil(levelTileSize / mRenderedLevel.scale * mScale);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Tile tile = (Tile) child.getTag();
            int left = (int) (tile.getColumn() * mRenderedLevel.tileWidth / mRenderedLevel.scale * mScale);
            int top = (int) (tile.getRow() * mRenderedLevel.tileHeight / mRenderedLevel.scale * mScale);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
