/*
 * Shows the most recent inbox SMS as a widget row and as a wearable card. loadData fills smsInfo
 * through SmsHelper.getLastSMS, and the texts, photo, tap intent and wearable data are all derived
 * from that one field. A null smsInfo means there is no message: the texts switch to the "no
 * entries" strings, the photo falls back to a placeholder and no intent is returned. loadData has
 * to run before the other methods for them to show a message.
 */
package de.allara.dipit.dips.sms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.model.WearableDipModel;
import de.allara.dipit.tools.Image;

public class SmsDipController extends AbstractDipController
{
	private SmsInfo smsInfo;

	public SmsDipController(DipConfiguration dipConfiguration)
	{
		super(dipConfiguration);
	}

	@Override
	protected void loadData(Context context)
	{
		smsInfo = SmsHelper.getLastSMS(context);
	}

	@Override
	protected Intent getIntent(int intentId)
	{
		// With no message there is no tap action. Otherwise the intent opens a conversation with
		// the sender through an smsto: URI, and the number is URI-encoded so characters such as
		// "+" or spaces survive parsing.
		return smsInfo == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + Uri.encode(smsInfo.getPhoneNumber())));
	}

	@Override
	protected void setContentToWidgetViews(Context context, RemoteViews widgetItemView)
	{
		widgetItemView.setTextViewText(R.id.tv_main_info, getMainInfo());
		widgetItemView.setTextViewText(R.id.tv_sub_info, getSubInfo());
		widgetItemView.setImageViewBitmap(R.id.iv_photo, getPhoto(context));
		widgetItemView.setViewVisibility(R.id.iv_extra, View.GONE);
	}

	/**
	 * A known contact is shown by name in upper case, and an unknown sender by the raw phone
	 * number.
	 */
	private String getMainInfo()
	{
		if (smsInfo == null)
		{
			return getString("noEntriesTitle");
		}
		else if (smsInfo.hasUnknownContact())
		{
			return smsInfo.getPhoneNumber();
		}
		else
		{
			return smsInfo.getName().toUpperCase();
		}
	}

	private String getSubInfo()
	{
		if (smsInfo == null)
		{
			return getString("noEntriesDescription");
		}
		else
		{
			return getString("subInfo", smsInfo.getFormatedDate(), smsInfo.getFormatedTime());
		}
	}

	private Bitmap getPhoto(Context context)
	{
		// A placeholder drawable is used both when there is no message and when the sender's
		// contact has no photo URI.
		if (smsInfo == null || smsInfo.getPhotoUri().isEmpty())
		{
			return Image.loadBitmap(context, R.drawable.ic_notavailable_tel);
		}
		return Image.createPhotoThumbnailFromUri(context, smsInfo.getPhotoUri());
	}

	@Override
	public WearableDipModel getWearableInfo()
	{
		super.getWearableInfo();

		return new WearableDipModel(Dipit.getAppContext(), getMainInfo(), getSubInfo(), "", "", dipConfiguration.getIconResourceId());
	}

	@Override
	public Bitmap getWearableImage()
	{
		super.getWearableImage();

		Context context = Dipit.getAppContext();
		return getPhoto(context);
	}


}
