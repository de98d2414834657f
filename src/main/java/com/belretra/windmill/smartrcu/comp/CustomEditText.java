/*
 * An EditText that reports each key event seen before the input method to an optional listener. It
 * also removes the no-enter-action flag from the editor options, so the keyboard's enter key can
 * show the field's editor action.
 */
package com.belretra.windmill.smartrcu.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class CustomEditText extends EditText
{
	private OnKeyPreImeListener onKeyPreImeListener = null;
	
	public CustomEditText(Context context)
	{
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnKeyPreImeListener(OnKeyPreImeListener onKeyPreImeListener)
	{
		this.onKeyPreImeListener = onKeyPreImeListener;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		if(onKeyPreImeListener != null)
		{
			onKeyPreImeListener.onKeyPreIme(keyCode, event);
		}
	 
		// Returning false lets the event continue to the input method and normal handling after
		// the listener runs.
		return false;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs )
	{
	    InputConnection conn = super.onCreateInputConnection(outAttrs);
	    Log.d("WindmillService", "onCreateInputConnection()-outAttrs.imeOptions : " + outAttrs.imeOptions);
	    Log.d("WindmillService", "onCreateInputConnection()-imeActions : " + (outAttrs.imeOptions & 0xff));
	    
	    if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0)
	    {
	    	// Clearing the flag here changes the options the input method receives for this
	    	// connection.
	    	outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
	    }
	    
	    return conn;
	}
	
	public interface OnKeyPreImeListener
	{
		public void onKeyPreIme(int keyCode, KeyEvent event);
	}
}
