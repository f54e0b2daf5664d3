/*
 * Screen with the current weather and a daily forecast. Current weather arrives as JSON in
 * EXTRA_DATA when the caller supplies it and is shown at once. A background task fetches current
 * weather only when that extra was missing, and always fetches the forecast. On the UI thread it
 * then fills the current-weather views if they are still empty and appends one row per forecast
 * day.
 */
package de.allara.dipit.dips.weather;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import de.allara.dipit.R;
import de.allara.dipit.activity.CrashReportingFragmentActivity;

public class WeatherActivity extends CrashReportingFragmentActivity
{
	private WeatherInfo weather;
	public static final String EXTRA_DATA = "weather_data";
	
	/**
	 * Records whether setWeatherFields has run, so onPostExecute does not fill the current-weather
	 * views a second time.
	 */
	private boolean weatherSet = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather);
		
		String weatherJson = getIntent().getStringExtra(EXTRA_DATA);
		if (weatherJson != null)
		{
			weather = new Gson().fromJson(weatherJson, WeatherInfo.class);
			setWeatherFields();
		}
		
		new AsyncTask<Void, Void, WeatherForecast>()
		{
			@Override
			protected WeatherForecast doInBackground(Void... params)
			{
				if (weather == null)
				{
					// This runs off the main thread; the field is read in onPostExecute once the
					// task finishes.
					weather = WeatherHelper.getWeather();
				}
				
				return WeatherHelper.getForecast();
			}

			@Override
			protected void onPostExecute(WeatherForecast forecast)
			{
				if (!weatherSet && weather != null)
				{
					setWeatherFields();
				}
				
				LinearLayout parent = (LinearLayout) findViewById(R.id.ll_weather_forecast);
				
				// A failed forecast request leaves the forecast container empty, while the current
				// weather stays on screen.
				if (forecast == null)
				{
					return;
				}
				
				for (int i=0;i<forecast.getCount();i++)
				{
					parent.addView(forecast.getLayout(i, parent));
				}
			}
		}.execute();
	}

	private void setWeatherFields()
	{
		weatherSet = true;
		// Capitalises the first letter of the description, e.g. "light rain" becomes "Light rain".
		String weatherDesc = weather.getWeather().substring(0, 1).toUpperCase() + weather.getWeather().substring(1);
		((TextView) findViewById(R.id.tv_weather_state)).setText(weatherDesc);
		((TextView) findViewById(R.id.tv_weather_degrees_current)).setText(weather.getTemperature() + "°");
		((TextView) findViewById(R.id.tv_weather_location)).setText(weather.getLocation());
		((TextView) findViewById(R.id.tv_weather_degrees_minmax)).setText(weather.getMinAndMaxTemperature());
		((ImageView) findViewById(R.id.iv_weather_icon_current)).setImageResource(weather.getBigIcon());
	}
}
