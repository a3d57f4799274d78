package com.mikepenz.materialdrawer.e;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import android.support.v4.content.ContextCompat;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.icons.MaterialDrawerFont;
import com.mikepenz.materialize.util.UIUtils;

/**
 * Some util methods for the drawer
 */
@SuppressLint("InlinedApi")
public final class c {

    /**
     * Gets an ?attr/selectableItemBackground in API 11+ or a generic '@android:attr/itemBackground' below
     *
     * @param context The Context
     * @return The resource id the attribute resolves to.
     */
    public static int a(Context context) {
        TypedValue typedValue = new TypedValue();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            context.getTheme().resolveAttribute(com.mikepenz.materialdrawer.R.attr.selectableItemBackground, typedValue, true);
        } else {
            context.getTheme().resolveAttribute(android.R.attr.itemBackground, typedValue, true);
        }
        // Stays 0 when the attribute is not in the theme, because a fresh TypedValue starts with
        // resourceId 0.
        return typedValue.resourceId;
    }

    /**
     * helper method to get the selector drawable
     *
     * @param ctx           The Context
     * @param selectedColor The color which should be used for selected
     * @return the selector drawable
     */
    public static StateListDrawable a(Context ctx, int selectedColor) {
        Drawable selectedDrawable = new ColorDrawable(selectedColor);
        StateListDrawable drawer_selected = new StateListDrawable();
        drawer_selected.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        // The empty state set matches every state and StateListDrawable takes the first match, so
        // this must be added after the selected state.
        drawer_selected.addState(new int[]{}, ContextCompat.getDrawable(ctx, a(ctx)));
        return drawer_selected;
    }

    /**
     * helper method to set the padding
     *
     * @param view View to change
     */
    public static void a(View view) {
        // Same padding on both sides; top and bottom padding are reset to 0.
        int left = view.getContext().getResources().getDimensionPixelSize(com.mikepenz.materialdrawer.R.dimen.material_drawer_vertical_padding);
        view.setPadding(left, 0, left, 0);
    }

    /**
     * helper method to set the padding
     *
     * @param view                   View to change
     * @param indentAdditionalPadding additional padding for this item
     */
    public static void a(View view, int indentAdditionalPadding) {
        int left = view.getContext().getResources().getDimensionPixelSize(com.mikepenz.materialdrawer.R.dimen.material_drawer_vertical_padding);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Start padding is the indent count times the base padding, e.g. indent 2 with 16px
            // gives 32px; indent 0 removes it. Relative padding mirrors in right-to-left layouts.
            view.setPaddingRelative(indentAdditionalPadding * left, 0, left, 0);
        } else {
            view.setPadding(indentAdditionalPadding * left, 0, left, 0);
        }
    }

    /**
     * helper method to calculate the width of the drawer
     *
     * @param ctx the context
     * @return the width of the drawer
     */
    public static int b(Context ctx) {
        //calculate the maximum width of the DrawerLayout view
        int widthPixels = ctx.getResources().getDisplayMetrics().widthPixels;
        //use the theme's actionbar height, falling back to the default dimension
        int actionbarHeight = UIUtils.getThemeAttributeDimensionSize(ctx, com.mikepenz.materialize.R.attr.actionBarSize);
        // 0 means the theme attribute did not resolve, so the bundled default height is used.
        if(actionbarHeight == 0) {
            actionbarHeight = ctx.getResources().getDimensionPixelSize(com.mikepenz.materialize.R.dimen.abc_action_bar_default_height_material);
        }
        // Leaves one action bar height of screen uncovered, capped at the configured drawer width,
        // e.g. 1080px screen, 168px bar, 960px cap gives min(912, 960) = 912.
        int width = Math.min(widthPixels - actionbarHeight,
                ctx.getResources().getDimensionPixelSize(com.mikepenz.materialdrawer.R.dimen.material_drawer_width));
        return width;
    }

    /**
     * creates the default avatar
     * @param ctx the context
     * @return the Drawable
     */
    public static Drawable c(Context ctx) {
        IconicsDrawable icon = new IconicsDrawable(ctx, MaterialDrawerFont.Icon.mdf_person);
        IconicsDrawable coloredIcon = icon.color(ContextCompat.getColor(ctx, com.mikepenz.materialdrawer.R.color.accent));
        return coloredIcon
                .backgroundColor(ContextCompat.getColor(ctx, com.mikepenz.materialdrawer.R.color.primary))
                .sizeDp(56)
                .paddingDp(16);
    }
}
