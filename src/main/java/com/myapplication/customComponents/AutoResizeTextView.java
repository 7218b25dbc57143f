/*
 * TextView that, after each layout, lowers its text size one pixel at a time until a StaticLayout
 * of the text fits the content area and the line limit. It starts from the size set at
 * construction and stops at 6sp. onTextChanged requests a new layout so that new text gets
 * measured again. fits builds a throwaway layout with a copy of the view's paint, so the view's
 * own paint is never changed while sizes are tried.
 */
package com.myapplication.customComponents;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given down to MIN_TEXT_SIZE_SP, until the
 * text fits its width, height and line limit.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 6;

    /**
     * Captured once, in pixels, from the XML or theme size; the smaller sizes set later never
     * raise or lower this starting point.
     */
    private final float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    /** A view of fixed size is not laid out again for new text, so it is asked to be. */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // There is nothing to fit before the view has a size, or when the text is empty.
        if (width <= 0 || height <= 0 || getText().length() == 0) return;

        // The sp floor is converted to pixels for this display; for example, 6sp at a font scale
        // density of 2 gives 12px.
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        float size = maxTextSize;
        // Example: from 40px with a 12px floor, sizes 40, 39, 38 and so on are tried; the first
        // that fits is kept, or else the loop stops at the first size not above the floor.
        while (size > minTextSize && !fits(size, width, height)) {
            size -= 1;
        }
        // Setting an equal size is skipped; setTextSize requests another layout, which would
        // repeat this search.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // Both the height and, when getMaxLines is zero or more, the line count must fit.
        return layout.getHeight() <= height && (getMaxLines() < 0 || layout.getLineCount() <= getMaxLines());
    }
}
