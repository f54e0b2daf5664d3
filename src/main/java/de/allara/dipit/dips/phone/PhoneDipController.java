/*
 * Fills the phone tile of the widget and the wearable view from the newest call-log entry.
 * loadData caches that entry in callInfo, and the text, photo, tap intent, wearable model and icon
 * methods all read the cached field, so they show whatever the last loadData call found. A null
 * callInfo means no entry was found, and each method then falls back to the no-entries texts, a
 * placeholder image, the generic phone icon or the call-log viewer intent. isAvailable offers the
 * tile only when telephony reports a phone type.
 */
package de.allara.dipit.dips.phone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.model.CallInfo;
import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.tools.Image;

public class PhoneDipController extends AbstractDipController {
	
	/**
	 * Stays null until loadData runs, and again after it runs if the call log has no rows.
	 */
	private CallInfo callInfo;
	
	public PhoneDipController(DipConfiguration dipConfiguration) {
		super(dipConfiguration);
	}

	@Override
	protected void loadData(Context context) {
		callInfo = CallHelper.getLastCallInfo(context);
	}

	@Override
	protected Intent getIntent(int id) {
		// A dial intent needs a real number, so an empty log or an unknown caller opens the
		// call-log list instead.
		if (callInfo == null || callInfo.hasUnknownNumber())
			return new Intent(Intent.ACTION_VIEW).setType(CallLog.Calls.CONTENT_TYPE);
		else 
			return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ callInfo.getPhoneNumber()));
	}

	@Override
	protected void setContentToWidgetViews(Context context, RemoteViews itemView) {
		itemView.setTextViewText(R.id.tv_main_info, getMainInfo());
		itemView.setTextViewText(R.id.tv_sub_info, getSubInfo());
		itemView.setImageViewBitmap(R.id.iv_photo, getPhoto(context));
		itemView.setViewVisibility(R.id.iv_extra, View.GONE);
	}
	
	private String getMainInfo() {
		if (callInfo == null) {
			return getString("noEntriesTitle");
		}
		// Priority order: an unknown caller shows a fixed text, a number without a contact shows
		// the bare number, and a known contact shows the name in upper case.
		if (callInfo.hasUnknownNumber()) 
			return getString("unknownNumber"); 
		else if (callInfo.hasUnknownContact())
			return callInfo.getPhoneNumber();
		else {
			return callInfo.getName().toUpperCase();
		}
	}
	
	private String getSubInfo() {
		if (callInfo == null) {
			return getString("noEntriesDescription");
		}
		return getString("subInfo", callInfo.getFormatedDate(), callInfo.getFormatedTime());
	}
	
	private Bitmap getPhoto(Context context) {
		Bitmap bmp;
		// An empty photo URI and a thumbnail that fails to load both fall back to the same
		// placeholder drawable.
		if (callInfo == null || callInfo.getPhotoUri().isEmpty())
			return Image.loadBitmap(context, R.drawable.ic_notavailable_tel);
		else {
			bmp  = Image.createPhotoThumbnailFromUri(context, callInfo.getPhotoUri());
			if (bmp == null) {
				return Image.loadBitmap(context, R.drawable.ic_notavailable_tel);
			}else {
				return bmp;
			}
		}
	}

	@Override
	public WearableDipModel getWearableInfo() {
		super.getWearableInfo();
		// The wearable model reuses the widget texts and icon, so it matches the tile for the same
		// cached call.
		return new WearableDipModel(Dipit.getAppContext(), getMainInfo(), getSubInfo(), "", "", getDipIconResourceId());
	}

	@Override
	public Bitmap getWearableImage() {
		super.getWearableImage();
		return getPhoto(Dipit.getAppContext());
	}

	@Override
	public int getDipIconResourceId() {
		// The icon follows the call direction, for example MISSED gives ic_tel_miss; NONE falls to
		// the generic icon.
		if (callInfo == null)
			return R.drawable.ic_tel;
		
		switch (callInfo.getCallType()) {
			case INCOMMING:
				return R.drawable.ic_tel_incoming;
			case MISSED:
				return R.drawable.ic_tel_miss;
			case OUTGOING:
				return R.drawable.ic_tel_out;
			default:
				return R.drawable.ic_tel;
		}
	}

	@Override
	public boolean isAvailable() {
		TelephonyManager telManager = (TelephonyManager) Dipit.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}
}
