/*
 * Creates system typefaces by family name on first request and keeps them in a static Hashtable,
 * so later calls in the process reuse the same object.
 */
package de.allara.dipit.views;

import android.content.Context;
import android.graphics.Typeface;

import de.allara.dipit.application.Dipit;

import java.util.Hashtable;

public class TypefaceCache {

	public static final String FONT_ROBOTO_LIGHT = "sans-serif-light";
	
	private static Hashtable<String, Typeface> sFontCache = new Hashtable<String, Typeface>();

	
	
	/**
	 * Hashtable does not accept null keys, so a null name throws NullPointerException.
	 */
	public static Typeface getTypeface(String fontname) {
        if (sFontCache.get(fontname) == null) {
            initTypeface(Dipit.getAppContext(), fontname);
        }
		return sFontCache.get(fontname);
	}

	private static void initTypeface(Context context, String typefacePath) {
		Typeface tf = sFontCache.get(typefacePath);
		if (tf == null) {
			tf = Typeface.create(typefacePath, Typeface.NORMAL);
            sFontCache.put(typefacePath, tf);
		}
	}
}
