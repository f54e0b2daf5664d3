/*
 * Builds the grid of dips that the user can still add, sorted by dip id. The adapter registers
 * itself on the EventBus when it is constructed. A HashMap event delivers the full map of dips,
 * and each later DipsChangedEvent filters that same map again. Each row gets the dip's price and
 * purchased state, set on its PreferenceAddView.
 */
package de.allara.dipit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.allara.dipit.Events;
import de.allara.dipit.R;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.model.DipModel;
import de.allara.dipit.views.PreferenceAddView;
import de.allara.dipit.views.ViewHolder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The grid of dips that can still be added: every dip that is not active, the unpaid ones with
 * their price badge.
 */
public class AddDipsAdapter extends BaseAdapter {

    /**
     * All dips keyed by dip id, replaced whole by each map event; items is the filtered, sorted
     * view of it that the grid shows.
     */
    private HashMap<Integer, DipModel> dips = new HashMap<>();
    private List<DipModel> items = new ArrayList<>();

    public AddDipsAdapter() {
        EventBus.getDefault().register(this);
    }

    public void onEvent(HashMap<Integer, DipModel> dips) {
        this.dips = dips;
        showInactiveDips();
    }

    public void onEvent(Events.DipsChangedEvent event) {
        showInactiveDips();
    }

    private void showInactiveDips() {
        // A new list is built each time, so a dip that turned active since the last pass drops out
        // of the grid.
        items = new ArrayList<>();
        for (DipModel dip : dips.values()) {
            // A dip that is neither available nor paid is left out, so only inactive dips that are
            // available or can be bought appear.
            if (!dip.isActive && (dip.isAvailable || dip.controller.getConfiguration().isPaid())) {
                items.add(dip);
            }
        }
        // Ascending by id: for ids 7 and 3, 7 - 3 = 4 is positive, so 3 sorts first.
        Collections.sort(items, (lhs, rhs) -> lhs.getDipId() - rhs.getDipId());
        notifyDataSetChanged();
    }

    /**
     * Only the flag on the shared DipModel changes; items holds the same object, so the redrawn
     * row shows it as purchased without a re-filter.
     */
    public void addPurchasedItem(int dipId) {
        dips.get(dipId).isAvailable = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DipModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getDipId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_dip, parent, false);
        }
        DipModel dip = getItem(position);
        DipConfiguration configuration = dip.controller.getConfiguration();

        // ViewHolder caches the lookup in the row's tag, so a recycled row does not search its
        // children again.
        PreferenceAddView addView = ViewHolder.get(convertView, R.id.pav_container);
        addView.setPrice(configuration.getPrice());
        addView.setPurchased(dip.isAvailable);
        ((ImageView) ViewHolder.get(convertView, R.id.iv_icon)).setImageResource(dip.controller.getDipIconResourceId());
        ((TextView) ViewHolder.get(convertView, R.id.tv_main_info)).setText(dip.controller.getDipTitle());
        return convertView;
    }
}
