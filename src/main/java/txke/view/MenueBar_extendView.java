/*
 * Builds a horizontal button bar over the header drawable, with one image button per resource id
 * passed to init. Fields stay empty until init runs, so init must come before getButton or
 * adaptScreen. With more than three buttons, init places them side by side and adaptScreen gives
 * each the same padding to fill the screen width. With one to three buttons, blank TextView
 * spacers sit between them, and their left padding absorbs the width the buttons don't use. Touch
 * and focus listeners only change a button's background tint.
 */
package txke.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import txke.activity.R;
import txke.resource.MResources;
import txke.tools.UiUtils;

public class MenueBar_extendView extends LinearLayout {
	Context m_context = null;
	Drawable barimg;
	/**
	 * Buttons in the same order as the image ids given to init.
	 */
	ImageButton iv[];
	int m_itemNum = -1;
	/**
	 * Spacers are created only for two or three buttons (only the first for one), and stay null
	 * with more than three.
	 */
	TextView m_spaser1 = null;
	TextView m_spaser2 = null;

	public MenueBar_extendView(Context context) {
		super(context);
		m_context = context;
	}

	public MenueBar_extendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
	}

	public void init(int[] image) {

		setOrientation(HORIZONTAL);

		barimg = UiUtils.rawDrawable(m_context, R.drawable.header);
		setBackgroundDrawable(barimg);

		m_itemNum = image.length;
		iv = new ImageButton[m_itemNum];
		int i = 0;
		for (i = 0; i < m_itemNum; i++) {
			iv[i] = new ImageButton(m_context);
			iv[i].setImageResource(image[i]);

			iv[i].setFocusable(true);
			iv[i].setBackgroundColor(0x00ffffff);
			// Ids run consecutively from MResources.IDdaohangfirst, so button i has id
			// IDdaohangfirst + i.
			iv[i].setId(i + MResources.IDdaohangfirst);
			final int tempi = i;
			iv[i].setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						iv[tempi].setBackgroundColor(0x00ffffff);
						Log.i("clickup>", "..");
					}

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						iv[tempi].setBackgroundColor(0x50ffffff);
						Log.i("clickdown>", "..");
					}
					// Returning false leaves the event unconsumed, so the button's normal press
					// and click handling still runs after the tint change.
					return false;
				}
			});
			iv[i].setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focus gives a translucent grey tint, and losing it clears the background to
					// fully transparent.
					if (hasFocus)
						v.setBackgroundColor(0x22888888);
					else
						v.setBackgroundColor(0x00000000);
				}
			});
		}
		iv[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Spacers are added between buttons, or before the single button, so that their padding
		// from adaptScreen pushes the buttons apart or to the right edge.
		if (m_itemNum > 3) {
			for ( i = 0; i < m_itemNum; i++) {
				addView(iv[i]);
			}
		}

		else if (m_itemNum == 2) {
			m_spaser1 = new TextView(m_context);
			m_spaser1.setText("");
			addView(iv[0]);
			addView(m_spaser1);
			addView(iv[1]);
		}

		else if (m_itemNum == 1) {
			m_spaser1 = new TextView(m_context);
			m_spaser1.setText("");
			addView(m_spaser1);
			addView(iv[0]);
		}

		else if (m_itemNum == 3) {
			m_spaser1 = new TextView(m_context);
			m_spaser2 = new TextView(m_context);
			m_spaser1.setText("");
			m_spaser2.setText("");
			addView(iv[0]);
			addView(m_spaser1);
			addView(iv[1]);
			addView(m_spaser2);
			addView(iv[2]);
		}
		// Runs after the views exist, because the padding is set on the buttons and spacers
		// created above.
		adaptScreen();
	}

	public ImageButton getButton(int pos) {
		// Returns null for any position at or past the button count.
		if (pos < m_itemNum)
			return iv[pos];
		return null;
	}

	public void adaptScreen() {

		int leftpadding;
		int toppadding;
		if (m_itemNum > 3) {
			// Splits the leftover width evenly on both sides of every button. With screen 480,
			// icon 48 and 5 items, (480 - 240) / 10 gives 24, so each button is 96 wide and five
			// fill 480.
			leftpadding = (UiUtils.getScreenWidth(m_context) - (iv[0]
					.getDrawable().getIntrinsicWidth() * m_itemNum))
					/ (m_itemNum * 2);
			// Centres the icon vertically in the header. With header 50 and icon 41 the result is
			// 9 / 2 = 4.
			toppadding = (barimg.getIntrinsicHeight() - iv[0]
					.getDrawable().getIntrinsicHeight()) / 2;

			for (int i = 0; i < m_itemNum; i++)
				iv[i]
						.setPadding(leftpadding, toppadding, leftpadding,
								toppadding);
		}

		else if (m_itemNum == 2) {
			// The spacer takes all width left after two buttons with 10 on each side. With screen
			// 480 and icon 48, 480 - 96 - 40 = 344, and 344 + 2 × 68 = 480.
			leftpadding = UiUtils.getScreenWidth(m_context)
					- (iv[0].getDrawable().getIntrinsicWidth() * m_itemNum)
					- (m_itemNum * 20);
			toppadding = (barimg.getIntrinsicHeight() - iv[0]
					.getDrawable().getIntrinsicHeight()) / 2;
			iv[0].setPadding(10, toppadding, 10, toppadding);
			m_spaser1.setPadding(leftpadding, toppadding, 0, toppadding);
			iv[1].setPadding(10, toppadding, 10, toppadding);
		}

		else if (m_itemNum == 1) {
			// With screen 480 and icon 48, the spacer gets 480 - 48 - 20 = 412, which pushes the
			// single 68-wide button to the right edge.
			leftpadding = UiUtils.getScreenWidth(m_context)
					- (iv[0].getDrawable().getIntrinsicWidth()) - 20;
			toppadding = (barimg.getIntrinsicHeight() - iv[0]
					.getDrawable().getIntrinsicHeight()) / 2;
			m_spaser1.setPadding(leftpadding, toppadding, 0, toppadding);
			iv[0].setPadding(10, toppadding, 10, toppadding);
		} else if (m_itemNum == 3) {
			leftpadding = UiUtils.getScreenWidth(m_context)
					- (iv[0].getDrawable().getIntrinsicWidth() * m_itemNum)
					- (m_itemNum * 20);
					// Halved because the leftover width is shared by two spacers. With screen 480
					// and icon 48, (480 - 144 - 60) / 2 = 138, and 2 × 138 + 3 × 68 = 480.
					leftpadding/=2;
			toppadding = (barimg.getIntrinsicHeight() - iv[0]
					.getDrawable().getIntrinsicHeight()) / 2;
			iv[0].setPadding(10, toppadding, 10, toppadding);
			m_spaser1.setPadding(leftpadding, toppadding, 0, toppadding);
			iv[1].setPadding(10, toppadding, 10, toppadding);
			m_spaser2.setPadding(leftpadding, toppadding, 0, toppadding);
			iv[2].setPadding(10, toppadding, 10, toppadding);
		}

	}

}
