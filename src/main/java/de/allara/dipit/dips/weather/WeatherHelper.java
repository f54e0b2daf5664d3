/*
 * Client for the OpenWeatherMap current-weather and daily-forecast endpoints, plus a mapping from
 * its icon codes to drawable resources. getWeather and getForecast each call getLocation first,
 * which writes the static lat and lon. apiRequest then reads those fields, so the location must be
 * set before each request, and all callers share that position. apiRequest adds the common query
 * parameters, sends a blocking GET and parses the JSON body with Gson into the requested class. A
 * non-200 status or any exception yields null.
 */
package de.allara.dipit.dips.weather;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;

import de.allara.dipit.application.Dipit;
import de.allara.dipit.tools.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import timber.log.Timber;

public class WeatherHelper
{
	/**
	 * Sent both as the APPID query parameter and as the x-api-key header.
	 */
	private final static String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";
	private final static String CURRENT_WEATHER_URL = "http://api.openweathermap.org/data/2.5/weather";
	private final static String FORECAST_URL = "http://api.openweathermap.org/data/2.5/forecast/daily";
	/**
	 * Built lazily by getIconRelation and reused for the lifetime of the process.
	 */
	private static HashMap<String, String> icons;
	/**
	 * Position shared between getLocation, which writes it, and apiRequest, which reads it.
	 */
	private static double lat;
	private static double lon;

	public static WeatherInfo getWeather()
	{
		getLocation();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		return (WeatherInfo) apiRequest(CURRENT_WEATHER_URL, params, WeatherInfo.class);
	}

	private static void getLocation()
	{
		LocationManager locationManager = (LocationManager) Dipit.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// With an empty Criteria and enabledOnly false, any provider may be chosen, including a
		// disabled one. Its last known location can then be null, which the catch below handles.
		String bestProvider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(bestProvider);
		try
		{
			lat = location.getLatitude();
			lon = location.getLongitude();
		}
		catch (NullPointerException e)
		{
			// no last known location, use a fixed default position
			lat = 51.2180635;
			lon = 6.815727;
		}
	}

	public static WeatherForecast getForecast()
	{
		getLocation();
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// cnt limits the forecast to five days; apiRequest adds the remaining parameters.
		params.add(new BasicNameValuePair("cnt", "5"));
		return (WeatherForecast) apiRequest(FORECAST_URL, params, WeatherForecast.class);
	}

	/**
	 * Appends to the caller's params list, so each call needs a fresh list, or parameters would be
	 * repeated. model is the class Gson parses the body into, e.g. WeatherInfo or WeatherForecast.
	 */
	public static Object apiRequest(String url, List<NameValuePair> params, Class model)
	{
		HttpClient client = new DefaultHttpClient();

		params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		params.add(new BasicNameValuePair("lon", String.valueOf(lon)));
		params.add(new BasicNameValuePair("units", "metric"));
		params.add(new BasicNameValuePair("mode", "json"));
		// Language from the default locale, e.g. "de", so the weather descriptions come back
		// localised.
		params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		params.add(new BasicNameValuePair("APPID", API_KEY));

		// Parameters are form-encoded into the query string, e.g.
		// "?cnt=5&lat=51.2180635&lon=6.815727&units=metric...".
		HttpGet get = new HttpGet(url + "?" + URLEncodedUtils.format(params, "utf-8"));
		get.setHeader("x-api-key", API_KEY);

		Timber.d("client set up");
		try
		{
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			Timber.d("response is " + statusCode);
			if (statusCode == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();

				BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				// The body is parsed while the return expression is evaluated, before finally
				// runs, so the stream is fully read before the connection is shut down.
				return new Gson().fromJson(r, model);
			}
			else
			{
				Timber.d("Failed to download file");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, including a network or parse error, ends in the null return below.
			Timber.e("readJSONFeed", e.getLocalizedMessage());
		}
		finally
		{
			// releases the connection and its stream, after a reply as after a failure
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Maps an icon code to a drawable name, e.g. "10d" becomes "rain_sun" and then the resource
	 * "ic_rain_sun". The big and small variants add "ic_big_" and "ic_small_" prefixes instead.
	 */
	public static int getIcon(String iconName)
	{
		HashMap<String, String> iconRelation = getIconRelation();
		return Utils.getResId("ic_" + iconRelation.get(iconName), "drawable");
	}

	public static int getBigIcon(String iconName)
	{
		HashMap<String, String> iconRelation = getIconRelation();
		return Utils.getResId("ic_big_" + iconRelation.get(iconName), "drawable");
	}

	public static int getSmallIcon(String iconName)
	{
		HashMap<String, String> iconRelation = getIconRelation();
		return Utils.getResId("ic_small_" + iconRelation.get(iconName), "drawable");
	}

	/**
	 * Day ("d") and night ("n") codes share names for several conditions, e.g. "03d" and "03n"
	 * both map to scattered_clouds, while clear sky, few clouds, rain and mist have separate night
	 * drawables.
	 */
	private static HashMap<String, String> getIconRelation()
	{
		if (icons == null)
		{
			icons = new HashMap<String, String>();
			icons.put("01d", "clear_sky");
			icons.put("02d", "few_clouds");
			icons.put("03d", "scattered_clouds");
			icons.put("04d", "broken_clouds");
			icons.put("09d", "shower_rain");
			icons.put("10d", "rain_sun");
			icons.put("11d", "thunderstorm");
			icons.put("13d", "snow");
			icons.put("50d", "mist_sun");
			icons.put("01n", "clear_sky_night");
			icons.put("02n", "few_clouds_night");
			icons.put("03n", "scattered_clouds");
			icons.put("04n", "broken_clouds");
			icons.put("09n", "shower_rain");
			icons.put("10n", "rain_night");
			icons.put("11n", "thunderstorm");
			icons.put("13n", "snow");
			icons.put("50n", "mist_night");
		}
		return icons;
	}
}
