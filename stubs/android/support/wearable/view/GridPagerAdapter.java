// Stand-in for the Android Wear UI library's android.support.wearable.view.GridPagerAdapter (not served by
// Maven): supplies the pages of a GridViewPager by row and column; notifyDataSetChanged makes the pager
// rebuild its pages.
package android.support.wearable.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class GridPagerAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Creates the page at (row, column), adds it to the container and returns the object that stands for it. */
    protected abstract Object instantiateItem(ViewGroup container, int row, int column);

    protected abstract void destroyItem(ViewGroup container, int row, int column, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
