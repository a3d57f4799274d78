/*
 * Tints one drawable by selection state. Both the selected and the default state hold the same
 * mutated drawable. Each state change applies an SRC_IN color filter with the selected or the
 * unselected color.
 */
package com.mikepenz.materialize.a;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

@SuppressLint("InlinedApi")
public final class a extends StateListDrawable {
    private int b;
    private int a;

    public a(Drawable drawable, int unselectedColor, int selectedColor) {
        // Mutating first keeps the color filter from reaching other drawables that share this
        // drawable's constant state.
        drawable = drawable.mutate();
        addState(new int[]{android.R.attr.state_selected}, drawable);
        addState(new int[]{}, drawable);
        this.a = unselectedColor;
        this.b = selectedColor;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    @Override
    protected final boolean onStateChange(int[] states) {
        boolean selected = false;
        for (int state : states) {
            if (state == android.R.attr.state_selected) {
                selected = true;
            }
        }

        super.setColorFilter(!selected ? a : b, PorterDuff.Mode.SRC_IN);

        return super.onStateChange(states);
    }
}
