/*
 * Presents the dips as one row of pages for the wearable grid pager: a page per dip plus a last
 * page that asks the phone to open configuration, or only a connecting page while the list is
 * null. Dip pages show text and an icon from the model and request their background image lazily
 * through the activity. Images arrive through onDataLoaded, are cached per column and painted onto
 * the cached page on the UI thread. Replacing the list and calling notifyDataSetChanged clears
 * that cache, so pages request their images again.
 */
package de.allara.dipit.watch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.wearable.view.GridPagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.watch.Dipit;
import de.allara.dipit.watch.R;
import de.allara.dipit.watch.activity.DipActivity;
import de.allara.dipit.watch.data.WearableCommunicator;

import java.util.ArrayList;

public class DipViewAdapter extends GridPagerAdapter {

    private Context context;
    /**
     * Holds the last view instantiated for each column; onDataLoaded and notifyConnectionFailed
     * look pages up here.
     */
    private SparseArray<View> views;
    public ArrayList<WearableDipModel> messages;

    /**
     * Holds the images received per column; a page with no entry requests one when it is built.
     */
    private SparseArray<Bitmap> bitmaps;

    public DipViewAdapter(Context context, ArrayList<WearableDipModel> messages) {
        this.context = context;
        this.messages = messages;

        views = new SparseArray<>();
        bitmaps = new SparseArray<>();
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        // With three dips there are four columns: indices 0 to 2 are dips and 3 is the configure
        // page.
        if (messages == null) {
            return 1;
        } else {
            return messages.size() + 1;
        }
    }

    @Override
    protected Object instantiateItem(ViewGroup viewGroup, final int row, final int column) {

        View v;

        // A null list means the dips have not arrived, so the only page is the connecting screen,
        // stored as column 0.
        if (messages == null) {
            v = View.inflate(context, R.layout.element_connecting, null);
        } else if (column == messages.size()) {
            // last screen: asks the phone to open the configuration
            v = View.inflate(context, R.layout.element_connecting, null);
            TextView tvTitle = (TextView) v.findViewById(R.id.tv_connecting_message);
            tvTitle.setText(R.string.configure_dips_subtitle);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WearableCommunicator.getInstance().sendMessage(WearableCommunicator.ACTION_CONFIGURE, null);
                }
            });
        } else {
            v = View.inflate(context, R.layout.dip_element, null);
            createDipElement(column, v);
        }

        // Add to a ViewGroup and return it
        viewGroup.addView(v);
        views.put(column, v);

        return v;
    }

    private void createDipElement(final int column, View v) {

        final TextView tvTitle = (TextView) v.findViewById(R.id.tv_dip_title);
        final TextView tvSubtitle = (TextView) v.findViewById(R.id.tv_dip_subtitle);
        final TextView tvPhotoBig = (TextView) v.findViewById(R.id.tv_photo_big);
        final TextView tvPhotoSmall = (TextView) v.findViewById(R.id.tv_photo_small);
        final ImageView ivBackground = (ImageView) v.findViewById(R.id.iv_dip);
        final ImageView ivType = (ImageView) v.findViewById(R.id.iv_dip_type);
        final RelativeLayout rlPhoto = (RelativeLayout) v.findViewById(R.id.rl_photo);

        tvTitle.setText(messages.get(column).title.toUpperCase());
        tvSubtitle.setText(messages.get(column).subtitle);
        int iconResource = messages.get(column).getIconResource(context);
        // An icon resource of 0 means the dip has no type icon, so the view is hidden instead of
        // shown empty.
        ivType.setVisibility(iconResource == 0 ? View.GONE : View.VISIBLE);
        ivType.setImageResource(iconResource);
        tvPhotoBig.setText(messages.get(column).photoTextTop);
        tvPhotoSmall.setText(messages.get(column).photoTextBottom);
        // Without a cached bitmap, the image is requested from the phone and painted later by
        // onDataLoaded. The context must be the DipActivity for this cast.
        if (bitmaps.get(column) == null) {
            ((DipActivity) context).requestImage(column);
        } else {
            ivBackground.setImageBitmap(bitmaps.get(column));
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WearableCommunicator.getInstance().sendMessage(WearableCommunicator.ACTION_REQUEST_OPEN, column);
            }
        });

        tvTitle.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {

                // Only when the title wraps to two or more lines do the photo block get the top
                // margin and the subtitle the same bottom padding. The listener then removes
                // itself so this runs once; a one-line title leaves it attached.
                if (((TextView) view).getLineCount() > 1) {
                    int marginTop = (int) context.getResources().getDimension(R.dimen.preview_image_margin_top);
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) rlPhoto.getLayoutParams();
                    layoutParams.topMargin = marginTop;
                    rlPhoto.setLayoutParams(layoutParams);
                    tvSubtitle.setPaddingRelative(0, 0, 0, marginTop);
                    tvTitle.removeOnLayoutChangeListener(this);
                }

            }
        });

    }

    @Override
    protected void destroyItem(ViewGroup viewGroup, int row, int column, Object o) {
        viewGroup.removeView((View) o);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    public void onDataLoaded(final int position, final Bitmap bitmap) {
        // The bitmap is cached before the view update is posted, so a page built after this call
        // still shows the image from the cache. The update goes through runOnUiThread because this
        // is reached from the data listener callback.
        bitmaps.put(position, bitmap);
        ((DipActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A column with no page instantiated yet is skipped here and is painted from the
                // cache when it is built.
                if (views.get(position) != null) {
                    ImageView ivBackground = (ImageView) views.get(position).findViewById(R.id.iv_dip);
                    ivBackground.setImageDrawable(new BitmapDrawable(Dipit.getAppContext().getResources(), bitmap));
                }
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        // Images are cached by column, so a new list drops them all and pages request them again
        // when rebuilt.
        bitmaps = new SparseArray<>();
        super.notifyDataSetChanged();
    }

    public void notifyConnectionFailed() {
        // This relies on column 0 having been instantiated; while messages is null, that page is
        // the connecting layout holding these error views.
        TextView tv = (TextView) views.get(0).findViewById(R.id.tv_connecting_message);
        tv.setText(R.string.connection_error);
        views.get(0).findViewById(R.id.tv_connection_error).setVisibility(View.VISIBLE);
        views.get(0).findViewById(R.id.iv_connection_error).setVisibility(View.VISIBLE);
    }
}
