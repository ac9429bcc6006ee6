/*
 * Shows six image buttons for moving between the app's main screens, given the host activity and
 * the CD_ id of the screen it was opened from. Every button gets the same touch and focus tinting.
 * Each click dismisses the dialog, does nothing more when the target equals m_curId, and otherwise
 * starts the target activity. It then finishes the current screen, or its parent activity when it
 * has one, unless the current screen is the home page. The home button starts nothing and only
 * finishes the current screen.
 */
package txke.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ChoiceDialog extends Dialog
{
	Activity m_activity;
	private int m_curId;
	/**
	 * CD_ values identify the calling screen and are compared with m_curId to decide whether a
	 * button navigates at all.
	 */
	public static final int CD_PIAO = 1;
	public static final int CD_FLIGHT = 2;
	public static final int CD_TECHAN = 3;
	public static final int CD_HOMEPAGE = 4;
	public static final int CD_PERSONALCENTER = 5;
	public static final int CD_HOTEL = 6;

	public ChoiceDialog(Activity act, int curId)
	{
		super(act);
		m_activity = act;
		m_curId = curId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		setTitle("请选择功能：");

		// These six ids share the tinting set up in this loop; each also gets its own click
		// handler below.
		int b_ids[] = new int[] { R.id.piao, R.id.jipiao, R.id.zhu, R.id.techan, R.id.zhuye, R.id.geren };

		for (int i = 0, num = b_ids.length; i < num; i++)
		{
			ImageButton button = (ImageButton) this.findViewById(b_ids[i]);
			// Colors are ARGB ints; 0x22000000 is the resting tint, restored on touch release and
			// when focus is lost.
			button.setBackgroundColor(0x22000000);

			button.setOnTouchListener(new View.OnTouchListener()
			{

				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						v.setBackgroundColor(0x20ffffff);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						v.setBackgroundColor(0x22000000);
					}
					// Returning false leaves the event unconsumed, so the click listener still
					// fires after the tint changes.
					return false;
				}
			});

			button.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{

				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						v.setBackgroundColor(0x22888888);
					}
					else
					{
						v.setBackgroundColor(0x22000000);
					}

				}
			});
		}

		ImageButton buttonPiao = (ImageButton) this.findViewById(R.id.piao);
		buttonPiao.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{

				dismiss();

				// Unlike the other buttons, Piao also navigates when it is the current screen but
				// m_activity has no parent. For example, m_curId = CD_PIAO with getParent() null
				// starts a new PiaoAct and finishes m_activity.
				if (m_curId != CD_PIAO || m_activity.getParent() == null)
				{

					Intent intent = new Intent();
					intent.setClass(m_activity, PiaoAct.class);
					m_activity.startActivity(intent);

					// The home page stays open under the new screen; from any other screen the
					// host is finished after the start, and finishing the parent when present
					// closes the activity that contains this one.
					if (m_curId != CD_HOMEPAGE)
					{
						Activity activity = m_activity.getParent();
						if (activity != null)
							activity.finish();
						else
							m_activity.finish();
					}
				}
			}
		});

		ImageButton buttonflight = (ImageButton) this.findViewById(R.id.jipiao);
		buttonflight.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				dismiss();
				if (m_curId != CD_FLIGHT)
				{

					Intent intent = new Intent();
					intent.setClass(m_activity, FlightAct.class);
					m_activity.startActivity(intent);

					if (m_curId != CD_HOMEPAGE)
					{
						Activity activity = m_activity.getParent();
						if (activity != null)
							activity.finish();
						else
							m_activity.finish();
					}
				}
			}
		});

		ImageButton buttonHotel = (ImageButton) this.findViewById(R.id.zhu);
		buttonHotel.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				dismiss();
				if (m_curId != CD_HOTEL)
				{

					Intent intent = new Intent();
					intent.setClass(m_activity, HotelAct.class);
					m_activity.startActivity(intent);

					if (m_curId != CD_HOMEPAGE)
					{
						Activity activity = m_activity.getParent();
						if (activity != null)
							activity.finish();
						else
							m_activity.finish();
					}
				}
			}
		});

		ImageButton buttonTechan = (ImageButton) this.findViewById(R.id.techan);
		buttonTechan.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				dismiss();
				if (m_curId != CD_TECHAN)
				{

					Intent intent = new Intent();
					intent.setClass(m_activity, SpecialShopAct.class);
					m_activity.startActivity(intent);
					if (m_curId != CD_HOMEPAGE)
					{
						Activity activity = m_activity.getParent();
						if (activity != null)
							activity.finish();
						else
							m_activity.finish();
					}
				}
			}
		});

		ImageButton buttonzhuye = (ImageButton) this.findViewById(R.id.zhuye);
		buttonzhuye.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				dismiss();
				// Home starts no activity; from any other screen it only closes the current
				// screen, or its parent.
				if (m_curId != CD_HOMEPAGE)
				{
					Activity activity = m_activity.getParent();
					if (activity != null)
						activity.finish();
					else
						m_activity.finish();
				}
			}
		});

		ImageButton buttonPer = (ImageButton) this.findViewById(R.id.geren);
		buttonPer.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				dismiss();

				if (m_curId != CD_PERSONALCENTER)
				{

					Intent intent = new Intent();
					intent.setClass(m_activity, MyCenterAct.class);
					m_activity.startActivity(intent);

					if (m_curId != CD_HOMEPAGE)
					{
						Activity activity = m_activity.getParent();
						if (activity != null)
							activity.finish();
						else
							m_activity.finish();
					}
				}

			}
		});
	}
	/**
	 * Runs when the dialog stops and only writes a debug log line.
	 */
	protected void onStop()
	{

		Log.d("TAG", "+++++++++++++++++++++++++++");
	}
}
