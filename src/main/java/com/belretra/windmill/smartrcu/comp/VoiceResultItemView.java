/*
 * A list row that shows one recognized voice result as text, with a background chosen from its
 * place in the list.
 */
package com.belretra.windmill.smartrcu.comp;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belretra.windmill.smartrcu.R;

public class VoiceResultItemView extends BaseAdapterView
{
	private TextView txtVoiceResult = null;

	public VoiceResultItemView(Context context)
	{
		super(context);
	}

	public VoiceResultItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VoiceResultItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void init(Handler handler, int count)
	{
		super.init(handler, count);
		// Requires the inflated layout to contain txtVoiceResult; CustomBaseAdapter calls init
		// right after inflating.
		txtVoiceResult = (TextView) findViewById(R.id.txtVoiceResult);
	}
	
	public void setAppeareance(Object item, boolean select, int position)
	{
		// The item must be a String, or the cast throws.
		String voiceResult = (String)item;
		this.item = voiceResult;
		this.select = select;
		this.position = position;
		
		// A single row gets its own background; otherwise the first and last rows get top and
		// bottom ones and the rest get the middle one. With count 3, positions 0, 1 and 2 get top,
		// middle and bottom.
		if(count == 1)
		{
			txtVoiceResult.setBackgroundResource(R.drawable.selector_voiceresult_item_bg_one);
		} else
		{
			if(position == 0)
			{
				txtVoiceResult.setBackgroundResource(R.drawable.selector_voiceresult_item_bg_top);
			} else if(position == (count - 1))
			{
				txtVoiceResult.setBackgroundResource(R.drawable.selector_voiceresult_item_bg_bottom);
			} else
			{
				txtVoiceResult.setBackgroundResource(R.drawable.selector_voiceresult_item_bg);
			}
		}
		
		txtVoiceResult.setText(voiceResult);
	}

	@Override
	public void onClick(View view)
	{

	}
}
