/*
 * Supplies a city-labelled list of time zones to a ListView and narrows it by search text. The
 * full sorted list is built once, when the adapter is created, from the platform's zone IDs. The
 * shown list starts as that same list, and filter swaps in a new subset and tells the view to
 * redraw. Each row shows only the city name.
 */
package de.allara.dipit.dips.worldtime;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.views.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeZoneAdapter extends BaseAdapter {

    private List<NamedTimeZone> allTimeZones = getAvailableTimezones();
    /**
     * This shares the allTimeZones object until filter runs. filter assigns a fresh list, so
     * allTimeZones stays complete.
     */
    private List<NamedTimeZone> timeZoneList = allTimeZones;

    @Override
    public int getCount() {
        return timeZoneList.size();
    }

    @Override
    public NamedTimeZone getItem(int i) {
        return timeZoneList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return getItem(i).timeZone.hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A row is inflated only when no recycled view is passed in. A recycled row just gets
            // its text replaced.
            view = LayoutInflater.from(Dipit.getAppContext()).inflate(R.layout.worldclock_chooser_item, viewGroup, false);
        }
        TextView city = ViewHolder.get(view, R.id.tv_worldclock_city);
        city.setText(getItem(position).getCityName());
        return view;
    }

    public List<NamedTimeZone> getAvailableTimezones() {
        List<NamedTimeZone> timeZoneList = new ArrayList<>();
        // Only IDs made of exactly two word-character parts match. "Europe/Berlin" gives "Berlin",
        // and "America/New_York" gives "New_York" with its underscore kept. "UTC",
        // "America/Argentina/Buenos_Aires" and "America/Port-au-Prince" are skipped.
        Pattern tzPattern = Pattern.compile("(\\w+)/(\\w+)");
        for (String tz : TimeZone.getAvailableIDs()) {
            Matcher match = tzPattern.matcher(tz);
            if (match.matches()) {
                String city = match.group(2);
                timeZoneList.add(new NamedTimeZone(city, TimeZone.getTimeZone(tz)));
            }
        }
        // Order comes from NamedTimeZone's natural ordering.
        Collections.sort(timeZoneList);
        return timeZoneList;
    }

    public void filter(CharSequence charSequence) {
        this.timeZoneList = new ArrayList<>();
        // Matching is a case-insensitive substring test, so empty text matches every zone and
        // yields a full new copy.
        String filter = charSequence.toString().toLowerCase();
        for (NamedTimeZone timeZone : allTimeZones) {
            if (timeZone.getCityName().toLowerCase().contains(filter)) {
                this.timeZoneList.add(timeZone);
            }
        }
        notifyDataSetChanged();
    }
}
