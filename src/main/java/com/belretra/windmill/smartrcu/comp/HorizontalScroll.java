/*
 * An image view that turns horizontal flings into scroll-left or scroll-right mouse events sent
 * through SmartActivity.IETPTask. touchListener must be called first: it stores the handler that
 * onTouchEvent uses and, when enabled, creates the gesture detector that receives each touch.
 * Every touch is gated on a saved token, and the first touch of a gesture also asks the activity
 * to auto-hide its menu.
 */
package com.belretra.windmill.smartrcu.comp;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belretra.ietp.IetpClient;
import com.belretra.windmill.smartrcu.SmartActivity;
import com.belretra.windmill.smartrcu.bluetooth.MouseData;
import com.belretra.windmill.smartrcu.util.PrefManager;

public class HorizontalScroll extends ImageView
{
	private GestureDetector gestureScanner = null;
	private Handler mainHandler = null;
	
	public HorizontalScroll(Context context)
	{
		super(context);
	}
	
	public HorizontalScroll(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HorizontalScroll(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Passing false drops the detector, so later touches go unconsumed after the token and menu
	 * messages are sent.
	 */
	public void touchListener(boolean flag, Handler handler)
	{
		Log.d("HorizontalScroll", "touchListener()-turnOn:" + flag);
		mainHandler = handler;
		
		if(flag)
		{
			gestureScanner = new GestureDetector(this.getContext(), new SimpleGestureListenerImpl());
		} else
		{
			gestureScanner = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// With no token, NOT_CONNECTED_DEVICE goes to the handler and the touch is not consumed.
		if(PrefManager.getToken() == null)
		{
			mainHandler.sendEmptyMessage(SmartActivity.NOT_CONNECTED_DEVICE);
			return false;
		}
		
		// AUTO_HIDING_MENU is sent once per gesture, on the first finger down.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mainHandler.sendEmptyMessage(SmartActivity.AUTO_HIDING_MENU);
		}
		
		if(gestureScanner == null)
		{
			return false;
		}
		
		gestureScanner.onTouchEvent(event);
			
	    // True is returned whatever the detector reports, so the view keeps getting the rest of
	    // the gesture.
	    return true;
	}

	/**
	 * Only onFling sends anything; the other callbacks just log.
	 */
	private class SimpleGestureListenerImpl extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			Log.d("HorizontalScroll", "onSingleTapUp()-e:" + event);
			// Taps are only logged; returning false marks them unhandled.
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event)
		{
			Log.d("HorizontalScroll", "onShowPress()-e:" + event);
		}

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
		{
			Log.d("HorizontalScroll", "onScroll()-e1:" + event1);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event)
		{
			Log.d("HorizontalScroll", "onLongPress()-e:" + event);
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
		{
			Log.d("HorizontalScroll", "onFling()-e1:" + event1);
			Log.d("HorizontalScroll", "onFling()-e2:" + event2);
			Log.d("HorizontalScroll", "onFling()-velocityX:" + velocityX);
			// Flings slower than 1000 px/s send nothing. For example, -1500 sends scroll left with
			// value 1, and 6000 sends scroll right with value 2.
			if (Math.abs(velocityX) >= 1000)
			{
				// The boxed Byte values are unboxed into the byte parameters of MouseData.
				Byte action = 0;
				
				if (velocityX > 0)
				{
					action = IetpClient.MOUSE_ACTION_SCROLL_RIGHT;
				} else
				{
					action = IetpClient.MOUSE_ACTION_SCROLL_LEFT;
				}
				
				Byte value = 1;
				
				if (Math.abs(velocityX) >= 5000)
				{
					value = 2;
				}
				
				// The step count travels in the code field of MouseData, and x and y stay zero.
				new SmartActivity.IETPTask().execute(SmartActivity.IETP_SEND_MOUSE, new MouseData(action, value));
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent event)
		{
			Log.d("HorizontalScroll", "onDown()-e:" + event);
			return true;
		}
	}
}
