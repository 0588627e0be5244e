/*
 * Fits text on one line by measuring it with a copy of the view's paint and lowering the size one
 * pixel at a time, starting from the size read when the view was built. The fit is redone when the
 * text changes and when the width changes.
 */
package com.britetia.equinedrugs;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, from the size the layout gives, until the text fits its
 * width on one line.
 */
public class FontFitTextView extends TextView {
    private final float maxTextSize;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once, in pixels, so every refit starts from the full size and text can grow again
        // after a shorter string.
        maxTextSize = getTextSize();
        setSingleLine(true);
    }

    private void refitText(String text, int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        // Measuring with a copy leaves the drawn paint alone until the final size is set.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // For example, at 40 px with 250 px available and text measuring 300 px, the size drops by
        // 1 px until the text fits; it never goes below 1 px.
        while (size > 1 && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        // Before layout the width is 0, so the refit returns early and waits for onSizeChanged.
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }
}
