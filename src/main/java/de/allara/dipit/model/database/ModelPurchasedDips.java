/*
 * ActiveAndroid row in the purchased_dips table that records, for one dip id, whether that dip has
 * been purchased.
 */
package de.allara.dipit.model.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "purchased_dips")
public class ModelPurchasedDips extends Model {

    public static final String FIELD_DIP_ID = "dip";
    public static final String FIELD_IS_PURCHASED = "purchased";

    @Column(name = FIELD_DIP_ID)
    private int dip;

    @Column(name = FIELD_IS_PURCHASED)
    private boolean purchased;

    /**
     * ActiveAndroid uses this no-argument constructor when it loads rows.
     */
    public ModelPurchasedDips() {
        super();
    }

    /**
     * The purchased flag is stored in a boolean column, and the row is written only when save() is
     * called.
     */
    public ModelPurchasedDips(int dipId, boolean isPurchased) {
        this.dip = dipId;
        this.purchased = isPurchased;
    }

    public int getDip() {
        return dip;
    }

    public void setDip(int dipId) {
        this.dip = dipId;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

}
