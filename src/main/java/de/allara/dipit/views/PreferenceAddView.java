/*
 * Draws a diagonal price band over the top-right corner of a RelativeLayout unless the item counts
 * as purchased. Every constructor runs init, which builds a bold, centred text paint, a background
 * paint and an empty path. draw renders the children first, then the band and the rotated price
 * text on top. setPrice stores the price, formats its label and schedules a redraw, and
 * setSmallBadge narrows the band and changes the text size.
 */
package de.allara.dipit.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import de.allara.dipit.R;

public class PreferenceAddView extends RelativeLayout {

    private Paint blackPaint;
    private Path inappPath;
    private String priceString;
    private Paint badgeBackgroundPaint;
    /**
     * Starts at 0f, so isPurchased stays true and no badge or null label is drawn until setPrice
     * is given a non-zero value.
     */
    private float price;

    private boolean purchased;
    private boolean smallBadge;

    public PreferenceAddView(Context context) {
        super(context);
        init(context);
    }

    public PreferenceAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public PreferenceAddView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferenceAddView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        blackPaint = new Paint();
        blackPaint.setColor(context.getResources().getColor(R.color.inapp_badge_color));
        blackPaint.setTextAlign(Paint.Align.CENTER);
        blackPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.fontsize_inapp_badge));
        blackPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        badgeBackgroundPaint = new Paint();
        badgeBackgroundPaint.setColor(context.getResources().getColor(R.color.inapp_badge_background));

        inappPath = new Path();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!isPurchased()) {
            // The path is rebuilt on every draw from the current canvas width, so the band follows
            // size changes.
            setupInAppPath(canvas.getWidth());

            canvas.drawPath(inappPath, badgeBackgroundPaint);

            // Rotates 45 degrees clockwise about the top-left corner. For a width of 200, the
            // anchor (140, -104) lands near (173, 25), inside the band.
            canvas.rotate(45);
            canvas.drawText(priceString, canvas.getWidth() * (smallBadge ? 0.71f : 0.7f), -canvas.getWidth() * (smallBadge ? 0.586f: 0.52f), blackPaint);
            // Undoes the rotation so that later drawing on the same canvas is not tilted.
            canvas.rotate(-45);
        }
    }

    /**
     * For a width of 200 the corners are (140,0), (170,0), (200,30) and (200,60). A small badge
     * moves them to (160,0), (180,0), (200,20) and (200,40).
     */
    public void setupInAppPath(int width) {
        inappPath.reset();
        inappPath.moveTo(width * (smallBadge ? 0.8f : 0.7f), 0);
        inappPath.lineTo(width * (smallBadge ? 0.9f : 0.85f), 0);
        inappPath.lineTo(width, width * (smallBadge ? 0.1f : 0.15f));
        inappPath.lineTo(width, width * (smallBadge ? 0.2f : 0.3f));
        inappPath.close();
    }

    public void setPrice(float price) {
        this.price = price;
        // Uses the default locale, so in a German locale 1.5 becomes "1,50 €". postInvalidate may
        // be called from a worker thread.
        priceString = String.format("%.2f €", price);
        postInvalidate();
    }

    public float getPrice() {
        return price;
    }

    public boolean isPurchased() {
        // An exact comparison, so any non-zero price, however small, still shows the badge unless
        // purchased is set.
        return price == 0f || purchased;
    }

    public void setPurchased(boolean value) {
        // No invalidate is issued here, so the badge only appears or disappears on the next draw.
        this.purchased = value;
    }

    /**
     * A one-way switch: nothing sets smallBadge back to false.
     */
    public void setSmallBadge() {
        smallBadge = true;
        blackPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.fontsize_inapp_badge_big));
    }
}
