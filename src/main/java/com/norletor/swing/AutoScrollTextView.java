/*
 * Scrolls one line of joined logos leftwards without end. setLogos must run before init, because
 * init measures the text. startScroll then reposts run every 30 ms.
 */
package com.norletor.swing;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * One line of logo texts that runs from the right edge of the screen to the left, over and over.
 */
public class AutoScrollTextView extends TextView implements Runnable {
	private int width;
	private float textWidth;

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLogos(String[] logos) {
		setSingleLine(true);
		setHorizontallyScrolling(true);
		setText(TextUtils.join("    ", logos));
	}

	/**
	 * Takes the screen's width, where the text starts each pass.
	 */
	public void init(WindowManager wm) {
		width = wm.getDefaultDisplay().getWidth();
		textWidth = getPaint().measureText(getText().toString());
	}

	public void startScroll() {
		scrollTo(-width, 0);
		postDelayed(this, 30);
	}

	public void run() {
		int x = getScrollX() + 2;
		// A negative scroll puts the text to the right of the left edge. With width 480, the text
		// enters at the right edge, moves 2 px per step, and starts over once x passes textWidth.
		scrollTo(x > textWidth ? -width : x, 0);
		postDelayed(this, 30);
	}
}
