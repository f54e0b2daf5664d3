package de.allara.dipit.dips;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.activeandroid.query.Select;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.model.database.ModelDipData;
import de.allara.dipit.provider.WidgetProvider;
import de.allara.dipit.views.ViewHolder;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This abstract class describes the functions a DipController class must have.
 */
public abstract class AbstractDipController implements Serializable {
    /**
     * Intent id for the click on the whole widget. createIntent puts it in the EXTRA_INTENT_ID extra,
     * and the same id is later passed back to getIntent.
     */
    public static final int MAIN_INTENT = 0;
    protected DipConfiguration dipConfiguration;
    protected int appWidgetId;

    private boolean dataLoaded = false;

    /*
     * Constructors and Getter/Setter
     */

    public AbstractDipController(DipConfiguration dipConfiguration) {
        this.dipConfiguration = dipConfiguration;
    }

    /**
     * Call this after creating the instance to set the appwidget id. The id will be used
     * for saving and loading data via getDipData() and saveCustomData().
     *
     * @param appWidgetId The appWidgetId for this appWidget
     * @return The instance of this object
     */
    public AbstractDipController withAppWidgetId(int appWidgetId) {
        // Returns this so it can be chained after construction. Call it before createIntent,
        // getDipData, saveCustomData or clearDipData, all of which use appWidgetId (0 until set).
        this.appWidgetId = appWidgetId;
        return this;
    }

    /*
     * Rendering and click handling of the widget
     */

    /**
     * Used for internal preparation and generating by the generator.
     *
     * @return a full RemoteView filled with content.
     */
    public final RemoteViews generateBaseWidgetView() {
        Context context = Dipit.getAppContext();
        // Data must be loaded before rendering, because setContentToWidgetViews only reads fields
        // that loadData filled in.
        loadDataIfNecessary(context);


        RemoteViews widgetItemView = new RemoteViews(context.getPackageName(), dipConfiguration.getLayoutResourceId());
        widgetItemView.setImageViewResource(R.id.iv_icon, getDipIconResourceId());
        // Both text views are cleared before the subclass renders. Controllers can rely on them
        // holding an empty string, as the setContentToWidgetViews contract states.
        widgetItemView.setTextViewText(R.id.tv_photo_big, "");
        widgetItemView.setTextViewText(R.id.tv_photo_small, "");
        setContentToWidgetViews(context, widgetItemView);

        // attach an on-click listener to the root view
        Intent fillInIntent = createIntent(MAIN_INTENT);
        // A fill-in intent only takes effect together with a pending-intent template on the parent
        // collection view. The extras let the click handler find this dip and widget again.
        widgetItemView.setOnClickFillInIntent(R.id.root, fillInIntent);

        return widgetItemView;
    }

    /**
     * Creates an intent for a certain intent id. The DipitWidgetProvider will use this id to load
     * the intent for the widget view.
     */
    public Intent createIntent(int intentId) {
        final Intent fillInIntent = new Intent(WidgetProvider.ITEM_CLICK);
        fillInIntent.putExtra(WidgetProvider.EXTRA_DIP_ID, getDipId());
        fillInIntent.putExtra(WidgetProvider.EXTRA_APPWIDGET_ID, appWidgetId);
        fillInIntent.putExtra(WidgetProvider.EXTRA_INTENT_ID, intentId);
        return fillInIntent;
    }

    /**
     * The main job of preparing the remote RemoteViews should be done here. Do not
     * use any asynchronous stuff as the RemoteViews are instantly being rendered as soon as this
     * function call returns. The TextView (R.id.tv_photo_big and R.id.tv_photo_small)
     * already contain an empty string, the ImageView (R.id.iv_photo) can be hidden by calling setViewVisiblity().
     * <p/>
     * If the information shown should be clickable, set an instant Intent to the respective view.
     *
     * @param widgetItemView The RemoteViews to render
     */
    protected abstract void setContentToWidgetViews(Context context, RemoteViews widgetItemView);

    /**
     * In this method, all the stuff can be done which can take some time, like fetching
     * anything from content providers. The result MUST NOT be rendered immediately, but stored in
     * this object. The setContentToWidgetViews() method contains the rendering code.
     */
    protected abstract void loadData(Context context);

    /**
     * This method is called by the renderer to query for the intent when a dip is clicked.
     *
     * @param intentId a unique identifier that you passed along while filling in the intent in setContentToWidgetViews
     *                 This can be used to e.g. have multiple onClick areas
     * @return The intent to start when the specified area was clicked. Return null
     * to do nothing.
     */
    protected abstract Intent getIntent(int intentId);

    /**
     * Loads the data required for rendering, unless it has already been loaded.
     */
    protected final void loadDataIfNecessary(Context context) {
        // loadData runs at most once until invalidateData is called. The flag is set only after
        // loadData returns, so a call that throws is retried next time.
        if (!dataLoaded) {
            loadData(context);
            dataLoaded = true;
        }
    }

    /**
     * Subclasses may call this function if the data must be loaded again.
     */
    public final void invalidateData() {
        dataLoaded = false;
    }

    public final int getDipId() {
        return dipConfiguration.getId();
    }

    public String getDipTitle() {
        return dipConfiguration.getTitle();
    }

    public String getDipDescription() {
        return dipConfiguration.getDescription();
    }

    public int getDipIconResourceId() {
        return dipConfiguration.getIconResourceId();
    }

    /**
     * This method makes sure that the data has been loaded, and afterwards returns the intent which is
     * used to make the widget itself clickable (the whole widget). If you want to make certain
     * areas clickable, use the setOnClickPendingIntent() methods in the remoteViews passed
     * to setContentToWidgetViews.
     *
     * @return The intent or null if there is no intent for this id
     */
    public final Intent loadDataAndGetIntent(int intentId) {
        // Load first, because subclass intents depend on loaded fields. For example,
        // BirthdayDipController returns null while nothing is loaded.
        loadDataIfNecessary(Dipit.getAppContext());

        // Remove main intent if not available
        Intent intent = getIntent(intentId);
        if (intent == null) {
            return null;
        } else {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-activity context.
            return intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Default is a no-op hook; subclasses may override it.
     */
    public void onDipSelected(Context context) {
    }

    /**
     * Loads the string data from the database which was previously set by saveCustomData(). This data is application, dip, and widget specific
     *
     * @return the custom data or null if no data was saved
     */
    public final String getDipData(String identifier) {
        ModelDipData model = getDipDataModel(identifier);

        return model == null ? null : model.getPayload();
    }

    /**
     * Loads the string data from the database which was previously set by saveCustomData(). This data is application, dip, and widget specific
     *
     * @return the custom data or defaultValue if no data was saved
     */
    public final String getDipData(String identifier, String defaultValue) {
        String data = getDipData(identifier);

        // A row whose stored payload is null also yields defaultValue.
        return data == null ? defaultValue : data;
    }

    private ModelDipData getDipDataModel(String identifier) {
        // Rows are keyed by widget id, dip id and identifier together, so the same identifier in
        // another widget or dip is a separate row. If no row matches, the result is null.
        return new Select()
                .from(ModelDipData.class)
                .where("app_widget_id = ? AND dip_id = ? AND identifier = ?", appWidgetId, getDipId(), identifier)
                .executeSingle();
    }

    /**
     * saves the string data to the database for later retrieval. This data is application, dip, and widget specific.
     *
     * @param data The data to save
     */
    public final void saveCustomData(String identifier, String data) {
        // Updating an existing row in place keeps at most one row per widget, dip and identifier.
        ModelDipData model = getDipDataModel(identifier);
        if (model == null) {
            model = new ModelDipData(identifier, data, appWidgetId, getDipId());
        } else {
            model.setPayload(data);
        }
        model.save();
    }

    /**
     * Deletes the string data from the database which was previously set by saveCustomData(), if there is any.
     */
    public final void clearDipData(String identifier) {
        ModelDipData model = getDipDataModel(identifier);
        if (model != null) {
            model.delete();
        }
    }

    /**
     * Returns a dip specific string for the given key.
     *
     * @param key The key to use.
     * @return The string for the key, or an empty string if there is none.
     */
    public String getString(String key) {
        // The maps are searched in list order and the first map containing the key wins. A key
        // found in no map yields "" rather than null.
        for(HashMap<String, String> entry : dipConfiguration.getStrings()) {
            if(entry.containsKey(key)) {
                return entry.get(key);
            }
        }

        return "";
    }

    /**
     * Returns a dip specific string for the given key, formatted with the given arguments.
     *
     * @param key The key to use.
     * @return The formatted string.
     */
    public String getString(String key, Object... formatArgs) {
        String format = getString(key);
        // An unknown key formats the empty string, so the result is "". Arguments that don't fit
        // the format specifiers make String.format throw IllegalFormatException.
        return String.format(format, formatArgs);
    }

    /**
     * Returns whether the dip is available on the current device/OS or not. The exact meaning of 'available' is dip-dependent.
     * Override this method to provide dip specific information!
     *
     * @return True if the Dip is available, otherwise false.
     */
    public boolean isAvailable() {
        return true;
    }

    public final boolean isAvailableForWear() {
        // Both must hold: the configuration flag and the controller's runtime check.
        return dipConfiguration.isWearCompatible() && isAvailable();
    }

    /**
     * Return here the information displayed on the given wearable device.
     * Override this method to provide dip specific information!
     *
     * @return The wearable info, null in the base class.
     */
    public WearableDipModel getWearableInfo() {
        // Subclasses call super first so their loaded fields are ready before they build the
        // wearable model.
        loadDataIfNecessary(Dipit.getAppContext());

        return null;
    }

    /**
     * If the wearable device supports images, provide one here.
     * Override this method to provide dip specific information!
     *
     * @return The image to display.
     */
    public Bitmap getWearableImage() {
        loadDataIfNecessary(Dipit.getAppContext());
        return null;
    }

    public final DipConfiguration getConfiguration() {
        return dipConfiguration;
    }
    /*
    Appearance of a Dip in the settings view.
     */
    public void setSettingsItemContent(View convertView) {
        ((ImageView) ViewHolder.get(convertView, R.id.iv_icon)).setImageResource(getDipIconResourceId());
        ((TextView) ViewHolder.get(convertView, R.id.tv_main_info)).setText(getDipTitle().toUpperCase());
        ((TextView) ViewHolder.get(convertView, R.id.tv_sub_info)).setText(getDipDescription());
    }
}
