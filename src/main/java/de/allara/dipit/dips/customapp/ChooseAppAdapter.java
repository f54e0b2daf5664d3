/*
 * Lists apps as rows showing an icon and a label. The rows are inflated from item_choose_app, and
 * each entry's icon and label are loaded through the PackageManager taken from the constructor's
 * context.
 */
package de.allara.dipit.dips.customapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.allara.dipit.R;
import de.allara.dipit.views.ViewHolder;

import java.util.List;

/**
 * One row per launcher app: its icon and label.
 */
public class ChooseAppAdapter extends ArrayAdapter<ResolveInfo> {

    private final PackageManager pm;

    public ChooseAppAdapter(Context context, List<ResolveInfo> apps) {
        super(context, R.layout.item_choose_app, apps);
        // The PackageManager is fetched once and reused for every row.
        pm = context.getPackageManager();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_choose_app, parent, false);
        }
        // The icon and label are loaded again each time a row is bound, even when the view is
        // reused.
        ResolveInfo app = getItem(position);
        ((ImageView) ViewHolder.get(view, R.id.iv_icon)).setImageDrawable(app.loadIcon(pm));
        ((TextView) ViewHolder.get(view, R.id.tv_main_info)).setText(app.loadLabel(pm));
        return view;
    }
}
