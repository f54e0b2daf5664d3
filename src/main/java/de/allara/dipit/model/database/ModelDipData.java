/*
 * ActiveAndroid row in the dip_data table that stores a string payload under an identifier for one
 * dip in one app widget. The FIELD_ constants hold the column names, so queries can use the same
 * strings that the annotated private fields map to. A row reaches the table only when save() is
 * called on it.
 */
package de.allara.dipit.model.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "dip_data")
public class ModelDipData extends Model {
    public static final String FIELD_APPWIDGET_ID = "app_widget_id";
    public static final String FIELD_DIP_ID = "dip_id";
    public static final String FIELD_PAYLOAD = "payload";
    public static final String FIELD_IDENTIFIER = "identifier";

    @Column(name = FIELD_IDENTIFIER)
    private String identifier;

    @Column(name = FIELD_PAYLOAD)
    private String payload;

    @Column(name = FIELD_APPWIDGET_ID)
    private int appWidgetId;

    @Column(name = FIELD_DIP_ID)
    private int dipId;

    /**
     * ActiveAndroid needs this no-argument constructor to create instances when it loads rows from
     * the database.
     */
    public ModelDipData() {
        super();
    }

    /**
     * Builds an unsaved row in memory; until it is saved, it has no database id.
     */
    public ModelDipData(String identifier, String payload, int appWidgetId, int dipId) {
        this.identifier = identifier;
        this.payload = payload;
        this.appWidgetId = appWidgetId;
        this.dipId = dipId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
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
}
