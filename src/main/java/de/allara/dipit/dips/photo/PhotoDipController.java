/*
 * Fills the photo tile of the widget and the wearable view from the most recently taken image in
 * the MediaStore. loadData caches that image in photoInfo, and the text, thumbnail and intent
 * methods read the field. A null photoInfo gives the no-entries texts, a placeholder image and no
 * intent. When the photo has a nonzero latitude, an extra map icon is shown, and tapping it opens
 * the coordinates.
 */
package de.allara.dipit.dips.photo;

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

import java.io.File;
import java.util.Locale;

public class PhotoDipController extends AbstractDipController {
	/**
	 * The id for the map icon. Any other id handled by getIntent opens the photo file itself.
	 */
	private static final int MAP_INTENT = 1;
	
	private PhotoInfo photoInfo;
	
	public PhotoDipController(DipConfiguration dipConfiguration) {
		super(dipConfiguration);
	}

	@Override
	protected void loadData(Context context) {
		photoInfo = PhotoHelper.getLastImageInfo(context);
	}

	@Override
	protected Intent getIntent(int id) {
		switch(id) {
			case MAP_INTENT:
				// Locale.ENGLISH keeps a decimal point in the geo URI. For example, latitude 48.1
				// and longitude 11.5 give "geo:48.100000,11.500000" even on a device whose locale
				// writes decimal commas.
				return photoInfo == null ? null :
					new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f",photoInfo.getLatitude(), photoInfo.getLongitude())));
			default:
				return photoInfo == null ? null :
					new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(photoInfo.getFilePath())), "image/*");
		}
	}	
	
	@Override
	protected void setContentToWidgetViews(Context context, RemoteViews itemView) {
		itemView.setTextViewText(R.id.tv_main_info, getMainInfo());
		itemView.setTextViewText(R.id.tv_sub_info,getSubInfo());
		
		itemView.setImageViewBitmap(R.id.iv_photo,getPhoto(context));
		
		setExtraIntent(itemView);
	}

	private void setExtraIntent(RemoteViews itemView) {
		// A latitude of exactly 0 counts as having no geotag, so such a photo gets no map icon.
		if (photoInfo == null || photoInfo.getLatitude() == 0)
			itemView.setViewVisibility(R.id.iv_extra, View.GONE);
		else {
			itemView.setImageViewResource(R.id.iv_extra, R.drawable.ic_map);
			itemView.setViewVisibility(R.id.iv_extra, View.VISIBLE);
			// Tags the extra icon with MAP_INTENT, the id that getIntent turns into the geo view
			// intent.
			itemView.setOnClickFillInIntent(R.id.iv_extra, createIntent(MAP_INTENT));
		}
	}
	
	private String getMainInfo() {
		if (photoInfo == null) {
			return getString("noEntriesTitle");
		}
		// An empty location text means no place name was resolved, so a fixed "no geo tag" text is
		// shown.
		return photoInfo.getLocationInfo().isEmpty() ? getString("noGeoTag") : photoInfo.getLocationInfo().toUpperCase(); 
	}
	
	private String getSubInfo() {
		if (photoInfo == null) {
			return getString("noEntriesDescription");
		}
		return  getString("subInfo", photoInfo.getFormatedDate(), photoInfo.getFormatedTime());
	}

	private Bitmap getPhoto(Context context) {
		Bitmap bmp;
		if (photoInfo == null || photoInfo.getFileUri().isEmpty())
			return Image.loadBitmap(context, R.drawable.ic_notavailable_photo);
		else {
			// The thumbnail is loaded with the application context rather than the passed context,
			// but the fallback drawable uses the passed one.
			bmp = Image.createPhotoThumbnailFromUri(Dipit.getAppContext(), photoInfo.getFileUri());
			if (bmp == null)
				return Image.loadBitmap(context, R.drawable.ic_notavailable_photo);
			else
				return bmp;
		}
	}

	@Override
	public WearableDipModel getWearableInfo() {
		super.getWearableInfo();
		// Unlike the phone tile, the wearable icon here is the fixed one from the configuration,
		// not chosen per photo.
		return new WearableDipModel(Dipit.getAppContext(), getMainInfo(), getSubInfo(), "", "", dipConfiguration.getIconResourceId());
	}

	@Override
	public Bitmap getWearableImage() {
		super.getWearableImage();
		Context context = Dipit.getAppContext();
		return getPhoto(context);
	}
}
