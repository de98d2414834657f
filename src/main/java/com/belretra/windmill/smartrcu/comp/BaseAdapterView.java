/*
 * Base class for list rows built by CustomBaseAdapter: the adapter calls init once on a newly
 * inflated row and setAppeareance each time it binds an item. Subclasses override both and store
 * the item, selection, position and row count in the protected fields.
 */
package com.belretra.windmill.smartrcu.comp;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class BaseAdapterView extends RelativeLayout implements View.OnClickListener
{
	protected Handler handler = null;
	protected Object item = null;
	protected boolean select = false;
	protected int position = 0;
	protected int count = 0;
	
	public BaseAdapterView(Context context)
	{
		super(context);
	}

	public BaseAdapterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BaseAdapterView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void init(Handler handler, int count)
	{
		this.handler = handler;
		this.count = count;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Empty hook; subclasses render the item here.
	 */
	public void setAppeareance(Object item, boolean select, int position)
	{
	}
	
	@Override
	public void onClick(View view)
	{
		
	}
}
