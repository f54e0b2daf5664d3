/*
 * Shows medium-duration SuperToasts with a popup animation, using the application context. The
 * overloads take either a string resource id or plain text, optionally formatted with arguments.
 */
package de.allara.dipit.tools;

import android.content.Context;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import de.allara.dipit.application.Dipit;

public class ToastNotifier {
    public static void showMediumToast(int textResource) {
        Context context = Dipit.getAppContext();
        SuperToast.create(context,
                context.getString(textResource),
        SuperToast.Duration.MEDIUM, getStyle()).show();
    }

    public static void showMediumToast(String text) {
        Context context = Dipit.getAppContext();
        SuperToast.create(context,
                text,
                SuperToast.Duration.MEDIUM, getStyle()).show();
    }

    private static Style getStyle(){
        // A new Style is built on each call; only the animation is changed from the defaults.
        Style style = new Style();
        style.animations = SuperToast.Animations.POPUP;
        return style;
    }

    public static void showMediumToast(int textResource, Object... arguments) {
        Context context = Dipit.getAppContext();
        SuperToast.create(context,
                context.getString(textResource, arguments),
                SuperToast.Duration.MEDIUM, getStyle()).show();
    }

    /**
     * A call with text and no arguments resolves to the non-varargs overload above. Here,
     * arguments that do not fit the format throw IllegalFormatException, for example %d with a
     * String.
     */
    public static void showMediumToast(String text, Object... arguments) {
        Context context = Dipit.getAppContext();
        SuperToast.create(context,
                String.format(text, arguments),
                SuperToast.Duration.MEDIUM, getStyle()).show();
    }
}
