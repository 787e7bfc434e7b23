// Stand-in for the tiled map renderer's tile (com.qozix.tileview, not served here): a column and
// row of a detail level, with the level's data (for the map view, a file name pattern).
package com.qozix.tileview.tiles;

public class Tile {
    private final int mColumn;
    private final int mRow;
    private final Object mData;

    public Tile(int column, int row, Object data) {
        mColumn = column;
        mRow = row;
        mData = data;
    }

    public int getColumn() {
        return mColumn;
    }

    public int getRow() {
        return mRow;
    }

    public Object getData() {
        return mData;
    }
}
