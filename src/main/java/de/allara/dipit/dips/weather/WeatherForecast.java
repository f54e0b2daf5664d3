/*
 * Gson target for the daily forecast response. It holds a list of day entries, each with a Unix
 * time in seconds, minimum and maximum temperatures and a list of weather conditions. getLayout
 * inflates one forecast row for the entry at the given index, and getCount gives the number of
 * entries.
 */
package de.allara.dipit.dips.weather;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeatherForecast
{
	private class Forecast
	{
		long dt;
		Temperature temp;
		List<Weather> weather;
		
	}

	public class Temperature
	{
		public double max;
		public double min;
	}

	public class Weather
	{
		public String description;
		public String icon;
		public String main;
	}
	
	
	private List<Forecast> list;


	public LinearLayout getLayout(int index, ViewGroup parent)
	{
		// The row is inflated with attachToRoot false, so the caller has to add it to the parent
		// itself.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(Dipit.getAppContext()).inflate(R.layout.weather_forecast_item, parent, false);
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
		
		// dt is in seconds, so it is multiplied by 1000 for Date. "EEE" gives the short weekday in
		// the default locale, e.g. "Mon".
		String weekDay = dateFormat.format(new Date(list.get(index).dt * 1000L));
		// The int cast truncates toward zero, e.g. 12.7 becomes 12 and -3.6 becomes -3. The row
		// icon comes from the first condition entry.
		int temp_min = (int) list.get(index).temp.min;
		int temp_max = (int) list.get(index).temp.max;
		
		((TextView) layout.findViewById(R.id.tv_weather_forecast_temp)).setText(temp_min + "° " + temp_max + "°");
		((TextView) layout.findViewById(R.id.tv_weather_forecast_day)).setText(weekDay);
		((ImageView) layout.findViewById(R.id.iv_weather_forecast_icon)).setImageResource(WeatherHelper.getSmallIcon(list.get(index).weather.get(0).icon));
		return layout;
	}

	public int getCount()
	{
		return list.size();
	}


}
