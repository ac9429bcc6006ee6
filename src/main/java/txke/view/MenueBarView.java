/*
 * Builds a horizontal bar of five image buttons over a header background, giving them ids from
 * MResources.IDdaohangfirst upward in array order. The touch and focus listeners only change a
 * button's background colour. Padding spreads the buttons evenly across the screen width and
 * centres them vertically in the header image.
 */
package txke.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import txke.activity.R;
import txke.resource.MResources;
import txke.tools.UiUtils;

public class MenueBarView extends LinearLayout
{
	Context m_context = null;
	/**
	 * Set from the image array's length in init; -1 only before init runs.
	 */
	int m_itemNum = -1;
	public MenueBarView(Context context)
	{
		super(context);
		this.m_context = context;
		init();
	}

	public MenueBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.m_context = context;
		init();
	}

	private void init()
	{
		this.setOrientation(LinearLayout.HORIZONTAL);
		Drawable barimg = UiUtils.rawDrawable(this.m_context, R.drawable.header);
		this.setBackgroundDrawable(barimg);
		// Array order fixes each button's id: index i gets i + MResources.IDdaohangfirst.
		int iamgeIds[] = new int[]{R.drawable.caidan, R.drawable.back, R.drawable.home, R.drawable.forward, R.drawable.f5};
		this.m_itemNum = iamgeIds.length;
		final ImageButton iv[] = new ImageButton[this.m_itemNum];
		for (int i = 0; i < this.m_itemNum; i++)
		{
			iv[i] = new ImageButton(this.m_context);
			Bitmap bitmap = UiUtils.rawDrawable(this.m_context, iamgeIds[i]).getBitmap();
			iv[i].setImageBitmap(bitmap);
			iv[i].setFocusable(true);
			// 0xffffff has alpha 0, so the background is fully transparent.
			iv[i].setBackgroundColor(0xffffff);
			iv[i].setId(i + MResources.IDdaohangfirst);
			// Final copy of the index for the listener to capture.
			final int tempi = i;
			iv[i].setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						iv[tempi].setBackgroundColor(0xffffff);
						Log.i("clickup>", "..");

					}
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						// Alpha 0x50, about 31 percent, gives a pale white highlight while
						// pressed.
						iv[tempi].setBackgroundColor(0x50ffffff);
						Log.i("clickdown>", "..");
					}
					// Returning false leaves the event unconsumed, so the button's own press and
					// click handling still run.
					return false;
				}
			});
			iv[i].setOnFocusChangeListener(new OnFocusChangeListener()
			{

				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus == true)
					{
						// Faint grey highlight while focused; losing focus sets a fully
						// transparent background.
						v.setBackgroundColor(0x22888888);
					}
					else
					{
						v.setBackgroundColor(0x00000000);
					}

				}

			});
		}
		iv[0].setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			}

		});
		// The first button's width is used for all; e.g. a 480-pixel screen and 48-pixel icons
		// give (480 - 240) / 10 = 24 pixels on each side.
		int leftpadding = (UiUtils.getScreenWidth(this.m_context) - iv[0].getDrawable().getIntrinsicWidth() * this.m_itemNum)
				/ (this.m_itemNum * 2);
		// E.g. a 60-pixel header and 40-pixel icon give 10 pixels above and below.
		int toppadding = (barimg.getIntrinsicHeight() - iv[0].getDrawable().getIntrinsicHeight()) / 2;
		for (int i = 0; i < this.m_itemNum; i++)
		{
			iv[i].setPadding(leftpadding, toppadding, leftpadding, toppadding);
			addView(iv[i]);
		}

	}
}
