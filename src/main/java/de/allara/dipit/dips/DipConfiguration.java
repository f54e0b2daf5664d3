/*
 * Holds one dip's settings as Gson reads them from the JSON dip list, turns its icon and layout
 * names into resource ids, and finds and builds its controller class by reflection. DipsManager
 * keeps a configuration only if its controller reports itself available.
 */
package de.allara.dipit.dips;

import de.allara.dipit.tools.Utils;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class DipConfiguration implements Serializable {

    int id;
    String title, description, layout, iconResource, controllerClassName;
    boolean wearCompatible;
    /**
     * Gson builds instances through the implicit no-argument constructor, so these defaults stay
     * when the JSON leaves out price or isPaid.
     */
    float price = 0;
    boolean isPaid = false;
    List<HashMap<String, String>> strings;
    String googlePlaySKU;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLayout() {
        return layout;
    }

    public float getPrice() {
        return price;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public boolean isWearCompatible() {
        return wearCompatible;
    }

    public String getGooglePlaySKU() {
        return googlePlaySKU;
    }

    public List<HashMap<String, String>> getStrings() {
        return strings;
    }

    public int getIconResourceId() {
        return Utils.getResId(iconResource, "drawable");
    }

    public int getLayoutResourceId() {
        return Utils.getResId(layout, "layout");
    }

    public Class getControllerClass() {
        try {
            // The stored name is appended straight after the package prefix with no separator, so
            // it must begin with its own dot, as in ".dips.birthday.BirthdayDipController"; an
            // unknown name gives null.
            return Class.forName("de.allara.dipit" + controllerClassName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public AbstractDipController newControllerClassInstance() {
        try {
            // Needs a public constructor taking a DipConfiguration; a missing class or
            // constructor, or any exception from the constructor, is logged and gives null.
            Constructor<?> constructor = getControllerClass().getConstructor(DipConfiguration.class);
            return (AbstractDipController) constructor.newInstance(this);
        } catch (Exception e) {
            Timber.e("Couldn't instantiate class " + controllerClassName);
        }

        return null;
    }

    public boolean isValidConfiguration() {
        // The null checks come first, and since && stops at the first false, the resource and
        // class lookups after them never get a null name.
        return id > 0 &&
                title != null &&
                description != null &&
                layout != null &&
                iconResource != null &&
                controllerClassName != null &&
                getIconResourceId() > 0 &&
                getLayoutResourceId() > 0 &&
                getControllerClass() != null;

    }
}
