/*
 * Small helpers: default values for null strings, int-to-boolean conversion, resource lookup by
 * name, and price formatting.
 */
package de.allara.dipit.tools;

import de.allara.dipit.application.Dipit;

import java.text.DecimalFormat;

public class Utils {
    public static String clearNullString(String str) {
        return clearNullString(str, "");
    }

    public static String clearNullString(String str, String alternative) {
        if (str == null) {
            return alternative;
        }
        return str;
    }

    public static boolean intToBool(int intConvert) {
        // Any non-zero value, negatives included, gives true.
        if (intConvert == 0) {
            return false;
        } else {
            return true;
        }
    }

    public static String getResStringByIdentifier(String resString) {
        // An unknown name gives id 0 from getResId, and getString then throws
        // Resources.NotFoundException.
        return Dipit.getAppContext().getResources().getString(getResId(resString, "string"));
    }
    public static int getResId(String resName, String resType) {
        // Looks names up in the package "de.allara.dipit" and returns 0 when none matches.
        return Dipit.getAppContext().getResources().getIdentifier(resName, resType, "de.allara.dipit");
    }

    public static String formatPrice(float price) {
        // The pattern allows up to two fraction digits, and the next line forces at least two, so
        // exactly two are printed. For example, 3.5f becomes "3.50 €" and 1234.5f becomes "1234.50
        // €", with the default locale's decimal separator and no grouping.
        DecimalFormat df = new DecimalFormat("#.## \u20ac");
        df.setMinimumFractionDigits(2);
        return df.format(price);
    }
}
