/*
 * Builds the set of usable dips by loading every configuration and keeping those whose controller
 * reports itself available, then answers lookups over that set by id, by widget and by paid flag.
 * Each getInstance call builds a new manager and so reloads and rechecks the whole JSON list.
 */
package de.allara.dipit.dips;

import com.activeandroid.query.Select;

import de.allara.dipit.model.database.ModelDipInWidget;

import java.util.ArrayList;
import java.util.List;

public class DipsManager {
    private static DipsManager instance;

    private List<DipConfiguration> dips = new ArrayList<>();

    public static DipsManager getInstance() {
        return new DipsManager();
    }

    private DipsManager() {

        List<DipConfiguration> uncheckedDips = new DipsLoader().loadDips();
        for(DipConfiguration uncheckedDip : uncheckedDips) {
            // A controller is built for each configuration only to ask isAvailable, then dropped.
            if (uncheckedDip.newControllerClassInstance().isAvailable())
                dips.add(uncheckedDip);
        }

    }

    public List<DipConfiguration> getAllDips() {
        return dips;
    }

    public List<DipConfiguration> getDipsForAppWidgetId(int appWidgetId) {
        // Rows come back sorted by the stored ordering column, so the result keeps the widget's
        // saved order; ids with no available configuration are dropped.
        List<ModelDipInWidget> activeDips = new Select().from(ModelDipInWidget.class).where("appwidget_id = ?", appWidgetId).orderBy("ordering").execute();
        List<DipConfiguration> dips = new ArrayList<>();

        for(ModelDipInWidget activeDip : activeDips) {
            DipConfiguration config = getDipConfigurationForId(activeDip.getDipId());

            if(config != null)
                dips.add(config);
        }

        return dips;
    }

    public List<DipConfiguration> getPaidDips() {
        List<DipConfiguration> paidDips = new ArrayList<>();
        for(DipConfiguration dip : dips) {
            if(dip.isPaid())
                paidDips.add(dip);
        }

        return paidDips;
    }

    public DipConfiguration getDipConfigurationForId(int id) {
        // Linear scan; with duplicate ids the first one in JSON order wins.
        for(DipConfiguration dip : dips) {
            if(dip.getId() == id)
                return dip;
        }

        return null;
    }
}
