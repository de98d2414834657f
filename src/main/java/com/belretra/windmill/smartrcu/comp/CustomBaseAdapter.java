/*
 * Adapts a list of arbitrary items to rows inflated from one layout, whose root must be a
 * BaseAdapterView. It tracks one selected position, read only by getView and getSelectedItem, and
 * passes the handler and item count to each new row.
 */
package com.belretra.windmill.smartrcu.comp;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class CustomBaseAdapter extends BaseAdapter
{
	private Context mContext = null;
	private LayoutInflater inflater = null;
	private ArrayList<?> items = null;
	private Handler handler = null;
	private int resLayout = -1;
	/**
	 * -1 means no row is selected.
	 */
	private int selectedPosition = -1;

	public CustomBaseAdapter(Context context, int resLayout, ArrayList<?> items, Handler handler)
	{
		this.mContext = context;
		this.resLayout = resLayout;
		this.items = items;
		this.handler = handler;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<?> getItems()
	{
		return items;
	}

	public void setItems(ArrayList<?> items)
	{
		this.items = items;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition)
	{
		this.selectedPosition = selectedPosition;
	}
	
	public Object getSelectedItem()
	{
		return getItem(selectedPosition);
	}

	public void flushItems()
	{
		// After this, getCount reports 0, so the list shows no rows.
		items = null;
	}
	
	@Override
	public int getCount()
	{
		int count = 0;

		if (items != null)
		{
			count = items.size();
		}

		return count;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public Object getItem(int position)
	{
		Object item = null;

		// Returns null when the list is null or empty, instead of calling get.
		if (items != null && items.size() > 0)
		{
			item = items.get(position);
		}

		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		BaseAdapterView baseAdapterView = (BaseAdapterView) convertView;

		// A recycled row is reused as is, so init runs only on a fresh inflate, and a reused row
		// keeps the handler and count it got then.
		if (baseAdapterView == null)
		{
			baseAdapterView = (BaseAdapterView) inflater.inflate(resLayout, null);
			baseAdapterView.init(handler, getCount());
		}

		// The selection flag is true only for the row at selectedPosition.
		baseAdapterView.setAppeareance(items.get(position), selectedPosition == position, position);
		
		return baseAdapterView;
	}
}
