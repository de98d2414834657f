/*
 * A touch surface that turns finger drags into relative mouse-move events and taps into left
 * clicks. touchListener registers the view as its own touch listener and loads the finger bitmap.
 * onTouch then tracks the finger, draws the bitmap under it and sends throttled move deltas from
 * short-lived threads. The fields touching, eventTime and downTime are shared with those threads,
 * and sendMouseEvent drops any move whose drag has ended or been replaced.
 */
package com.belretra.windmill.smartrcu.comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.belretra.ietp.IetpClient;
import com.belretra.windmill.smartrcu.R;
import com.belretra.windmill.smartrcu.SmartActivity;
import com.belretra.windmill.smartrcu.bluetooth.MouseData;
import com.belretra.windmill.smartrcu.util.IETP;
import com.belretra.windmill.smartrcu.util.PrefManager;

public class TouchPad extends View implements View.OnTouchListener
{
	Paint paint;
	float x, y;
	volatile boolean touching;
	Bitmap finger;
	/**
	 * eventTime is -1 until the first move of a drag passes the throttle; downTime names the
	 * current drag and is -1 between drags.
	 */
	private volatile long eventTime = -1;
	private volatile long downTime = -1;
	private GestureDetector gestureScanner = null;
	Handler mainHandler;
	
	private int imgWidth = 0;
	private int imgHeight = 0;

	public TouchPad(Context context)
	{
		super(context);
	}

	public TouchPad(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TouchPad(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		Log.d("TouchPad", "onTouch()-event : " + event);
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// With no token, NOT_CONNECTED_DEVICE is sent and the touch is not consumed.
				if(PrefManager.getToken() == null)
				{
					mainHandler.sendEmptyMessage(SmartActivity.NOT_CONNECTED_DEVICE);
					return false;
				}
				
				mainHandler.sendEmptyMessage(SmartActivity.AUTO_HIDING_MENU);
				x = event.getX();
				y = event.getY();
				touching = true;
				eventTime = -1;
				// Resetting eventTime lets the first move of this drag pass the throttle at once.
				downTime = event.getDownTime();
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				if(touching)
				{
					long newEventTime = System.currentTimeMillis();
					Log.d("TouchPad", "onTouch()-newEventTime : " + newEventTime);

					// throttle move events to one per 20 ms
					if(eventTime >= 0 && (newEventTime - eventTime) < 20)
					{
						break;
					}
					
					eventTime = newEventTime;
					
					final float prevX = x;
					final float prevY = y;
					x = event.getX();
					y = event.getY();
					
					// Leaving the view's bounds ends the drag: no more moves are sent until the
					// next down.
					if (y < 0 || y > getHeight() || x < 0 || x > getWidth())
					{
						touching = false;
					}
					
					invalidate();
					// Deltas are truncated to short. For example, a move from x 100.4 to 112.9
					// gives 12, and the 0.5 is lost rather than carried to the next event.
					final short moveX = (short)(x - prevX);
					final short moveY = (short)(y - prevY);
					
					if(touching == true && (moveX != 0 || moveY != 0))
					{
						// Each move is sent on a new thread, so the send stays off the UI thread;
						// the captured downTime ties the event to this drag.
						new Thread("TouchPad#onTouch()-ACTION_MOVE")
						{
							public void run()
							{
								try
								{
									sendMouseEvent(new MouseData(IetpClient.MOUSE_ACTION_MOVED,
											IetpClient.MOUSE_CODE_NO_BUTTON, moveX, moveY), downTime);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}.start();
					}
					
				}
				break;

			case MotionEvent.ACTION_UP:
				if(touching == true)
				{
					touching = false;
					eventTime = -1;
					downTime = -1;
					invalidate();
				}
				
				break;
		}
		
		// Events reach the gesture detector after the tracking above, so a tap still produces a
		// click.
		if(gestureScanner == null)
		{
			return false;
		}
		
		gestureScanner.onTouchEvent(event);
		
		return true;
	}

    /**
     * Synchronized so the sending threads go one at a time. The checks drop a move that arrives
     * after the drag ended, before any move passed the throttle, or after a new down changed
     * downTime.
     */
    private synchronized void sendMouseEvent(MouseData mouseData, long eventDownTime)
	{
		Log.d("TouchPad", "sendMouseEvent()-mouseData : " + mouseData);
		Log.d("TouchPad", "sendMouseEvent()-touching : " + touching);
		Log.d("TouchPad", "sendMouseEvent()-eventTime : " + eventTime);
		Log.d("TouchPad", "sendMouseEvent()-downTime : " + eventDownTime);
		
		if(mouseData == null || !touching || eventTime == -1 || eventDownTime != downTime)
		{
			Log.d("TouchPad", "sendMouseEvent()-Invalid Event. so return.");
			return;
		}
		
		IETP.sendMouseEvent(mouseData.action, mouseData.code, mouseData.x, mouseData.y);
	}
	
	public void touchListener(boolean flag, Handler handler)
	{
		mainHandler = handler;
		setOnTouchListener(flag? this:null);

		// The bitmap is decoded once and kept, and its size is cached for centering in onDraw.
		if(flag && finger == null)
		{
			finger = BitmapFactory.decodeResource(getResources(), R.drawable.finger_focus);
			imgWidth = finger.getWidth();
			imgHeight = finger.getHeight();
		}
		
		if(flag)
		{
			gestureScanner = new GestureDetector(this.getContext(), new SimpleGestureListenerImpl());
		} else
		{
			gestureScanner = null;
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		if (paint == null)
		{
			paint = new Paint();
			paint.setColor(Color.YELLOW);
		}
		if (touching)
		{
			// Centers the bitmap on the finger using integer halves; for example, a 40x40 image at
			// (100,100) is drawn from (80,80). finger is non-null here because touching is only
			// set by onTouch, which touchListener(true) registers while loading the bitmap.
			canvas.drawBitmap(finger, x - imgWidth / 2, y - imgHeight / 2, null);
		}
	}
	
	private class SimpleGestureListenerImpl extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			Log.d("TouchPad", "onSingleTapUp()-e:" + event);
			// A tap sends a left click asynchronously through IETPTask.
			new SmartActivity.IETPTask().execute(SmartActivity.IETP_SEND_MOUSE,
					new MouseData(IetpClient.MOUSE_ACTION_CLICKED, IetpClient.MOUSE_CODE_LEFT_BUTTON));
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) { }

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) { return true; }

		@Override
		public void onLongPress(MotionEvent event)
		{
			Log.d("TouchPad", "onLongPress()-e:" + event);
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) { return true; }

		@Override
		public boolean onDown(MotionEvent event) { return true; }
	}
}
