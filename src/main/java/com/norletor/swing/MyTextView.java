/*
 * A TextView subclass that adds nothing; the constructor used for XML inflation is its only one.
 */
package com.norletor.swing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a shop's description on the detail page.
 */
public class MyTextView extends TextView {
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
