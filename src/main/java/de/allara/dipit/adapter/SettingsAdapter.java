/*
 * Keeps the active dips for the settings list in the order they are shown. A map event stores
 * every dip, keeps the active ones, sorts them by DipModel's natural order and hands them straight
 * to this adapter's own DipsChangedEvent handler, which replaces the rows. Added and removed dips
 * do not touch the rows directly; they change the model where needed and post a
 * RequestActiveElementsEvent. A swap writes each row's position back into its dip's order field.
 */
package de.allara.dipit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;

import de.allara.dipit.Events;
import de.allara.dipit.R;
import de.allara.dipit.model.DipModel;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The list of active dips in the settings, in their order. Dragging a row changes the order of
 * the dips; added and removed dips show at once.
 */
public class SettingsAdapter extends ArrayAdapter<DipModel> implements UndoAdapter {

    private HashMap<Integer, DipModel> dips = new HashMap<>();

    public SettingsAdapter() {
        EventBus.getDefault().register(this);
    }

    public void onEvent(HashMap<Integer, DipModel> dips) {
        this.dips = dips;
        List<DipModel> activeDips = new ArrayList<>();
        for (DipModel dip : dips.values()) {
            if (dip.isActive) {
                activeDips.add(dip);
            }
        }
        Collections.sort(activeDips);
        // The handler is called directly rather than posted, so only this adapter is refilled at
        // this point.
        onEvent(new Events.DipsChangedEvent(activeDips));
    }

    public void onEvent(Events.DipsChangedEvent event) {
        clear();
        addAll(event.dips);
    }

    /**
     * An added dip becomes active and goes to the end of the list.
     */
    public void onEvent(Events.DipAddedEvent event) {
        // The new order is one above the highest order among the other active dips. For example,
        // active orders 0, 1 and 4 give 5; with no other active dip it stays 0.
        DipModel addedDip = dips.get(event.dipId);
        int order = 0;
        for (DipModel dip : dips.values()) {
            // The added dip itself is skipped, so adding a dip that is already active does not
            // count its own order.
            if (dip.isActive && dip != addedDip) {
                order = Math.max(order, dip.order + 1);
            }
        }
        addedDip.isActive = true;
        addedDip.order = order;
        // The rows are not changed here; the list changes only once the requested active elements
        // come back as an event.
        EventBus.getDefault().post(new Events.RequestActiveElementsEvent());
    }

    public void onEvent(Events.DipRemovedEvent event) {
        EventBus.getDefault().post(new Events.RequestActiveElementsEvent());
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        super.swapItems(positionOne, positionTwo);
        // After any swap, every order equals its position. Swapping 0 and 1 in [A, B, C] leaves
        // B=0, A=1, C=2.
        for (int i = 0; i < getCount(); i++) {
            getItem(i).order = i;
        }
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getDipId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are dip ids, which stay with the dip across swaps and refills.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_dip, parent, false);
        }
        // The dip's controller fills the row itself, so each dip type decides its own row content.
        getItem(position).controller.setSettingsItemContent(convertView);
        return convertView;
    }

    @Override
    public View getUndoView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The undo view is a bare TextView with no text set on it.
            convertView = new TextView(parent.getContext());
        }
        return convertView;
    }

    @Override
    public View getUndoClickView(View view) {
        return view;
    }
}
