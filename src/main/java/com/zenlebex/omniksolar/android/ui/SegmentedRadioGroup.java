/*
 * Adds only the two standard constructors to RadioGroup, so it behaves as a plain RadioGroup and
 * can be declared in XML layouts.
 */
package com.zenlebex.omniksolar.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The curve screens' day/month/year/total switch.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
