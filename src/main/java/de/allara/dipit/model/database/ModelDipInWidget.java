/*
 * ActiveAndroid row in the dips table that links one dip id to one app widget id with an ordering
 * position. isActive is a public field without @Column, so it exists only in memory and is never
 * stored.
 */
package de.allara.dipit.model.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "dips")
public class ModelDipInWidget extends Model {
    public static final String FIELD_APPWIDGET_ID = "appwidget_id";
    public static final String FIELD_DIP_ID = "dip";
    /**
     * The column is named ordering rather than order, because ORDER is an SQL keyword.
     */
    public static final String FIELD_ORDERING = "ordering";

    @Column(name = FIELD_APPWIDGET_ID)
    private int appWidgetId;

    @Column(name = FIELD_DIP_ID)
    private int dipId;

    @Column(name = FIELD_ORDERING)
    private int order;

    public boolean isActive;

    /**
     * ActiveAndroid uses this no-argument constructor when it loads rows.
     */
    public ModelDipInWidget() {
        super();
    }

    /**
     * isActive keeps its default of false until it is set.
     */
    public ModelDipInWidget(int appWidgetId, int dipId, int order) {
        this.appWidgetId = appWidgetId;
        this.dipId = dipId;
        this.order = order;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public int getDipId() {
        return dipId;
    }

    public void setDipId(int dipId) {
        this.dipId = dipId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
