package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.zaltafen.pmx_client.R;

/**
 * Menu button with an icon glyph left of its text and one on the right, such as the check mark
 * of the selected entry. Room for both icons is kept, so texts line up whether or not an icon
 * shows.
 */
public class IconButton extends Button {

    private final Paint mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mLeftIcon;
    private String mRightIcon;
    /**
     * The left icon shows by default. Hiding it only stops drawing, and its slot keeps its space.
     */
    private boolean mIsLeftIconVisible = true;
    private final int mIconSpace;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IconButton);
        mLeftIcon = array.getString(R.styleable.IconButton_leftIcon);
        array.recycle();

        // Icons are drawn 20% larger than the text.
        mIconPaint.setTextSize(getTextSize() * 1.2f);
        mIconPaint.setTextAlign(Paint.Align.CENTER);
        // The icon slot is twice the text size, for example 40 px for 20 px text. It is added to
        // both side paddings.
        mIconSpace = (int) (getTextSize() * 2);
        setPadding(getPaddingLeft() + mIconSpace, getPaddingTop(), getPaddingRight() + mIconSpace, getPaddingBottom());
    }

    public void setLeftIcon(String icon) {
        mLeftIcon = icon;
        invalidate();
    }

    public void setRightIcon(String icon) {
        mRightIcon = icon;
        invalidate();
    }

    public void showLeftIcon() {
        mIsLeftIconVisible = true;
        invalidate();
    }

    public void hideLeftIcon() {
        mIsLeftIconVisible = false;
        invalidate();
    }

    /**
     * The icons take the text's current colour and sit on its vertical centre.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mIconPaint.setColor(getCurrentTextColor());
        // Baseline that centres the glyph vertically. Ascent is negative, so subtracting half of
        // ascent plus descent moves it down.
        float y = getHeight() / 2f - (mIconPaint.descent() + mIconPaint.ascent()) / 2f;
        float halfSpace = mIconSpace / 2f;
        if (mIsLeftIconVisible && mLeftIcon != null) {
            // Centred in the left slot, half a slot left of where the text starts.
            canvas.drawText(mLeftIcon, getPaddingLeft() - halfSpace, y, mIconPaint);
        }
        if (mRightIcon != null) {
            // Centred in the right slot, half a slot right of where the text ends.
            canvas.drawText(mRightIcon, getWidth() - getPaddingRight() + halfSpace, y, mIconPaint);
        }
    }
}
