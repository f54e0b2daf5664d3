package de.allara.dipit.dips.worldtime;

import java.util.TimeZone;

/**
 * A time zone with the city name it is shown under, sorted by city.
 */
public class NamedTimeZone implements Comparable<NamedTimeZone> {
    private final String cityName;
    public final TimeZone timeZone;

    public NamedTimeZone(String cityName, TimeZone timeZone) {
        this.cityName = cityName;
        this.timeZone = timeZone;
    }

    public String getCityName() {
        return cityName;
    }

    @Override
    public int compareTo(NamedTimeZone another) {
        return cityName.compareTo(another.cityName);
    }
}
