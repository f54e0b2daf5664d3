/*
 * Reverse-geocodes a coordinate, with a German locale, into the text "locality, first address
 * line". The result is an empty string when there is no match or an IOException occurs.
 */
package de.allara.dipit.tools;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Location {
    public static String getLocationInfo(final Context context, double latitude, double longitude) {
        Locale locale = Locale.GERMAN;
        Geocoder gc = new Geocoder(context, locale);

        List<Address> addrList;
        String str = "";

        try {
            // Asks for at most one address.
            addrList = gc.getFromLocation(latitude, longitude, 1);

            if (!addrList.isEmpty()) {
                Address address = addrList.get(0);
                str += address.getLocality() + ", " + address.getAddressLine(0);

            }
        } catch (IOException e) {
        }

        return str;
    }
}
