/*
 * Pairs a dip controller with its active, available and order state, and sorts in ascending order.
 */
package de.allara.dipit.model;

import de.allara.dipit.dips.AbstractDipController;

import java.io.Serializable;

public class DipModel implements Serializable, Comparable<DipModel> {

    public AbstractDipController controller;
    public boolean isActive;
    public int order;
    public boolean isAvailable;

    public DipModel(AbstractDipController controller, boolean active, int order, boolean isAvailable) {
        this.controller = controller;
        this.isActive = active;
        this.order = order;
        this.isAvailable = isAvailable;
    }

    public int getDipId() {
        return this.controller.getDipId();
    }

    @Override
    public int compareTo(DipModel another) {
        // Following the compareTo contract, a null argument throws.
        if (another == null) throw new NullPointerException();

        // Subtraction gives, for example, 2 - 5 = -3, so the lower order sorts first; this holds
        // only while the difference fits in an int.
        return this.order - another.order;
    }
}
