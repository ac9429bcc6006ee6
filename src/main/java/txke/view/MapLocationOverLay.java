/*
 * Draws the people in a MapLocation list as icons on a Google map, lets the user select one by tap
 * or by D-pad, and shows one message bubble at a time. Until setLocations supplies a list, nothing
 * is drawn and no person can be hit or chosen. A timer started in the constructor picks the next
 * unpainted on-screen person with a message, and drawing marks that bubble painted, so bubbles
 * rotate through the list. Selecting fills m_selList with everyone at the selected exact position
 * and hands it to the click listener. The offline-hiding flag is checked by drawing, hit testing,
 * navigation, grouping and bubble choice alike.
 */
package txke.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import txke.activity.R;

public class MapLocationOverLay  extends Overlay
{	
	/**
	 * Kept for the timer task and for locQuadrant, which get no MapView parameter of their own.
	 */
	private MapView m_mapView;
	/**
	 * Held by reference as passed to setLocations; every loop here walks it in list order, and
	 * while it is null draw skips everything and the search methods return null.
	 */
	private ArrayList<MapLocation> m_mapLocations; // 存放所有的位置信息
	/**
	 * Set only inside drawLocation, to the last drawn entry whose type is "2", so draw can paint
	 * that person again above the others.
	 */
	private MapLocation m_selfLocation; // 自己的位置信息
	/**
	 * Chosen by onTap or the D-pad keys; drawn last so its icon and the selection marker stay on
	 * top.
	 */
	private MapLocation m_selLocation; // 当前选中的位置信息	
	/**
	 * Person whose bubble is shown; read and replaced under this overlay's monitor by both the
	 * timer thread and drawPopLocation.
	 */
	private MapLocation m_popLocation;
	/**
	 * One list reused for every selection: searchSamePoint clears and refills it, and the listener
	 * receives this same object.
	 */
	private ArrayList<MapLocation> m_selList = null; // 和当前人重合的人员
	private OnMapLocationClickListener	m_mapLocClickListener; // 点击处理事件
	private Bitmap m_girlIcon;
	private Bitmap m_boyIcon;
	private Bitmap m_strangerIcon;
	private Bitmap m_selfIcon;
	private Bitmap m_outlineIcon;
	private Bitmap m_selectIcon;
	private Bitmap m_popIcon;
	/**
	 * Scratch rectangle overwritten by each getHitRect call in draw and locQuadrant.
	 */
	private Rect m_drawRect = null;
	private Timer m_timer;
	/**
	 * Its alpha changes within a frame: draw makes it fully transparent, and drawPopLocation
	 * resets it to opaque black before drawing text.
	 */
	private Paint touchPaint;
	/**
	 * When true, entries whose online field is "n" are skipped; other values and null count as
	 * visible.
	 */
	private boolean isHideOutLineUser=false;
	/**
	 *@Description:  设置MapView,加载所有图标资源
	 *@param	    [mapview 需要显示的地图控件]
	 */
	public MapLocationOverLay(MapView mapview)
	{
		m_drawRect = new Rect();
		m_mapView=mapview;
		m_boyIcon= BitmapFactory.decodeResource(mapview.getResources(),R.drawable.boy);
		m_girlIcon = BitmapFactory.decodeResource(mapview.getResources(),R.drawable.girl);
		m_strangerIcon = BitmapFactory.decodeResource(mapview.getResources(),R.drawable.stranger);
		m_selfIcon = BitmapFactory.decodeResource(mapview.getResources(),R.drawable.me);
		m_outlineIcon= BitmapFactory.decodeResource(mapview.getResources(),R.drawable.outline);
		m_selectIcon = BitmapFactory.decodeResource(mapview.getResources(),R.drawable.select);
		m_popIcon = BitmapFactory.decodeResource(mapview.getResources(),R.drawable.pao);
		touchPaint=new Paint();
		touchPaint.setARGB(255, 0, 0, 0);
		touchPaint.setAntiAlias(true);	
		// The timer runs on its own thread, first after 1 second and then every 3 seconds, until
		// stopTimer cancels it.
		this.m_timer = new Timer();
		MyTask task=new MyTask();
		this.m_timer.schedule(task, 1000, 3000);
		this.m_popLocation = null;
		this.m_selList = new ArrayList<MapLocation>();
		
	}
	
	private class MyTask extends TimerTask
	{           

		@Override
		public void run()
		{
			// A new bubble is chosen only after the current one has been drawn once.
			// getPopLocation skips painted entries, so messages are shown in turn. The choice
			// waits while drawPopLocation draws the current bubble.
			synchronized (MapLocationOverLay.this)
			{
				// Skips the run while no list is set, the map is not shown, or the current bubble
				// has not yet been drawn.
				if(m_mapLocations!=null&&m_mapView!=null&&m_mapView.isShown()&&(m_popLocation==null||m_popLocation.isPainted))
				{
					m_popLocation=getPopLocation(m_mapView);
					// postInvalidate is used because this runs on the timer thread, not the UI
					// thread.
					m_mapView.postInvalidate();
				}
			}
			
		}

	}

	/**
	 *@Description:   设置监听器
	 *@param  [listener   监听器] 
	 */
	public void setOnMapLocationClickListenner(OnMapLocationClickListener listener)
	{
		m_mapLocClickListener = listener;
	}

	/**
	 *@Description:  返回当前点击的人员
	 *@return MapLocation
	 */
	public MapLocation getCurMapLocation()
	{
		return m_selLocation;
	}

	/**
	 *@Description:   设置所有地图标记信息
	 *@param  [locations   地图信息] 
	 */
	public void setLocations(ArrayList<MapLocation> locations)
	{
		this.m_mapLocations = locations;
	}

	/**
	 *@Description:   设置是否隐藏离线用户
	 *@param  [ishide   是否隐藏]
	 */
	public void setIsHideOutLineUser(boolean ishide)
	{
		this.isHideOutLineUser = ishide;
		this.m_mapView.postInvalidate();
		
	}

	/**
	 * Arrow keys move the selection to the nearest visible person on that side; the centre key
	 * reports the selection through performSelected. Any other key, or a centre press the listener
	 * does not consume, goes to the base Overlay.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView)
	{	
		boolean ret = false;
		// Search origin is the selected person's screen point, or (5,5) near the top-left corner
		// when nothing is selected.
		Point scrPoint=new Point(5,5);
		if (m_selLocation != null)
		{
			mapView.getProjection().toPixels(m_selLocation.point, scrPoint);
		}				
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			// Direction codes for getNearestPoint are 1 up, 2 down, 3 left, 4 right. If no one
			// lies that way the selection becomes null, so the next press searches from (5,5)
			// again.
			m_selLocation = getNearestPoint(scrPoint,3, mapView);
			if (m_selLocation != null)
			{				
				mapView.getProjection().toPixels(m_selLocation.point, scrPoint);
				if (isOutOfScreen(scrPoint, mapView))
				{
					// Pans only when the new selection is off the visible area, so on-screen moves
					// keep the view still.
					mapView.getController().animateTo(m_selLocation.point);
				}
			}
			mapView.postInvalidate();
			ret = true;
		}
		else if (keyCode ==  KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			m_selLocation = getNearestPoint(scrPoint,4, mapView);
			if (m_selLocation != null)
			{				
				mapView.getProjection().toPixels(m_selLocation.point, scrPoint);
				if (isOutOfScreen(scrPoint, mapView))
				{
					mapView.getController().animateTo(m_selLocation.point);
				}
			}
			mapView.postInvalidate();
			ret = true;
		}
		else if (keyCode ==  KeyEvent.KEYCODE_DPAD_UP)
		{
			m_selLocation = getNearestPoint(scrPoint,1, mapView);
			if (m_selLocation != null)
			{				
				mapView.getProjection().toPixels(m_selLocation.point, scrPoint);
				if (isOutOfScreen(scrPoint, mapView))
				{
					mapView.getController().animateTo(m_selLocation.point);
				}
			}
			mapView.postInvalidate();
			ret = true;
		}
		else if (keyCode ==  KeyEvent.KEYCODE_DPAD_DOWN)
		{
			m_selLocation = getNearestPoint(scrPoint,2, mapView);
			if (m_selLocation != null)
			{			
				mapView.getProjection().toPixels(m_selLocation.point, scrPoint);
				if (isOutOfScreen(scrPoint, mapView))
				{
					mapView.getController().animateTo(m_selLocation.point);
				}
			}
			mapView.postInvalidate();
			ret = true;
		}
		else if(keyCode ==  KeyEvent.KEYCODE_DPAD_CENTER && performSelected())
		{			
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event,mapView);
		}
		return ret;
	}

	/**
	 *@Description:     判断是否超出界限
	 *@param  [scrPoint     点] point
	 *@return boolean
	 */
	private boolean isOutOfScreen(Point scrPoint, MapView mapView)
	{
		boolean ret = false;
		Rect maprect = new Rect();
		mapView.getHitRect(maprect);
		// Rect.contains excludes the right and bottom edges, so a point exactly on them counts as
		// off-screen.
		if (!maprect.contains(scrPoint.x, scrPoint.y))
		{
			ret = true;
		}
		return ret;
	}

	/**
	 *@Description:     处理点击事件
	 *@param  [p           地理位置] 
	 *@return boolean
	 */
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		// The tap point is tested against each visible person's icon box; a hit also sends
		// everyone at that exact position to the listener.
		this.m_selLocation = this.getHitMapLocation(p, mapView);
		if (this.m_selLocation != null)
		{
			this.performSelected();
		}	
		// Returns true only when no person was hit; the listener's result is not used here.
		if (m_selLocation == null)
		{
			return true;
		}
		return false;
	}

	/**
	 *@Description:     监听到点击事件的处理
	 *@return boolean
	 */
	private boolean performSelected()
	{
		searchSamePoint(m_selLocation);
		return m_mapLocClickListener.onClick(m_selList);
	}

	/**
	 *@Description:     找到与当前点击位置一样的人
	 *@param  [maploc    地理位置] 
	 */
	private void searchSamePoint(MapLocation maploc)
	{
		// Cleared first, so a null selection or unset list leaves the listener an empty list.
		m_selList.clear();
		if (maploc != null&&maploc.point !=null&&m_mapLocations!=null)
		{
			for (MapLocation testLocation : m_mapLocations)
			{
				if (this.isHideOutLineUser && testLocation.online != null && testLocation.online.equals("n"))
				{
					continue;
				}
				// Compares the integer E6 values, so only people at exactly the same microdegree
				// position are grouped, and the selected person matches itself.
				if (maploc.point.getLatitudeE6() == testLocation.point.getLatitudeE6()
						&& maploc.point.getLongitudeE6() == testLocation.point.getLongitudeE6())
				{
					m_selList.add(testLocation);
				}
			}
		}
	}

	/**   
	 *@Description:    查找指定方位上离来源点最近的点
	 *@param  [point     来源点] 
	 *@param  [direction    具体方位]
	 *@return MapLocation
	 */
	private MapLocation getNearestPoint(Point point,int direction,MapView mapView)
	{
		 MapLocation retLoc = null;
		 if(m_mapLocations!=null)
		 {
			long distance = Long.MAX_VALUE;
			Point temPoint = new Point();
			for(MapLocation temLoc :m_mapLocations)
			{
				if (this.isHideOutLineUser && temLoc.online != null && temLoc.online.equals("n"))
				{
					continue;
				}
				mapView.getProjection().toPixels(temLoc.point, temPoint);
				// Skips anything on the origin's pixel, including the selected person and anyone
				// stacked on it, so a found point is always on a different pixel.
				if(temPoint.x == point.x && temPoint.y == point.y )
				{
					continue ;
				}
				// Screen y grows downward, so "up" keeps points with smaller y; points level with
				// the origin on the searched axis are excluded, and an unknown code filters
				// nothing.
				switch(direction)
				{
					case 1:
						if(temPoint.y >= point.y) 
						{
							continue;
						}
						break;
					case 2:
						if(temPoint.y <= point.y) 
						{
							continue;
						}
						break;
					case 3:
						if(temPoint.x >= point.x)
						{
							continue;
						}
						break;
					case 4:
						if(temPoint.x <= point.x)
						{
							continue;
						}
						break;						
				}
				long disx  = (temPoint.x - point.x);
				long disy  = (temPoint.y - point.y);							
				// Squared pixel distance is enough for comparing, e.g. dx 3 and dy -4 give 25.
				long temdis = (disx*disx+disy*disy);			
				// With <=, a tie goes to the later entry in the list.
				if(temdis >=0 && temdis<=distance)
				{
					distance = temdis;
					retLoc = temLoc;
				}						
			}		   
		 }
		return retLoc;
	}

	/**
	 *@Description:    根据点击坐标得到人员信息
	 *@param  [p    坐标点] 
	 *@return MapLocation
	 */
	private MapLocation getHitMapLocation(GeoPoint p, MapView mapView)
	{
		
		if (this.m_mapLocations != null)
		{
			MapLocation retLoc = null;
			RectF hitTestRecr = new RectF();
			Point screenCoords = new Point();
			for (MapLocation testLocation : m_mapLocations)
			{
				if (this.isHideOutLineUser && testLocation.online != null && testLocation.online.equals("n"))
				{
					continue;
				}
				else
				{
					mapView.getProjection().toPixels(testLocation.point, screenCoords);
					// Box spans the icon width plus 5 pixels on each side, from icon height plus 5
					// above the point to 5 below, matching icons drawn with their bottom on the
					// point; the boy icon's size is used for everyone. A 40x50 icon gives
					// (-25,-55,25,5) before the offset.
					hitTestRecr.set(-this.m_boyIcon.getWidth() / 2 - 5, -this.m_boyIcon.getHeight() - 5, this.m_boyIcon.getWidth() / 2+ 5, 5);
					hitTestRecr.offset(screenCoords.x, screenCoords.y);
					// screenCoords is reused: after the box is placed it holds the tap point, and
					// the next iteration recomputes the person's point.
					mapView.getProjection().toPixels(p, screenCoords);
					if (hitTestRecr.contains(screenCoords.x, screenCoords.y))
					{
						retLoc = testLocation;
						// First match in list order wins, though later entries are drawn over
						// earlier ones where icons overlap.
						break;
					}
				}
			}
			return retLoc;
		}
		return null;
	}

	/**
	 * 画所有的覆盖层内容
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
			// Alpha 0, so this fill leaves the map unchanged.
			touchPaint.setARGB(0, 255, 255, 255);
			mapView.getHitRect(m_drawRect);
			canvas.drawRect(m_drawRect, touchPaint);
			if (m_mapLocations != null)
			{
				// Paint order sets what is on top: all people, then the self entry again, then the
				// selection, then the bubble.
				for (MapLocation location : m_mapLocations)
				{					
					drawLocation(location, canvas, mapView, shadow);
				}
				// The loop above has just updated m_selfLocation when the list holds a type "2"
				// entry.
				drawLocation(m_selfLocation, canvas, mapView, shadow);
				if (m_selLocation != null)
				{
					drawLocation(m_selLocation, canvas, mapView, shadow);
				}
				drawPopLocation(canvas, mapView);
			}
	}

	/**
	 * Icon by type: "0" stranger icon, or offline icon when online is "n"; "1" boy or girl icon by
	 * gender "m" or "f", offline icon when online is "n"; "2" self icon whatever online is. Other
	 * types, or type "1" with another gender, get no icon, though the selection marker can still
	 * appear.
	 */
	private void drawLocation(MapLocation maploc, Canvas canvas, MapView mapView, boolean shadow)
	{
		if (maploc != null)
		{
			if (this.isHideOutLineUser && maploc.online != null && maploc.online.equals("n"))
			{
				return;
			}
			Point screenCoords = new Point();
			mapView.getProjection().toPixels(maploc.point, screenCoords);
			Bitmap pericon = null;
			if (maploc.type != null && maploc.type.equals("0"))
			{
				pericon = m_strangerIcon;
				if (maploc.online != null && maploc.online.equals("n"))
				{
					pericon = m_outlineIcon;
				}
			}
			else if (maploc.type != null && maploc.type.equals("1"))
			{
				if (maploc.gender != null && maploc.gender.equals("m"))
				{
					if (maploc.online!=null&&maploc.online.equals("n"))
					{
						pericon = m_outlineIcon;
					}
					else
					{
						pericon = m_boyIcon;
					}
				}
				else if (maploc.gender != null && maploc.gender.equals("f"))
				{
					if (maploc.online!=null&&maploc.online.equals("n"))
					{
						pericon = m_outlineIcon;
					}
					else
					{
						pericon = m_girlIcon;
					}
				}
			}
			else if (maploc.type != null && maploc.type.equals("2"))
			{
				// Records this entry as the self location that draw repaints on top.
				m_selfLocation = maploc;
				pericon= m_selfIcon;
			}

			// Selection marker is drawn first so the person's icon sits over it.
			if (this.m_selectIcon != null && maploc == this.m_selLocation)
			{
				canvas.drawBitmap(this.m_selectIcon, screenCoords.x - this.m_selectIcon.getWidth() / 2 - 5,screenCoords.y
						- m_selectIcon.getHeight(), null);
			}
			if (pericon != null)
			{
				// Every icon is shifted left by the selection icon's half-width, with its bottom
				// edge on the point.
				canvas.drawBitmap(pericon, screenCoords.x - this.m_selectIcon.getWidth() / 2, screenCoords.y
						- pericon.getHeight(), null);
			}
		}
	}

	/**
	 *@Description:     画文字气泡
	 *@param  [canvas     画布] 
	 *@param  [mapView    地图] 
	 */
	private synchronized void drawPopLocation(Canvas canvas, MapView mapView)
	{
		// Holds the same monitor as the timer task, so m_popLocation cannot change mid-draw;
		// nothing is drawn when the chosen person has no message or position.
		if(m_popLocation!=null&&m_popLocation.message!=null&&m_popLocation.message.length()>=1&&m_popLocation.point !=null)
		{
			touchPaint.setARGB(255, 0, 0, 0);
			Point screenCoords = new Point();
			if(m_popLocation!=null&&m_popLocation.point!=null)
			{	
				mapView.getProjection().toPixels(m_popLocation.point, screenCoords);
			}
			if (screenCoords != null)
			{
				int drawx = screenCoords.x;
				int drawy = screenCoords.y;
				int messagey = screenCoords.y;
				// The point's quadrant relative to the map's centre picks both the bubble's mirror
				// image and its placement.
				int quadrant = this.locQuadrant(screenCoords);
				Bitmap icon = this.adjustPopIcon(quadrant);
				if(icon!=null)
				{
					// 得到气泡位置
					if (quadrant == 1)
					{
						// Upper quadrants 1 and 2 put the bubble below the point and lower ones 3
						// and 4 above it past the icon; right-side quadrants 1 and 4 shift it 30
						// pixels left and 2 and 3 shift it right, so it opens toward the centre.
						drawx = drawx - icon.getWidth() / 2 - 30;
						drawy = drawy - 15 ;
						messagey = drawy + icon.getHeight() / 2+15;
					}
					else if (quadrant == 2)
					{
						drawx = drawx - icon.getWidth() / 2 + 30;
						drawy = drawy - 15 ;
						messagey = drawy + icon.getHeight() / 2+20;
					}
					else if (quadrant == 3)
					{
						drawx = drawx - icon.getWidth() / 2 + 30;
						drawy = drawy - icon.getHeight() - 5 - m_boyIcon.getHeight() / 2;
						messagey = drawy + icon.getHeight() / 2;
					}
					else if (quadrant == 4)
					{
						drawx = drawx - icon.getWidth() / 2 - 30;
						drawy = drawy - icon.getHeight() - 5 - m_boyIcon.getHeight() / 2;
						messagey = drawy + icon.getHeight() / 2;
					}
					// 得到文字位置
					int messagex = drawx + 25;
					// The name line starts 25 pixels in from the bubble's left and 20 above the
					// computed text position; each message line follows one font line height
					// lower.
					messagey = messagey - 20;
					canvas.drawBitmap(icon, drawx, drawy, null);
					// 画名字:
					String nameLabel = "";
					if (m_popLocation!=null)
					{
						// A non-empty nickname replaces the name in the label.
						nameLabel = m_popLocation.name + ":";
					}
					if (m_popLocation!=null&&m_popLocation.nickname != null && m_popLocation.nickname.length() > 0)
					{
						nameLabel = m_popLocation.nickname + ":";
					}
					canvas.drawText(nameLabel, messagex, messagey, touchPaint);
					// 按照气泡长度定义文字消息的长度
					int num = (int) (icon.getWidth() / touchPaint.measureText("我")) - 1;
					String temStr = "";
					if(m_popLocation!=null)
					{
						temStr = m_popLocation.message;
					}
					// Longer messages take two lines: the first num characters, then the rest cut
					// to num - 1 characters plus "..."; with num 9 a 25-character message shows 9,
					// then 8 and "...". When num is 1 or less the whole message goes on one line.
					if (temStr != null && temStr.length() > num && num > 1)
					{
						// Line height is the font's bottom minus its top, from the paint's
						// metrics.
						messagey = messagey + (int) touchPaint.getFontMetrics().bottom - (int) touchPaint.getFontMetrics().top;
						String firstLine = temStr.substring(0, num);
						canvas.drawText(firstLine, drawx + 8, messagey, touchPaint);
						messagey = messagey + (int) touchPaint.getFontMetrics().bottom - (int) touchPaint.getFontMetrics().top;
						String secondLine = temStr.substring(num);
						if (secondLine.length() > num - 1)
						{
							secondLine = secondLine.substring(0, num - 1) + "...";
						}
						canvas.drawText(secondLine, drawx + 18, messagey, touchPaint);
					}
					else if (temStr != null)
					{
						messagey = messagey + (int) touchPaint.getFontMetrics().bottom - (int) touchPaint.getFontMetrics().top;
						canvas.drawText(m_popLocation.message, drawx + 8, messagey, touchPaint);
					}
					if (m_popLocation!=null)
					{
						// Marking it painted lets the timer task choose the next bubble on its
						// following run.
						m_popLocation.isPainted = true;
					}
				}				
			}
		}		
	}
	/**
	 * Quadrants on screen are 1 upper right, 2 upper left, 3 lower left, 4 lower right against the
	 * map view's hit-rect centre; points on a centre line take the first matching branch, and the
	 * exact centre lands in 3.
	 */
	private int locQuadrant(Point p)
	{
		int quadrant = 0;
		m_mapView.getHitRect(m_drawRect);
		if (p.x >= m_drawRect.centerX() && p.y < m_drawRect.centerY())
		{
			quadrant = 1;
		}
		else if (p.x < m_drawRect.centerX() && p.y <= m_drawRect.centerY())
		{
			quadrant = 2;
		}
		else if (p.x <= m_drawRect.centerX() && p.y >= m_drawRect.centerY())
		{
			quadrant = 3;
		}
		else if (p.x > m_drawRect.centerX() && p.y >= m_drawRect.centerY())
		{
			quadrant = 4;
		}
		return quadrant;
	}

	/**
	 *@Description:     气泡图标改向并根据头像位置得到气泡位置
	 *@param  [quadrant     位置系数]
	 *@return Bitmap
	 */
	private Bitmap adjustPopIcon(int quadrant)
	{
		// Mirrors the bubble per quadrant: 1 rotated 180 degrees, 2 flipped top to bottom, 3
		// unchanged.
		Matrix matrix = new Matrix();
		if (quadrant == 1)
		{
			matrix.postRotate(180);
		}
		else if (quadrant == 2)
		{
			matrix.setScale(1, -1);
		}
		else if (quadrant == 3)
		{
			
		}
		else if (quadrant == 4)
		{		
			matrix.postRotate(180);
			// setScale replaces the matrix, so the rotation above is discarded and quadrant 4 ends
			// as a left-right mirror.
			matrix.setScale(-1, 1);
		}
		int width = m_popIcon.getWidth();
		int height = m_popIcon.getHeight();
		// A new bitmap is created on every call, so every bubble draw allocates one.
		return Bitmap.createBitmap(m_popIcon, 0, 0, width, height, matrix, true);
	}

	/**
	 * Returns the first entry in list order that is unpainted, has a non-empty message, projects
	 * inside the map's hit rectangle and is not a hidden offline user; null when none qualifies,
	 * for example once every such entry has been painted.
	 */
	public MapLocation getPopLocation(MapView mapView)
	{
		if(m_mapLocations!=null)
		{
			MapLocation retLoc = null;
			Point screenCoords = new Point();
			for (MapLocation location : m_mapLocations)
			{
				mapView.getProjection().toPixels(location.point, screenCoords);
				if(!location.isPainted&&location.message!=null&&location.message.length()>=1)
				{
					if (!this.isOutOfScreen(screenCoords, mapView))	
					{
						if(this.isHideOutLineUser)
						{
							if(location.online!=null&&location.online.equals("n"))
							{
								continue;
							}
							else
							{
								retLoc = location;
								break;
							}
						}
						else
						{
							retLoc = location;
							break;
						}						
					}
				}
			}
			return retLoc;
		}
		return null;		
	}
	
	/**
	 *@Description:     销毁定时器
	 *@return void
	 */
	public void stopTimer()
	{
		// Timer.cancel ends the timer thread, so no new bubble is picked afterwards and this timer
		// cannot be scheduled again.
		this.m_timer.cancel();
	}
}
