/*
 * Lets the user choose, order and remove the items ("dips") shown by one home-screen widget or by
 * the wearable, and buy paid dips through in-app billing. onCreate reads the widget id, builds a
 * map of DipModel keyed by dip id from stored widget rows, purchases and preferences (or restores
 * it from saved state), and posts that map on the EventBus. The dip list, the add drawer and the
 * EventBus handlers act on that shared map. The menu action writes the active dips to the database
 * and shared preferences, triggers a widget update and returns RESULT_OK. Billing callbacks record
 * purchases in ModelPurchasedDips and mark them purchased in the add grid.
 */
package de.allara.dipit.activity;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;

import de.allara.dipit.Events;
import de.allara.dipit.R;
import de.allara.dipit.adapter.AddDipsAdapter;
import de.allara.dipit.adapter.SettingsAdapter;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.data.Prefs;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.dips.DipsManager;
import de.allara.dipit.dips.worldtime.ClockUpdatingService;
import de.allara.dipit.model.DipModel;
import de.allara.dipit.model.database.ModelDipInWidget;
import de.allara.dipit.model.database.ModelPurchasedDips;
import de.allara.dipit.service.WearableDataListenerService;
import de.allara.dipit.tools.BaseAnimatorListener;
import de.allara.dipit.tools.ToastNotifier;
import de.allara.dipit.views.PreferenceAddView;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class SettingsActivity extends CrashReportingFragmentActivity implements OnDismissCallback, BillingProcessor.IBillingHandler {

    public static final String ARGUMENT_APPWIDGETID = "appwidgetid";
    public static final String ARGUMENT_DIPS = "dips";
    /**
     * Widget id that marks the wearable configuration: it hides dips not available for wear and
     * makes the save step broadcast a wearable data change.
     */
    public static final int WEARABLE_ID = -1;
    /**
     * Preferences file where the save step writes one "dip_active_<id>" boolean per dip.
     */
    public static final String PREFS_FILE_NAME = "dips.prefs";
    private static final String secretKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    private BillingProcessor iapHelper;

    private AddFloatingActionButton addButton;

    private DynamicListView dipListView;
    private RelativeLayout addDipsOuterLayout;

    private Animation animation;

    private int mAppWidgetId;
    /**
     * The single source for getActiveElements, isAtLeastOneDipSelected and the save step; it is
     * serialized into the saved state so unsaved edits survive recreation.
     */
    private HashMap<Integer, DipModel> dips;
    /**
     * Rows stored for this widget id; when empty, isDipActive falls back to the preferences
     * instead of treating every dip as inactive.
     */
    private List<ModelDipInWidget> activeDips;

    private GridView addDipsGridView;
    private AddDipsAdapter addDipsAdapter;
    private SettingsAdapter dipListAdapter;
    private boolean addDipsDrawerOpen = false;
    private PreferenceAddView purchaseDipContainerPreferenceAddView;
    private TextView purchaseDipTitleTextView;
    private TextView purchaseDipDescriptionTextView;
    private ImageView purchaseDipImageImageView;
    private ImageView purchaseDipCloseImageView;
    private Button purchaseDipButton;
    /**
     * Grid cell currently highlighted for an unpurchased dip; it is deactivated when another cell
     * is chosen, when the purchase panel is closed and when the drawer closes.
     */
    private View currentInAppView;
    /**
     * Ids of purchased dips, which createDipModel reads to decide availability, so it must be
     * filled before loadDips runs.
     */
    private List<Integer> purchasedDips = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: loadDips queries rows by this id and both result intents carry it.
        loadAppWidgetId();

        setContentView(R.layout.activity_settings);
        setActionBar();

        findViews();
        setListeners();

        // Purchases load before the dips because each DipModel's availability depends on them.
        loadPurchasedDips();
        loadDips(savedInstanceState);

        // Registered after the map exists, since the event handlers read it.
        EventBus.getDefault().register(this);

        // If the user presses the back button to dismiss the widget config activity, the widget won't be created this way
        Intent cancelResultValue = new Intent();
        cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, cancelResultValue);

        // Created last; onBillingInitialized walks the dips map, which loadDips has already filled
        // by now.
        iapHelper = new BillingProcessor(this, secretKey, this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        iapHelper.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole map is saved, so loadDips reuses it on recreation instead of rebuilding from
        // the database and losing edits that were not applied yet.
        outState.putSerializable(ARGUMENT_DIPS, dips);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.apply_settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the add drawer and only leaves the screen when it is not open.
        if (addDipsDrawerOpen) {
            closeAddDipDrawer();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first look at every activity result; only results it does
        // not handle reach the default handling.
        if (iapHelper == null || !iapHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The layout may lack a toolbar, in which case no support action bar is set.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    private void findViews() {
        addButton = (AddFloatingActionButton) findViewById(R.id.fab_add_dips);

        addDipsOuterLayout = (RelativeLayout) findViewById(R.id.inc_preferences_add);
        addDipsGridView = (GridView) findViewById(R.id.gv_preferences_add);

        dipListView = (DynamicListView) findViewById(R.id.lv_dips);
        purchaseDipContainerPreferenceAddView = (PreferenceAddView) findViewById(R.id.pav_purchase);
        purchaseDipContainerPreferenceAddView.setSmallBadge();

        purchaseDipTitleTextView = (TextView) findViewById(R.id.tv_purchase_title);
        purchaseDipDescriptionTextView = (TextView) findViewById(R.id.tv_purchase_description);
        purchaseDipImageImageView = (ImageView) findViewById(R.id.iv_purchase_icon);
        purchaseDipCloseImageView = (ImageView) findViewById(R.id.iv_purchase_close);
        purchaseDipButton = (Button) findViewById(R.id.b_purchase);
    }

    private void setListeners() {
        // Loaded once and reused; enlargeItem resets it before each start.
        animation = AnimationUtils.loadAnimation(this, R.anim.slide_from_top);

        // Opens the drawer with a fade from alpha 0; the purchase panel is hidden as the fade
        // starts, and a layout transition is attached only after it ends, so child changes animate
        // only while the drawer is fully shown.
        addButton.setOnClickListener(v -> {
            addDipsDrawerOpen = true;

            addDipsOuterLayout.setAlpha(0.0f);
            addDipsOuterLayout.setVisibility(View.VISIBLE);

            addDipsOuterLayout.animate().alpha(1.0f)
                    .setInterpolator(new AccelerateInterpolator(0.1f))
                    .setListener(new BaseAnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            purchaseDipContainerPreferenceAddView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            addDipsOuterLayout.setVisibility(View.VISIBLE);
                            addDipsOuterLayout.setLayoutTransition(new LayoutTransition());
                        }
                    })
                    .start();
        });

        // Closing the purchase panel also clears the highlight of the cell that opened it.
        purchaseDipCloseImageView.setOnClickListener(v -> {
            if (currentInAppView != null) {
                currentInAppView.setActivated(false);
            }

            purchaseDipContainerPreferenceAddView.setVisibility(View.GONE);
        });

        addDipsAdapter = new AddDipsAdapter();
        addDipsGridView.setAdapter(addDipsAdapter);

        // Purchased cells post DipAddedEvent, handled by onEvent below, and close the drawer;
        // unpurchased cells move the single highlight to themselves and open the purchase panel
        // for that dip.
        addDipsGridView.setOnItemClickListener((parent, view, position, id) -> {
            PreferenceAddView addView = (PreferenceAddView) view.findViewById(R.id.pav_container);
            DipModel item = addDipsAdapter.getItem(position);

            if (addView.isPurchased()) {
                EventBus.getDefault().post(new Events.DipAddedEvent(item.getDipId()));
                closeAddDipDrawer();
            } else {
                if (currentInAppView != null) {
                    currentInAppView.setActivated(false);
                }

                view.setActivated(true);
                currentInAppView = view;

                enlargeItem(item);
            }
        });

        addDipsOuterLayout.setLayoutTransition(null);

        initDipList();
    }

    private void initDipList() {
        dipListAdapter = new SettingsAdapter();
        dipListView.enableDragAndDrop();

        // The undo adapter wraps SettingsAdapter and gets the activity as context and as dismiss
        // callback; onDismiss is empty, and the removal is done by the callback passed to
        // enableSwipeToDismiss.
        SimpleSwipeUndoAdapter swipeUndoAdapter = new SimpleSwipeUndoAdapter(dipListAdapter, this, this);
        swipeUndoAdapter.setAbsListView(dipListView);

        dipListView.setAdapter(swipeUndoAdapter);
        dipListView.enableSimpleSwipeUndo();

        dipListView.setOnItemLongClickListener((parent, view, position, id) -> {
            Timber.d("start dragging at position " + position);
            // A drag that cannot start throws IllegalStateException, which is swallowed so the
            // long press just does nothing; returning true consumes the long click either way.
            try {
                dipListView.startDragging(position);
            } catch (IllegalStateException ignored) {
            }

            return true;
        });

        dipListView.enableSwipeToDismiss((viewGroup, items) -> {
            // Only the first dismissed position is read; the dip stays in the map with isActive
            // cleared, so the save step later deletes its stored row.
            int dipId = dipListAdapter.getItem(items[0]).getDipId();
            dips.get(dipId).isActive = false;
            EventBus.getDefault().post(new Events.DipRemovedEvent(dipId));
        });

        dipListView.setOnItemClickListener((parent, view, position, id) -> {
            // A tap hands the dip to its controller together with this activity.
            DipModel dipModel = dipListAdapter.getItem(position);
            dipModel.controller.onDipSelected(SettingsActivity.this);
        });
    }


    private void enlargeItem(DipModel item) {
        // The slide-in plays only when the panel is hidden; if it already shows another dip, its
        // contents are just replaced.
        if (purchaseDipContainerPreferenceAddView.getVisibility() == View.GONE) {
            animation.reset();
            purchaseDipContainerPreferenceAddView.setAnimation(animation);
            animation.startNow();
        }

        purchaseDipContainerPreferenceAddView.setVisibility(View.VISIBLE);
        purchaseDipImageImageView.setImageResource(item.controller.getDipIconResourceId());
        purchaseDipTitleTextView.setText(item.controller.getDipTitle());
        purchaseDipDescriptionTextView.setText(item.controller.getDipDescription());
        // The listener is rebound on each call so the button always buys the dip shown last.
        purchaseDipButton.setOnClickListener(view -> purchaseItem(item));
    }

    private void purchaseItem(DipModel item) {
        // The SKU comes from the dip's configuration; the outcome arrives through onActivityResult
        // and then onProductPurchased or onBillingError.
        iapHelper.purchase(this, item.controller.getConfiguration().getGooglePlaySKU());
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Every dip whose SKU equals the product id gets a purchase row and is marked purchased in
        // the grid; dips with a null SKU never match.
        for (DipModel dipModel : dips.values()) {
            String googlePlaySKU = dipModel.controller.getConfiguration().getGooglePlaySKU();
            if (googlePlaySKU != null && googlePlaySKU.equals(productId)) {
                new ModelPurchasedDips(dipModel.getDipId(), true).save();
                addDipsAdapter.addPurchasedItem(dipModel.getDipId());
            }
        }
        purchaseDipContainerPreferenceAddView.setVisibility(View.GONE);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        /* ignored */
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        ToastNotifier.showMediumToast(R.string.iap_cancelled);
    }

    @Override
    public void onBillingInitialized() {
        // Owned products are refreshed from Google first; an owned dip gets a purchase row only
        // when none exists for its id, so repeated initialization does not duplicate rows.
        iapHelper.loadOwnedPurchasesFromGoogle();
        List<String> purchasedProducts = iapHelper.listOwnedProducts();
        for (DipModel dipModel : dips.values()) {
            String googlePlaySKU = dipModel.controller.getConfiguration().getGooglePlaySKU();
            if (googlePlaySKU != null && purchasedProducts.contains(googlePlaySKU)) {
                ModelPurchasedDips model = new Select().from(ModelPurchasedDips.class)
                        .where("dip = ?", dipModel.getDipId())
                        .executeSingle();
                if (model == null) {
                    new ModelPurchasedDips(dipModel.getDipId(), true).save();
                    addDipsAdapter.addPurchasedItem(dipModel.getDipId());
                }
            }
        }
    }


    public void closeAddDipDrawer() {
        if (currentInAppView != null) {
            currentInAppView.setActivated(false);
        }

        // Fades out over 150 ms; at the end the layout transition is removed before hiding so the
        // drawer's next opening starts without it.
        addDipsOuterLayout.animate().alpha(0.0f).scaleY(1.0f)
                .setDuration(150)
                .setInterpolator(new AccelerateInterpolator(0.1f))
                .setListener(new BaseAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addDipsOuterLayout.setLayoutTransition(null);
                        addDipsOuterLayout.setVisibility(View.GONE);
                    }
                }).start();
    }

    /**
     * Replies with the active dips sorted by their order, built from the current map.
     */
    public void onEvent(Events.RequestActiveElementsEvent event) {
        EventBus.getDefault().post(new Events.DipsChangedEvent(getActiveElements()));
    }

    public void onEvent(Events.DipAddedEvent event) {
        // The dip id from the event must be a key of the map built in loadDips.
        dips.get(event.dipId).controller.onDipSelected(SettingsActivity.this);
    }


    private void loadAppWidgetId() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing extra yields INVALID_APPWIDGET_ID; with no extras at all the field keeps
            // its default of 0.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    private void loadDips(Bundle savedInstanceState) {
        // Queried on every start, also after recreation, because createDipModel and the save step
        // match dips against these rows.
        activeDips = new Select()
                .from(ModelDipInWidget.class)
                .where("appwidget_id = ?", mAppWidgetId)
                .execute();

        // A fresh start builds one model per configured dip; after recreation the saved map is
        // reused as is.
        if (savedInstanceState == null) {
            dips = new HashMap<>();
            List<DipConfiguration> availableDips = DipsManager.getInstance().getAllDips();

            for (DipConfiguration dip : availableDips) {
                dips.put(dip.getId(), createDipModel(dip));
            }
        } else {
            dips = (HashMap<Integer, DipModel>) savedInstanceState.getSerializable(ARGUMENT_DIPS);
        }

        // The whole map is posted as the event object.
        EventBus.getDefault().post(dips);
    }

    private DipModel createDipModel(DipConfiguration dip) {
        ModelDipInWidget model = getDipModelForId(dip.getId());
        AbstractDipController controller = dip.newControllerClassInstance().withAppWidgetId(mAppWidgetId);
        boolean active = isDipActive(model, dip.getId());
        // A dip is unavailable when it is paid and not purchased, or when configuring the wearable
        // and its controller is not available for wear; e.g. paid dip 5 with purchasedDips [5] on
        // an ordinary widget is available.
        boolean available = ((dip.isPaid() && !purchasedDips.contains(dip.getId())) || (mAppWidgetId == WEARABLE_ID && !controller.isAvailableForWear())) ? false : true;
        // Dips without a stored row get order 0.
        int order = 0;
        if (model != null) {
            order = model.getOrder();
        }

        return new DipModel(controller, active, order, available);
    }

    private boolean isDipActive(ModelDipInWidget model, int id) {
        // With no stored rows, for instance a widget never saved before, activity comes from the
        // preferences; otherwise a dip is active exactly when it has a row.
        if (null == activeDips || activeDips.size() == 0) {
            return Prefs.isDipActive(id);
        }

        return model != null;
    }

    private ModelDipInWidget getDipModelForId(int id) {
        // Linear scan returning the first row with the id, or null when there is none.
        for (ModelDipInWidget activeDip : activeDips) {
            if (activeDip.getDipId() == id) {
                return activeDip;
            }
        }

        return null;
    }

    public List<DipModel> getActiveElements() {
        List<DipModel> elements = new ArrayList<>();
        for (DipModel dipModel : dips.values()) {
            if (dipModel.isActive) {
                elements.add(dipModel);
            }
        }
        // Sorts ascending by order; Collections.sort is stable, so dips with equal order keep the
        // map's iteration order.
        Collections.sort(elements, (lhs, rhs) -> lhs.order - rhs.order);

        return elements;
    }

    private void loadPurchasedDips() {
        final List<ModelPurchasedDips> models = new Select()
                .from(ModelPurchasedDips.class)
                .execute();

        purchasedDips = new ArrayList<>();
        for (ModelPurchasedDips model : models) {
            purchasedDips.add(model.getDip());
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without any active dip a toast is shown and nothing is saved or finished.
        if (!isAtLeastOneDipSelected()) {
            ToastNotifier.showMediumToast(R.string.choose_a_dip);
            return super.onOptionsItemSelected(item);
        }

        new AsyncTask<Void, Void, Void>() {
            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                // Shown on the UI thread before the background work; the indeterminate dialog
                // stays until onPostExecute.
                dialog = ProgressDialog.show(
                        SettingsActivity.this,
                        "",
                        SettingsActivity.this.getResources().getString(R.string.dialog_save_widget),
                        true
                );
                // Alarms for the clock updating service are cancelled before the new configuration
                // is written.
                cancelClockUpdatingService();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // All inserts, updates and deletes of the save step commit together in one
                // database transaction.
                ActiveAndroid.beginTransaction();
                saveDipsToSharedPrefsAndDatabase();
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();

                // Both the reload event and the widget update are sent from the background thread
                // after the commit.
                EventBus.getDefault().post(new Events.ReloadWidgetEvent());
                Dipit.triggerWidgetUpdate(mAppWidgetId, false);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Only the wearable configuration sends the data-change broadcast.
                notifyWearableDataChanged();

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // Replaces the RESULT_CANCELED set in onCreate, so the host sees the configuration
                // as accepted.
                setResult(RESULT_OK, resultValue);
                finish();
            }
        }.execute();


        return super.onOptionsItemSelected(item);
    }


    public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
    }

    private void notifyWearableDataChanged() {
        if (mAppWidgetId == WEARABLE_ID) {
            final Intent i = new Intent(WearableDataListenerService.ACTION_DATA_CHANGE);
            sendBroadcast(i);
        }
    }

    private void saveDipsToSharedPrefsAndDatabase() {
        SharedPreferences.Editor editor = Prefs.getSharedPreferences(PREFS_FILE_NAME).edit();

        // Per dip: active without a row inserts one with the current order, active with a row
        // updates its order, inactive with a row deletes it, inactive without a row does nothing.
        for (DipModel dip : dips.values()) {
            ModelDipInWidget dipModel = getDipModelForId(dip.getDipId());
            if (dip.isActive && dipModel == null) {
                new ModelDipInWidget(mAppWidgetId, dip.getDipId(), dip.order).save();
            } else if (dip.isActive) {
                dipModel.setOrder(dip.order);
                dipModel.save();
            } else if (dipModel != null) {
                dipModel.delete();
            }

            // The flag is written for every dip, active or not.
            editor.putBoolean("dip_active_" + dip.getDipId(), dip.isActive);
        }

        // apply writes the preferences asynchronously.
        editor.apply();
    }

    private void cancelClockUpdatingService() {
        Intent myIntent = new Intent(getApplicationContext(), ClockUpdatingService.class);
        // AlarmManager.cancel removes alarms whose PendingIntent matches this one, the same
        // service intent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(),
                0,
                myIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public boolean isAtLeastOneDipSelected() {
        // Returns on the first active dip; an empty map gives false.
        for (DipModel dipModel : dips.values()) {
            if (dipModel.isActive) {
                return true;
            }
        }

        return false;
    }
}
