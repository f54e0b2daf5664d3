/*
 * Serializable card data for a wearable: text fields plus an icon. The icon is stored by its
 * resource entry name, not its integer id. getIconResource looks that name back up as a drawable
 * in the app package to recover the id.
 */
package de.allara.dipit.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.Serializable;

public class WearableDipModel implements Serializable {
    /**
     * A fixed serial id keeps serialized data readable after compatible changes to the class.
     */
    public static final long serialVersionUID = 107135549796205L;

    public String title;
    public String subtitle;
    public String photoTextTop;
    public String photoTextBottom;
    public String iconResource;

    public WearableDipModel(Context context, String title, String subtitle, String photoTextTop, String photoTextBottom, int iconResource) {
        this.title = title;
        this.subtitle = subtitle;
        this.photoTextTop = photoTextTop;
        this.photoTextBottom = photoTextBottom;
        this.iconResource = getResourceName(context, iconResource);
    }

    public String getResourceName(Context context, int iconResource) {
        try {
            return context.getResources().getResourceEntryName(iconResource);
        } catch (Resources.NotFoundException e) {
            // An id that does not resolve leaves iconResource null.
            return null;
        }
    }

    public int getIconResource(Context context) {
        // getIdentifier returns 0 when the package has no drawable with that name.
        return context.getResources().getIdentifier(this.iconResource, "drawable",
                "de.allara.dipit");
    }
}
