// Stand-in for the Android Wear UI library's android.support.wearable.view.GridViewPager (not served by Maven):
// shows a GridPagerAdapter's pages one at a time, full size; a horizontal swipe (or setCurrentItem) moves
// between the columns of the current row, a vertical one between rows. The current page and its neighbours
// are kept instantiated, the others are destroyed; the adapter's notifyDataSetChanged rebuilds them.
package android.support.wearable.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the library's GridViewPager, which lays its pages out side by side and scrolls between
 * them, this stub stacks every instantiated page in the same frame. It shows the current page by
 * making the others INVISIBLE, and it switches pages at once with no scroll animation.
 */
public class GridViewPager extends FrameLayout {

    private static final class Page {
        final int row;
        final int column;
        final Object object;

        Page(int row, int column, Object object) {
            this.row = row;
            this.column = column;
            this.object = object;
        }
    }

    private final List<Page> pages = new ArrayList<>();
    private final int touchSlop;
    private GridPagerAdapter adapter;
    private int row;
    private int column;
    private float downX;
    private float downY;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            destroyAll();
            populate();
        }
    };

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(GridPagerAdapter gridPagerAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            destroyAll();
        }
        adapter = gridPagerAdapter;
        row = 0;
        column = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
    }

    public GridPagerAdapter getAdapter() {
        return adapter;
    }

    /** The current page as (x = column, y = row). */
    public Point getCurrentItem() {
        return new Point(column, row);
    }

    public void setCurrentItem(int newRow, int newColumn) {
        if (adapter == null || adapter.getRowCount() == 0) {
            return;
        }
        row = clamp(newRow, adapter.getRowCount());
        column = clamp(newColumn, adapter.getColumnCount(row));
        populate();
    }

    private static int clamp(int value, int count) {
        return Math.max(0, Math.min(value, count - 1));
    }

    /** Instantiates the current page and its neighbours, drops the rest, shows only the current one. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int rows = adapter.getRowCount();
        if (rows == 0) {
            destroyAll();
            return;
        }
        row = clamp(row, rows);
        column = clamp(column, adapter.getColumnCount(row));
        for (Iterator<Page> it = pages.iterator(); it.hasNext(); ) {
            Page p = it.next();
            if (!wanted(p.row, p.column)) {
                adapter.destroyItem(this, p.row, p.column, p.object);
                it.remove();
            }
        }
        for (int r = row - 1; r <= row + 1; r++) {
            if (r < 0 || r >= rows) {
                continue;
            }
            int columns = adapter.getColumnCount(r);
            for (int c = column - 1; c <= column + 1; c++) {
                if (c >= 0 && c < columns && wanted(r, c) && find(r, c) == null) {
                    pages.add(new Page(r, c, adapter.instantiateItem(this, r, c)));
                }
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Page p = pageOf(child);
            child.setVisibility(p != null && p.row == row && p.column == column ? VISIBLE : INVISIBLE);
        }
    }

    private boolean wanted(int r, int c) {
        // Neighbours along the current row, and the pages above and below the current one.
        return (r == row && Math.abs(c - column) <= 1) || (c == column && Math.abs(r - row) <= 1);
    }

    private Page find(int r, int c) {
        for (Page p : pages) {
            if (p.row == r && p.column == c) {
                return p;
            }
        }
        return null;
    }

    private Page pageOf(View child) {
        for (Page p : pages) {
            if (adapter.isViewFromObject(child, p.object)) {
                return p;
            }
        }
        return null;
    }

    private void destroyAll() {
        for (Page p : pages) {
            adapter.destroyItem(this, p.row, p.column, p.object);
        }
        pages.clear();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                dragging = false;
                // In this stub a page change depends only on the distance moved: more than the
                // touch slop and more than a quarter of the view. The library's pager also turns
                // the page on a fast fling.
                if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > Math.max(touchSlop, getWidth() / 4)) {
                    setCurrentItem(row, column + (dx < 0 ? 1 : -1));
                } else if (Math.abs(dy) > Math.max(touchSlop, getHeight() / 4)) {
                    setCurrentItem(row + (dy < 0 ? 1 : -1), column);
                }
                return true;
            default:
                return true;
        }
    }
}
