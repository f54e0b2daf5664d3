/*
 * Gson target for the current-weather response: temperatures under main, a list of conditions and
 * the place name. The getters round the temperatures to whole degrees and take the description and
 * icon from the first condition entry.
 */
package de.allara.dipit.dips.weather;

import java.util.List;

public class WeatherInfo
{
	private Temperature main;
	private List<Weather> weather;
	private String name;

	public int getIcon()
	{
		return WeatherHelper.getIcon(weather.get(0).icon);
	}

	public int getBigIcon()
	{
		return WeatherHelper.getBigIcon(weather.get(0).icon);
	}
	
	public int getSmallIcon()
	{
		return WeatherHelper.getSmallIcon(weather.get(0).icon);
	}
	
	public int getTemperature()
	{
		// Math.round rounds halves up, e.g. 21.5 becomes 22 and -0.5 becomes 0. It returns a long,
		// hence the int cast.
		return (int) Math.round(main.temp);
	}

	public int getMaxTemperature()
	{
		return (int) Math.round(main.temp_max);
	}

	public String getWeather()
	{
		return weather.get(0).description;
	}
	
	public String getLocation()
	{
		return name;
	}

	public String getMinAndMaxTemperature()
	{
		// Formats both rounded bounds, e.g. min 11.6 and max 18.4 give "12°C / 18°C".
		return (int) Math.round(main.temp_min) + "°C / " + (int) Math.round(main.temp_max) + "°C";
	}

	public class Weather
	{
		public String description;
		public String icon;
		public String main;
	}
	
	public class Temperature
	{
		public double temp;
		public double temp_max;
		public double temp_min;
	}

}
