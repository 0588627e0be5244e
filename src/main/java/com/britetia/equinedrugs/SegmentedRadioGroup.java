package com.britetia.equinedrugs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A two-segment kg | lb control: its RadioButtons, kg first, are its direct children and take the
 * Segment style, which draws each as one half of a joined bar.
 */
public class SegmentedRadioGroup extends RadioGroup {
    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
