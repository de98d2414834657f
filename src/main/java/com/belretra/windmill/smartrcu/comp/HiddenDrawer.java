package com.belretra.windmill.smartrcu.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The drawer that holds the menu buttons. It opens and closes as SlidingDrawer does.
 */
public class HiddenDrawer extends SlidingDrawer {

	public HiddenDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
