/*
 * Shows the current weather as a widget row and as a wearable card. loadData fetches fresh data.
 * On success it stores a JSON copy under KEY_SERIALIZER with saveCustomData; on failure it
 * restores the last stored copy with getDipData, so a failed request still shows the last known
 * weather. A tap opens WeatherActivity with that weather passed as JSON, so the activity only
 * needs to fetch the forecast. With no data at all, the texts and the tap action fall back to
 * empty or "no entries" values.
 */
package de.allara.dipit.dips.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipConfiguration;
import de.allara.dipit.model.WearableDipModel;

public class WeatherDipController extends AbstractDipController
{
	/**
	 * Key under which the last successful weather result is stored as JSON and read back.
	 */
	private static final String KEY_SERIALIZER = "saved_weather";
	private WeatherInfo weather;

	public WeatherDipController(DipConfiguration dipConfiguration)
	{
		super(dipConfiguration);
	}

	@Override
	protected void loadData(Context context)
	{
		weather = WeatherHelper.getWeather();
		if (weather != null)
		{
			saveCustomData(KEY_SERIALIZER, new Gson().toJson(weather));
		}
		else
		{
			// No fresh data, so the stored copy is used. It stays null if nothing has ever been
			// stored.
			String weatherJson = getDipData(KEY_SERIALIZER);
			if (weatherJson != null)
			{
				weather = new Gson().fromJson(weatherJson, WeatherInfo.class);
			}
		}
	}

	@Override
	protected Intent getIntent(int intentId)
	{
		if (weather == null)
		{
			return null;
		}
		else
		{
			Intent intent = new Intent(Dipit.getAppContext(), WeatherActivity.class);
			// The current weather is passed as JSON so WeatherActivity can show it immediately
			// without a second request.
			intent.putExtra(WeatherActivity.EXTRA_DATA, new Gson().toJson(weather));
			return intent;
		}
	}

	@Override
	protected void setContentToWidgetViews(Context context, RemoteViews widgetItemView)
	{
		widgetItemView.setTextViewText(R.id.tv_main_info, getMainInfo());
		widgetItemView.setTextViewText(R.id.tv_sub_info, getSubInfo());
		widgetItemView.setImageViewResource(R.id.iv_photo, getImage());
		widgetItemView.setTextViewText(R.id.tv_photo_big, "");
		widgetItemView.setTextViewText(R.id.tv_photo_small, "");
		widgetItemView.setViewVisibility(R.id.iv_extra, View.GONE);
	}

	private int getImage()
	{
		// The few-clouds drawable serves as a fallback icon when no weather is available.
		return weather == null ? R.drawable.ic_few_clouds : weather.getIcon();
	}

	private String getMainInfo()
	{
		// With no data, the main text shows the "no entries" title while the sub text is empty.
		return weather != null ? weather.getWeather().toUpperCase() : getString("noEntriesTitle");
	}

	private String getSubInfo()
	{
		if (weather == null)
		{
			return "";
		}
		else
		{
			return getString("degrees", weather.getTemperature(), weather.getMaxTemperature(), weather.getLocation());
		}
	}

	/**
	 * Shorter wearable text: it uses "degreesShort" with the current temperature and location,
	 * leaving out the maximum temperature.
	 */
	private String getWearableSubInfo()
	{
		if (weather == null)
		{
			return "";
		}
		else
		{
			return getString("degreesShort", weather.getTemperature(), weather.getLocation());
		}
	}

	@Override
	public WearableDipModel getWearableInfo()
	{
		super.getWearableInfo();

		return new WearableDipModel(Dipit.getAppContext(), getMainInfo(), getWearableSubInfo(), "", "", dipConfiguration.getIconResourceId());
	}

	@Override
	public Bitmap getWearableImage()
	{
		super.getWearableImage();

		Context context = Dipit.getAppContext();
		// The icon is a drawable resource id, so it is decoded into a Bitmap for the wearable.
		return BitmapFactory.decodeResource(context.getResources(), getImage());
	}

}
