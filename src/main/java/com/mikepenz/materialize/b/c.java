package com.mikepenz.materialize.b;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.quametix.one.R;

/**
 * This is a util to handle differen't images loaded from w/e source and more
 */
public class c {

    /**
     * Checked in the order a, drawable, c, d; the first one set wins.
     */
    protected Uri a;
    protected Bitmap c = null;
    protected Drawable drawable;
    protected int d = -1;

    public c(Drawable drawable) {
        this.drawable = drawable;
    }

    public c(byte s) {
        // The byte only selects this overload; its value is ignored.
        this.d = R.color.colorPrimary;
    }

    public c() {
    }

    /**
     * this methods tries to set a image from an url or a drawable or a bitmap or a resource
     *
     * @param i         the image holder from which we want to populate the data
     * @param imageView the target imageView
     * @return true if an image was set
     */
    public static boolean a(c i, ImageView imageView) {
        //handle the provided image holder
        if (i != null && imageView != null) {
            // A null holder or null view sets nothing and returns false.
            return i.a(imageView);
        }

        return false;
    }

    /**
     * sets the drawable, a selector with the selected drawable or a color filtered drawable, and shows the view; hides it if there is no drawable
     */
    public static void a(Drawable drawable, int colorFilter, Drawable selectedDrawable, int selectedColorFilter, boolean filter, ImageView imageView) {
        if (drawable != null) {
            if (selectedDrawable != null) {
                StateListDrawable drawer_selected = new StateListDrawable();
                // Selected state first, because the empty state set below matches any state.
                drawer_selected.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
                drawer_selected.addState(new int[]{}, drawable);
                imageView.setImageDrawable(drawer_selected);
            } else {
                if (filter) {
                    // colorFilter tints the normal state and selectedColorFilter the selected
                    // state.
                    imageView.setImageDrawable(new com.mikepenz.materialize.a.a(drawable, colorFilter, selectedColorFilter));
                } else {
                    imageView.setImageDrawable(drawable);
                }
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the view takes no space without a drawable.
            imageView.setVisibility(View.GONE);
        }
    }

    public boolean a(ImageView imageView) {
        if (this.a != null) {
            // The uri wins even when a drawable, bitmap or resource is also set.
            imageView.setImageURI(this.a);
            return true;
        } else if (this.drawable != null) {
            imageView.setImageDrawable(this.drawable);
            return true;
        } else if (this.c != null) {
            imageView.setImageBitmap(this.c);
            return true;
        } else if (this.d != -1) {
            imageView.setImageResource(this.d);
            return true;
        } else {
            // With nothing set the current image is cleared and false is returned.
            imageView.setImageBitmap(null);
        }

        return false;
    }
}
