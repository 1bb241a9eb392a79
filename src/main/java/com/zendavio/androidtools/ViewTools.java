/*
 * Static helpers that tint image views, button icons and drawables with one color, look up a
 * string resource by its name, and check whether a TextView's text is cut off by an ellipsis.
 * paintImageInView picks a branch by the view's runtime type, and for buttons it passes each
 * compound drawable through getTintedDrawable. The resource-based getTintedDrawable resolves both
 * ids before delegating to the drawable-based overload.
 */
package com.zendavio.androidtools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

public class ViewTools {

    /**
     * Paints an image in the given color.
     */
    public static void paintImageInView(View view, int color) {
        if (view == null) {
            return;
        }

        // SRC_IN keeps the image's alpha shape and replaces its colors with the given color; a
        // view of any type not matched here is left unchanged.
        if (view instanceof ImageButton) {
            ((ImageButton) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if (view instanceof android.widget.Button) {

            android.widget.Button button = (android.widget.Button) view;
            Drawable[] drawables = button.getCompoundDrawables();


            // The four slots follow the left, top, right, bottom order of getCompoundDrawables;
            // positions without a drawable stay null, so the button keeps its layout of icons.
            Drawable[] tintedDrawables = new Drawable[4];

            for (int i = 0; i < drawables.length; i++) {

                if (drawables[i] == null) {
                    // Do nothing
                } else {

                    // Tint the drawable

                    tintedDrawables[i] = getTintedDrawable(drawables[i], color);

                }

            }

            button.setCompoundDrawables(tintedDrawables[0], tintedDrawables[1], tintedDrawables[2], tintedDrawables[3]);
        }

    }



    public static Drawable getTintedDrawable(Drawable inputDrawable,
            int color) {

        // The filter is set on the passed object itself, which is then returned, so every holder
        // of that same drawable instance shows the tint.
        inputDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        return inputDrawable;
    }

    public static Drawable getTintedDrawable(Context context, @DrawableRes int id, @ColorRes int colorId){
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(id);
        return getTintedDrawable(drawable, resources.getColor(colorId));
    }

    /**
     * Returns the string given by the resource name.
     * Throws Resources.NotFoundException if not available.
     */
    public static String getStringForResName(Context context, String resourceString) throws Resources.NotFoundException {
        try {
            // getIdentifier returns 0 when no string of that name exists in the app's package, and
            // getString(0) then throws; any exception here becomes a NotFoundException without a
            // message.
            return context.getString(context.getResources().getIdentifier(resourceString, "string", context.getPackageName()));
        } catch (Exception e){
            throw new Resources.NotFoundException();
        }
    }


    /**
     * Checks if a TextView is marqueed
     */
    public static boolean isMarqueed(final TextView textView){
        if(textView != null) {
            // getLayout is null until the view has been laid out, so a view that has not been
            // measured yet reports false.
            Layout layout = textView.getLayout();
            if (layout != null) {
                int lineCount = layout.getLineCount();
                // Only the last line is checked: an ellipsis count above zero there means the end
                // of the text was cut off.
                if(lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0){
                    return true;
                }
            }
        }
        return false;
    }
}
