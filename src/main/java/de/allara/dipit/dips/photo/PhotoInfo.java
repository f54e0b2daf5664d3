/*
 * Holds the metadata of one photo: file path, orientation, coordinates, a location text and the
 * date it was taken, plus the validity flag kept by DataValidInfo. The public constructor
 * delegates the field setup to the private one and then converts the millisecond timestamp into a
 * Date. The formatting methods apply the inherited date and time formats to that Date.
 */
package de.allara.dipit.dips.photo;

import android.net.Uri;

import de.allara.dipit.model.DataValidInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PhotoInfo extends DataValidInfo{
	/**
	 * Null until a constructor or setDate assigns it, and the formatting getters format this
	 * value.
	 */
	private Date mDate = null;
	private String mFilePath;
	/**
	 * Filled by setCityName; the name differs from the field, but both hold the same location
	 * text.
	 */
	private String mLocationInfo;
	private double mLongitude;
	private double mLatitude;
	private int orientation;

	public PhotoInfo(String filePath, int orientation, double longitude,
			double latitude, String cityName, long dateInMilli,  boolean isDataValid) {
		this(filePath, orientation, longitude, latitude, cityName, isDataValid);
		
		setDate(getDate(dateInMilli));
	}

	private PhotoInfo(String filePath, int orientation, double longitude,
			double latitude, String cityName, boolean isDataValid) {
		super(isDataValid);
		
		setFilePath(filePath);
		setOrientation(orientation);
		setLongitude(longitude);
		setLatitude(latitude);
		setCityName(cityName);
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}
	
	/**
	 * Parses the stored path and converts it back to a string, so the result is the path in Uri
	 * text form.
	 */
	public String getFileUri() {
		Uri uri = Uri.parse(mFilePath);
		
		return uri.toString();
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public String getLocationInfo() {
		return mLocationInfo;
	}

	public void setCityName(String cityName) {
		mLocationInfo = cityName;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		mDate = date;
	}
	
	/**
	 * The time zone affects only the Calendar fields; the returned Date is the same instant. For
	 * example, 0 gives the epoch instant in any zone.
	 */
	private Date getDate(long dateInMilli) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTimeInMillis(dateInMilli);

		return cal.getTime();
	}

	/**
	 * Uses the inherited complete date format, where getFormatedDate and getFormatedTime use the
	 * date-only and time-only formats.
	 */
	public String getFormatedDateComplete() {
		return getSimpleDateComplete().format(getDate());
	}
	
	public String getFormatedDate() {
		return getSimpleDate().format(getDate());
	}
	
	public String getFormatedTime() {
		return getSimpleTime().format(getDate());
	}

}
