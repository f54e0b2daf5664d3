/*
 * Shows a paged tutorial over the user's wallpaper, with a row of numbered indicator tabs kept in
 * step with the current page. onCreate builds the pager and the tabs, warns once about and deletes
 * an old database file if one exists, and then constructs a WearableCommunicationManager.
 * currentIndex and mIndicatorElementList are shared by initIndicator and onPageSelected, so that
 * only one tab is marked selected at a time. onResume reloads the wallpaper image on every return
 * to the screen.
 */
package de.allara.dipit.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.allara.dipit.R;
import de.allara.dipit.adapter.TutorialViewPagerAdapter;
import de.allara.dipit.data.WearableCommunicationManager;

import java.io.File;
import java.util.ArrayList;

public class TutorialActivity extends CrashReportingFragmentActivity implements ViewPager.OnPageChangeListener {
	private static final String TAG = TutorialActivity.class.getSimpleName();

	/**
	 * Position of the tab currently marked selected; onPageSelected reads it to clear that tab
	 * before marking the new one.
	 */
	private int currentIndex = 0;
	private PagerAdapter mPagerAdapter;
	/**
	 * Holds one tab per tutorial page, with page i at index i, so pager positions index into it
	 * directly.
	 */
	private ArrayList<TextView> mIndicatorElementList = new ArrayList<TextView>();

	private ViewPager mPager;

	public static Intent getTutorialActivityIntent(Context ctx) {
		Intent intent = new Intent(ctx, TutorialActivity.class);
		// FLAG_ACTIVITY_NEW_TASK allows this intent to be started from a Context that is not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		initViewPagerAndIndicator();

		checkOldDatabase();

		// create wearable communication manager instance
		new WearableCommunicationManager(this);
	}

	private void checkOldDatabase() {
		// Looks in the databases directory beside the app's files directory.
		File dbFile = new File(getFilesDir().getParent() + "/databases/dipit.db");

		if (dbFile.exists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.update_destroyed_widgets);
			builder.setPositiveButton(R.string.update_destroyed_widgets_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			Dialog alert = builder.create();
			alert.show();

			// show() does not block, so the file is deleted whether or not the user taps OK;
			// because of this, later launches no longer find it and the dialog appears only once.
			dbFile.delete();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Done on every resume so that a wallpaper changed while the user was away is shown.
		setUserWallpaper();
	}

	private void setUserWallpaper() {
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		ImageView ivWallpaper = (ImageView) this.findViewById(R.id.iv_wallpaper);
		ivWallpaper.setImageDrawable(wallpaperManager.getDrawable());
	}

	private void initViewPagerAndIndicator() {
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mPagerAdapter = new TutorialViewPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		initIndicator();
	}

	private void initIndicator() {
		LinearLayout indicatorLayout = (LinearLayout) findViewById(R.id.tutorial_indicator);
		TypedArray pages = getResources().obtainTypedArray(R.array.tutorial_pages);
		// The number of tabs equals the length of the tutorial_pages array; only the length is
		// needed, so the array is recycled at once.
		int count = pages.length();
		pages.recycle();
		for (int i = 0; i < count; i++) {
			TextView indicatorElement = (TextView) getLayoutInflater().inflate(R.layout.tutorial_indicator_item, indicatorLayout, false);
			indicatorElement.setText(String.valueOf(i + 1));
			// The tag stores the page index, which the click handler reads back to scroll smoothly
			// to that page.
			indicatorElement.setTag(i);
			indicatorElement.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem((Integer) v.getTag(), true);
				}
			});
			mIndicatorElementList.add(indicatorElement);
			indicatorLayout.addView(indicatorElement);
		}
		currentIndex = 0;
		mIndicatorElementList.get(currentIndex).setSelected(true);

		mPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Clears the old tab before marking the new one; going from page 0 to page 2 deselects tab
		// 0, selects tab 2 and sets currentIndex to 2.
		mIndicatorElementList.get(currentIndex).setSelected(false);
		mIndicatorElementList.get(position).setSelected(true);
		currentIndex = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
