/*
 * Bitmap helpers: loading from resources or files, building circular thumbnails (solid-colour
 * discs or resized photos), rotation, and converting drawables. Thumbnail size is 37 dp, converted
 * to pixels once with the app's display metrics and cached in a static field. Loads from files and
 * URIs use Picasso's synchronous get, which blocks the calling thread.
 */
package de.allara.dipit.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;

import com.squareup.picasso.Picasso;

import de.allara.dipit.application.Dipit;

import java.io.File;
import java.io.IOException;

public class Image {
    private static final String TAG = Image.class.getSimpleName();

    public static final float THUMBNAIL_SIZE = 37;
    /**
     * Zero means not yet computed. For example, at density 2.0 the cached value is 74 px.
     */
    private static int THUMBNAIL_PX_SIZE;

    public static int getThumbnailPixelSize() {
        if (THUMBNAIL_PX_SIZE == 0) {
            // The cast truncates; for example, 37 dp at density 1.5 gives 55.5, stored as 55.
            THUMBNAIL_PX_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMBNAIL_SIZE, Dipit.getAppContext().getResources().getDisplayMetrics());
        }

        return THUMBNAIL_PX_SIZE;
    }

    public static Bitmap loadBitmap(Context context, int drawableResId) {
        return BitmapFactory.decodeResource(context.getResources(), drawableResId);
    }

    public static Bitmap loadBitmap(String filePath) {
        Bitmap bitmap = null;
        try {
            bitmap = Picasso.with(Dipit.getAppContext()).load(new File(filePath)).get();
        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap createCalendarThumbnailWithColor(int color) {
        int size = getThumbnailPixelSize();
        // A square of the thumbnail size filled with the colour becomes a disc of that colour
        // after the circular transformation.
        return new CircularTransformation().transform(createFilledRectangle(size, size, color));
    }
    /**
     * Same as the overload above, but the size is given in pixels by the caller.
     */
    public static Bitmap createCalendarThumbnailWithColor(int color, int size) {
        return new CircularTransformation().transform(createFilledRectangle(size, size, color));
    }


    public static Bitmap createPhotoThumbnailFromUri(Context context, String photoUri) {
        Bitmap bitmap = null;
        try {
            // Resized to a thumbnail square, then cut by CircularTransformation. Returns null on
            // IOException.
            // photoUri is a file path (a photo) or a content:// URI (a contact's photo).
            bitmap = Picasso.with(context).load(photoUri.contains("://") ? Uri.parse(photoUri) : Uri.fromFile(new File(photoUri))).resize(getThumbnailPixelSize(), getThumbnailPixelSize()).transform(new CircularTransformation()).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotationDegree) {

        // A null bitmap is returned unchanged.
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotationDegree);

            // Returns a new bitmap sized to the rotated bounds; for example, 100x50 rotated by 90
            // becomes 50x100. Filtering is on for smooth edges, and the source bitmap is left as
            // it is.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Width and height must be positive, or Bitmap.createBitmap throws.
     */
    public static Bitmap createFilledRectangle(int width, int height, int color) {
        Rect rect = new Rect(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns the drawable's own backing bitmap, not a copy.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        // Drawables without an intrinsic size, such as ColorDrawable, report -1, which makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the full canvas makes the drawable fill the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
