/*
 * Paints a start screen: a solid background, the start logo centred across the width and within
 * the upper three quarters of the screen, and, in the first status, a row of small squares showing
 * the progress step.
 */
package txke.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import txke.activity.R;
import txke.tools.UiUtils;

public class StartView extends View {
	Context mContext;
	public static final int firstStatus = 0;
	public static final int secondStatus = 1;
	public static final int processMax = 7;
	/**
	 * Stays -1 when built from the AttributeSet constructors, so those views draw only the logo.
	 */
	int m_status = -1;
	int m_process = 0;

	public StartView(Context context, int status) {
		super(context);
		mContext = context;
		m_status = status;
	}

	public StartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public StartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void setProcess(int i) {
		// Wraps the step into 0 to 6. For example, setProcess(9) stores 2, and onDraw then draws
		// three squares.
		m_process = i % processMax;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int windowWidth = UiUtils.getScreenWidth(mContext);
		int windowHeight = UiUtils.getScreenHeight(mContext);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffffff);

		setBackgroundColor(0xff18304a);

		BitmapDrawable bd = UiUtils.rawDrawable(mContext, R.drawable.startlogo);
		Bitmap bitmap = bd.getBitmap();
		// The y value centres the logo in the top three quarters of the screen, above the row of
		// squares at 3/4 height.
		canvas.drawBitmap(bitmap, (windowWidth - bitmap.getWidth()) / 2,
				(windowHeight * 3 / 4 - bitmap.getHeight()) / 2, paint);

		if (m_status == firstStatus) {
			int startx = windowWidth / 4;
			int starty = windowHeight * 3 / 4;
			// With width 480, the squares start at x = 120 and sit 40 apart, so step 6 puts the
			// last one at 360. Each square is 5 by 5 pixels.
			int stepx = windowWidth / (processMax + 5);
			for (int i = 0; i <= m_process; i++)
				canvas.drawRect(startx + stepx * i, starty, startx + stepx * i
						+ 5, starty + 5, paint);
		}
		super.onDraw(canvas);
	}
}
