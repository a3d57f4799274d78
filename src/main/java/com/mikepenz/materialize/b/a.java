package com.mikepenz.materialize.b;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * This is a util to handle differen't colors based on a color/colorRes/attri
 */
public class a {

    /**
     * 0 means unset, so a fully transparent color also counts as unset.
     */
    protected int a = 0;
    /**
     * -1 means no color resource.
     */
    private int colorRes = -1;

    /**
     * This returns the color from a color holder.
     *
     * @param c                the color holder, may be null
     * @param ctx              the context
     * @param attr             the attribute which should be loaded
     * @param hardCodedBaseRes the baseRes used as fallback if everything else will fail
     * @return the color
     */
    public static int a(a c, Context ctx, int attr, int hardCodedBaseRes) {
        //if we got a color holder we try to style it with it
        if (c == null) {
            return com.mikepenz.materialize.util.UIUtils.getThemeColorFromAttrOrRes(ctx, attr, hardCodedBaseRes);
        } else {
            //init the color if necessary
            if (c.a == 0 && c.colorRes != -1) {
                // The resolved color is stored in the holder, so later calls skip the resource
                // lookup.
                c.a = android.support.v4.content.ContextCompat.getColor(ctx, c.colorRes);
            }
            //if this is still not 0 we got a available color
            if (c.a != 0) {
                return c.a;
            }

            //fallback to a attribute
            return com.mikepenz.materialize.util.UIUtils.getThemeColorFromAttrOrRes(ctx, attr, hardCodedBaseRes);
        }
    }

    /**
     * colors a GradientDrawable with the specified color in the color holder
     *
     * @param c                the color holder, may be null
     * @param ctx              the context
     * @param gradientDrawable the drawable to color
     */
    public static void a(a c, Context ctx, GradientDrawable gradientDrawable) {
        //if we got a color holder we try to style it with it
        if (c != null && gradientDrawable != null) {
            // Unlike the first a(), a resolved resource color is not stored back in the holder
            // here.
            if (c.a != 0) {
                gradientDrawable.setColor(c.a);
                return;
            } else if (c.colorRes != -1) {
                gradientDrawable.setColor(android.support.v4.content.ContextCompat.getColor(ctx, c.colorRes));
                return;
            }
            // A holder with neither value leaves the drawable unchanged.
            return;
        }

        if (gradientDrawable != null) {
            // A null holder makes the drawable transparent.
            gradientDrawable.setColor(0);
        }
    }

    /**
     * color a textview with the color specified in the color holder or with the ColorStateList
     * !!!this needs to get executed from the UI-Thread!!!
     *
     * @param c        the color holder, may be null
     * @param textView the view to color
     * @param csl      the fallback colors
     */
    public static void a(a c, TextView textView, ColorStateList csl) {
        //if we got a color holder we try to style it with it
        if (c != null && textView != null) {
            // A holder with neither value falls through to the ColorStateList.
            if (c.a != 0) {
                textView.setTextColor(c.a);
                return;
            } else if (c.colorRes != -1) {
                textView.setTextColor(android.support.v4.content.ContextCompat.getColor(textView.getContext(), c.colorRes));
                return;
            }
        }

        //otherwise fall back to the ColorStateList
        if (textView != null && csl != null) {
            // With a null csl the current text color stays.
            textView.setTextColor(csl);
        }
    }

}
