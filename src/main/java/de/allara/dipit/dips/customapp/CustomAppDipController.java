/*
 * Shows one user-chosen installed app as a widget entry that launches it. loadData reads the
 * stored package name and resolves it into the shared appInfo field, and the widget, wearable text
 * and image getters all build their output from that field. When appInfo is null they show
 * fallback texts and a placeholder icon instead. onDipSelected lists the launcher activities on a
 * background task, sorts them by label and lets the user pick one in a single-choice dialog. The
 * pick is saved under the same key that loadData reads, so the shown app changes on the next load.
 */
package de.allara.dipit.dips.customapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.tools.Image;
import de.allara.dipit.tools.ToastNotifier;

import java.util.Collections;
import java.util.List;

public class CustomAppDipController extends AbstractDipController {

    /**
     * Storage key for the chosen package; loadData reads it and the dialog's click handler writes
     * it.
     */
    private static final String PACKAGE_NAME = "custom_app_package_name";
    private CustomAppInfo appInfo;
    /**
     * Set by the selection dialog as well as by loadData, but appInfo is rebuilt only when
     * loadData runs again.
     */
    String packageName;

    public CustomAppDipController(DipConfiguration dipConfiguration) {
        super(dipConfiguration);
    }

    @Override
    protected void loadData(Context context) {
        packageName = getDipData(PACKAGE_NAME, "de.allara.dipit");
        // If the package is not installed, appInfo is null, and every getter then shows the "no
        // entries" texts and the not-available icon.
        try {
            appInfo = new CustomAppInfo(context, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            appInfo = null;
            e.printStackTrace();
        }
    }

    @Override
    protected Intent getIntent(int intentId) {
        // The intentId is ignored: this entry has only one action, launching the app.
        if (appInfo == null)
            return null;

        // getLaunchIntentForPackage returns null for a package without a launcher activity, so the
        // result can still be null here.
        return Dipit.getAppContext().getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
    }

    @Override
    protected void setContentToWidgetViews(Context context, RemoteViews widgetViews) {
        widgetViews.setTextViewText(R.id.tv_main_info, getMainInfo());
        widgetViews.setTextViewText(R.id.tv_sub_info, getSubInfo());
        widgetViews.setImageViewBitmap(R.id.iv_photo, getPhoto(context));
        // Hidden because this entry has no secondary action.
        widgetViews.setViewVisibility(R.id.iv_extra, View.GONE);
    }

    private String getSubInfo() {
        // A resolved app needs no second line, so the sub text is empty.
        return appInfo == null ? getString("noEntriesDescription") : "";
    }

    private String getMainInfo() {
        return appInfo == null ? getString("noEntriesTitle") : appInfo.appName.toUpperCase();
    }

    /**
     * Builds a square thumbnail of the app icon, or of the not-available drawable when appInfo is
     * null. If the app was uninstalled after loadData, getApplicationIcon throws
     * NameNotFoundException and the placeholder is used instead. extractThumbnail scales and
     * center-crops the bitmap to Image.getThumbnailPixelSize() on both sides.
     */
    public Bitmap getPhoto(Context context) {
        Bitmap bitmap = null;
        int size = Image.getThumbnailPixelSize();
        try {
            Drawable icon = appInfo == null ?
                    context.getResources().getDrawable(R.drawable.ic_notavailable_app) :
                    context.getPackageManager().getApplicationIcon(appInfo.packageName);
            bitmap = Image.drawableToBitmap(icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            bitmap = Image.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_notavailable_app));
        }
        return ThumbnailUtils.extractThumbnail(bitmap, size, size);
    }

    @Override
    public WearableDipModel getWearableInfo() {
        super.getWearableInfo();
        return new WearableDipModel(Dipit.getAppContext(), getMainInfo(), getSubInfo(), "", "", dipConfiguration.getIconResourceId());
    }

    @Override
    public Bitmap getWearableImage() {
        super.getWearableImage();
        Context context = Dipit.getAppContext();
        return getPhoto(context);
    }

    @Override
    public void onDipSelected(final Context context) {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread. The fields below carry the query results from the background phase to the
        // dialog.
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog dialog;
            PackageManager pm;
            List<ResolveInfo> pkgAppsList;
            ChooseAppAdapter adapter;

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, "", getString("dialogTitle"), true);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                pm = Dipit.getAppContext().getPackageManager();

                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

                // Sorting compares lowercased labels, so the order ignores case. loadLabel runs on
                // every comparison, which is one reason this work stays off the UI thread.
                Collections.sort(pkgAppsList, (lhs, rhs) -> lhs.loadLabel(pm).toString().toLowerCase().compareTo(rhs.loadLabel(pm).toString().toLowerCase()));

                adapter = new ChooseAppAdapter(Dipit.getAppContext(), pkgAppsList);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                new AlertDialog.Builder(context)
                        .setTitle(getString("dialogTitle"))
                        .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // which indexes pkgAppsList directly, because the adapter was
                                // built from the same sorted list.
                                packageName = pkgAppsList.get(which).activityInfo.packageName;

                                // Only the package name is persisted; the widget shows the new app
                                // after the next loadData.
                                saveCustomData(PACKAGE_NAME, packageName);

                                ToastNotifier.showMediumToast(getString("toastAppSelected"), pkgAppsList.get(which).loadLabel(pm));

                                dialog.dismiss();
                            }
                        }).show();
            }
        }.execute();
    }
}
