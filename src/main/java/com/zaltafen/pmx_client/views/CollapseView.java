/*
 * Builds a vertical panel from a layout, titles it from the android:text attribute, and shows or
 * hides its content container when the header is clicked. setFragment places a fragment into that
 * container. The container's visibility is the only expanded-or-collapsed state: isExpanded reads
 * it and the two animate methods switch it. Expanding fades the content in over 300 ms and swaps
 * the arrow glyph, while collapsing hides the content at once.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * Panel of the payment page: a header that expands or collapses the fragment below it.
 */
public class CollapseView extends LinearLayout implements View.OnClickListener {

    private final TextView mHeaderTitle;
    private final TextView mHeaderArrow;
    private final FrameLayout mContent;

    public CollapseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.collapse_view, this, true);
        mHeaderTitle = (TextView) findViewById(R.id.collapse_view_header_title);
        mHeaderArrow = (TextView) findViewById(R.id.collapse_view_header_arrow);
        mContent = (FrameLayout) findViewById(R.id.collapse_view_content);
        // Each panel needs its own container id for its fragment.
        mContent.setId(View.generateViewId());
        findViewById(R.id.collapse_view_header).setOnClickListener(this);

        // Reads android:text from the XML attributes; getText returns null when the attribute is
        // absent, which leaves the title empty. The TypedArray has to be recycled once it has been
        // read.
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mHeaderTitle.setText(attributes.getText(0));
        attributes.recycle();
    }

    public void setFragment(Fragment fragment, FragmentManager fragmentManager) {
        // commitAllowingStateLoss lets this run even after the host has saved its state, at the
        // cost that the replacement can be lost if that saved state is later restored.
        fragmentManager.beginTransaction().replace(mContent.getId(), fragment).commitAllowingStateLoss();
    }

    public void setHeaderTitle(int titleResId) {
        mHeaderTitle.setText(titleResId);
    }

    public void setHeaderTitle(String title) {
        mHeaderTitle.setText(title);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private boolean isExpanded() {
        return mContent.getVisibility() == View.VISIBLE;
    }

    public void animateExpanding() {
        mContent.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 before the fade, so every expand starts fully transparent, even when
        // an earlier fade was cut short by a collapse.
        mContent.setAlpha(0f);
        mContent.animate().alpha(1f).setDuration(300);
        mHeaderArrow.setText(R.string.icon_arrow_up);
    }

    private void animateCollapsing() {
        mContent.setVisibility(View.GONE);
        mHeaderArrow.setText(R.string.icon_arrow_down);
    }

    @Override
    public void onClick(View view) {
        // Each header click flips the state, so two quick clicks expand and then collapse again.
        if (isExpanded()) {
            animateCollapsing();
        } else {
            animateExpanding();
        }
    }
}
