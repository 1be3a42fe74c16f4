/*
 * TextView that centres its one glyph, drops font padding and replaces its colours with a state
 * list built from its styled colour.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * Shows one icon glyph (an icon_* string) centred; selected or activated it takes the active
 * colour.
 */
public class IconView extends TextView {

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        setTextColor(createStateColors(getCurrentTextColor(), getResources().getColor(R.color.active)));
    }

    private static ColorStateList createStateColors(int normalColor, int activeColor) {
        // The first matching state set wins, so the empty set must come last as the fallback.
        // Pressed also takes the active colour.
        return new ColorStateList(
                new int[][]{{android.R.attr.state_activated}, {android.R.attr.state_selected},
                        {android.R.attr.state_pressed}, {}},
                new int[]{activeColor, activeColor, activeColor, normalColor});
    }
}
