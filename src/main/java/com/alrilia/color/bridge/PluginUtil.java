package com.alrilia.color.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

/**
 * Finds the app's drawables by the names that the web page gives.
 */
public class PluginUtil {

    /**
     * The id of the app's drawable of that name, 0 if there is none.
     */
    public static int getDrawableId(Context context, String name) {
        // Gives 0 when the app has no drawable of that name; the page's name is used as it comes.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The app's drawable of that name drawn at its own size, null if there is none.
     */
    @Nullable
    public static Bitmap getBitmap(Context context, String name) {
        int id = getDrawableId(context, name);
        if (id == 0) {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(context, id);
        // A drawable with no intrinsic size, such as a plain colour, reports -1; the floor of 1
        // keeps createBitmap from throwing on a size of 0 or less.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable draws at its old bounds, which start
        // out empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
