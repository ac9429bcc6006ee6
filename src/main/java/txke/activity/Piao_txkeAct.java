/*
 * Shows the current user's fellow travellers either as markers on a Google map or as a
 * server-rendered web list, and lets the user switch between the two views. onCreate reads
 * per-user preferences, centres the map and requests the fellow list through HttpEngine. Every
 * server reply comes back to mHandler, which parses the XML into MapLocation entries. Those
 * entries go into the same list object that was handed to the map overlay. Tapping markers leads
 * through performMapLocSelected to dialogs that open other activities or send an add-friend
 * request. The web list is loaded only on first use, and its URL carries "online=2" whenever
 * isHide is set.
 */
package txke.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import txke.engine.FileEngine;
import txke.engine.HttpEngine;
import txke.engine.LocationEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MapLocation;
import txke.view.MapLocationOverLay;
import txke.view.MenueBar_extendView;
import txke.view.OnMapLocationClickListener;
import txke.view.WebChromeClientView;

/**
 * Map screen for fellow travellers; it extends MapActivity so that a MapView can be hosted in its
 * layout.
 */
public class Piao_txkeAct extends MapActivity {

	/**
	 * Latest location fix, taken either from the direct return of startLocationService or from
	 * m_locationListener.
	 */
	private Location m_location = null;
	private LocationEngine m_LocEngine;
	private WebView m_wb;
	private MapLocationOverLay m_mapOverlay;
	private MapView m_mapview;
	/**
	 * Same list object that setLocations passes to the overlay; parseLocationList clears and
	 * refills it, and the "my location" menu item restores it.
	 */
	private ArrayList<MapLocation> m_mapLocations;
	/**
	 * Snapshot cloned from m_mapLocations after each fellow-list reply, so that results of a city
	 * search can later be replaced by the local fellows again.
	 */
	private ArrayList<MapLocation> m_tlrMapLocs;
	/**
	 * The entry whose type is "2" and whose name equals m_username, meaning the user's own marker;
	 * it is used to centre the map and is moved when a location fix arrives.
	 */
	private MapLocation m_mapLoction;
	private TextView m_tv_tlrNum;
	/**
	 * Zoom level read from preferences with a default of 15; the zoom dialog only ever stores 9,
	 * 12 or 15.
	 */
	private int m_mapZoomLevel = 15;

	private String m_username;
	private SharedPreferences m_settings;
	private Editor m_editor;
	/**
	 * Index into R.array.position_privacy_level; it preselects the choice shown in the privacy
	 * dialog.
	 */
	private int m_privacyLevel = 0;

	MenueBar_extendView m_bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The user name must be read before getSharedPreferences(), because that method builds the
		// preferences file name from it.
		m_username = UiUtils.getCurUserName(this);
		getSharedPreferences();

		// Both settings are read from the per-user preferences file, so each account keeps its own
		// zoom and privacy level.
		m_mapZoomLevel = m_settings.getInt(getString(R.string.mapzoomlevel), 15);
		m_privacyLevel = m_settings.getInt(getString(R.string.privacylevel), 0);

		setContentView(R.layout.piao_txke);		
		m_LocEngine = new LocationEngine(this);
		m_wb = (WebView) findViewById(R.id.WebView_homepage);
		// Clearing the cache (true also removes files on disk) makes the list page come fresh from
		// the server.
		m_wb.clearCache(true);

		// Handles every link the page opens. http links are reloaded with the extra request data
		// from addHeadsToUrl. txke links are handled inside the app. Any other scheme is dropped,
		// because the method always returns true.
		m_wb.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("url-->", url);
				if (url.startsWith("http"))
					view.loadUrl(UiUtils.addHeadsToUrl(url,Piao_txkeAct.this));
				else if(url.startsWith("txke"))
				{
					// Element 0 names the product, element 1 the action and element 2 the payload.
					// The payload is "user#nick" with a URL-encoded nick: "amy#A%20B" gives user
					// "amy" and nick "A B". Because indexOf must be greater than 0, a payload that
					// starts with "#" is used whole as the user name and the nick stays empty.
					String[] txke = UiUtils.paserTxkeHref(url);
					if(txke[0].equals(SResources.PRODUCT_personalhomepage)&&txke[1].equals(SResources.Action_view))
					{
						Intent intent=new Intent();
						Bundle bundle=new Bundle();
						String user="",nike="";
						if(txke[2].indexOf("#")>0)
						{
							user=txke[2].substring(0, txke[2].indexOf("#"));
							nike=txke[2].substring(txke[2].indexOf("#")+1, txke[2].length());
							try {
								nike=URLDecoder.decode(nike,"UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						else
						{
							user=txke[2];
						}
						bundle.putString("username",user);
						bundle.putString("nikename", nike);
						intent.setClass(Piao_txkeAct.this,OtherHomePageAct.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
				// return true;代表WebView已经处理Url请求，WebView将不会处理;
				return true;
			}

		});
		// Browser-chrome events such as dialogs or progress are passed to WebChromeClientView.
		m_wb.setWebChromeClient(new WebChromeClientView(this));
		
		String xhtmUrl=SResources.HOST_NAME+SResources.LINK_KEuPiaoTxkeXhtmlUrl;
		xhtmUrl = xhtmUrl + "?username="+m_username;
		xhtmUrl = UiUtils.addHeadsToUrl(xhtmUrl,this);


		// The activity opens in map mode. The web list stays hidden and is not loaded until the
		// user first switches to it, which isFirstListMode tracks.
		m_wb.setVisibility(View.GONE);
		// 地图genepoint
		m_mapLocations = new ArrayList<MapLocation>();
		m_tlrMapLocs = new ArrayList<MapLocation>();

		m_mapview = (MapView) findViewById(R.id.city_map_view);
		
		// The overlay draws m_mapLocations and sends taps on markers to performMapLocSelected.
		m_mapOverlay = new MapLocationOverLay(m_mapview);
		m_mapOverlay.setLocations(m_mapLocations);
		m_mapOverlay
				.setOnMapLocationClickListenner(new OnMapLocationClickListener() {
					public boolean onClick(ArrayList<MapLocation> list) {
						return performMapLocSelected(list);
					}
				});
		m_mapview.getOverlays().add(m_mapOverlay);

		// On a new instance no server reply has been parsed yet, so this branch falls back to the
		// coordinates saved in preferences.
		if (m_mapLoction != null)
			m_mapview.getController().setCenter(m_mapLoction.point);
		else {
			String latStr = m_settings.getString(
					getString(R.string.latitude), "39.7998");
			String lngStr = m_settings.getString(
					getString(R.string.longtitude), "116.406997");
			// GeoPoint takes microdegrees, so degrees are multiplied by 1E6: "39.7998" becomes
			// 39799800. If either parse fails, both values end on their defaults. lng is never
			// reassigned when lat fails, and lat is reset in the catch block when lng fails.
			float lat = 39799800;
			float lng = 116406997;
			try {
				lat = Float.parseFloat(latStr) * 1E6f;
				lng = Float.parseFloat(lngStr) * 1E6f;
			} catch (NumberFormatException e) {
				lat = 39799800;
			}
			m_mapview.getController().setCenter(
					new GeoPoint((int) lat, (int) lng));
		}
		// Focus and clickable flags are needed for the map to receive touch gestures; the mode
		// toggle clears them while the list is shown.
		m_mapview.getController().setZoom(m_mapZoomLevel);
		m_mapview.setFocusable(true);
		m_mapview.setClickable(true);
		m_mapview.setFocusableInTouchMode(true);

		// This label shows the number of fellow travellers on the map, set by the CMDGetFellows
		// reply.
		m_tv_tlrNum = (TextView) findViewById(R.id.tv_tlrnum);
		ImageButton maphelpbutton = (ImageButton) findViewById(R.id.ImageButton_maphelp);
		maphelpbutton.setBackgroundColor(Color.TRANSPARENT);
		// The help button only explains the two meanings of fellow traveller: nearby users on the
		// map, and the list, which also includes users with the same start and destination.
		maphelpbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Dialog dialog = new AlertDialog.Builder(Piao_txkeAct.this)
						.setTitle("帮助")
						.setMessage(
								"同路人定义：同路人指的是在您周围的同行客用户和与您出发地、目的地都相同的同行客用户。地图可见同路人：您周围的同行客用户。列表同路人：您周围的同行客用户和与您出发地、目的地都相同的同行客用户的和。")
						.create();
				dialog.show();
			}
		});
		// Bar buttons by index: 0 opens the options menu, 1 the home choice dialog, 2 refreshes,
		// and 3 toggles between map and list.
		m_bar = (MenueBar_extendView) findViewById(R.id.mb);
		m_bar.init(new int[] { R.drawable.caidan, R.drawable.home,
				R.drawable.f5, R.drawable.menubar_switch });
		m_bar.getButton(0).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 打开选项菜单
				openOptionsMenu();
			}
		});
		m_bar.getButton(1).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				ChoiceDialog jd = new ChoiceDialog(Piao_txkeAct.this,ChoiceDialog.CD_PIAO);
				
				jd.show();
			}
		});
		// Refresh depends on the visible view. In list mode the first press loads the filtered
		// list URL and later presses reload the page. In map mode the fellow list is fetched
		// again, and mHandler handles the reply as CMDGetFellows.
		m_bar.getButton(2).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_wb.getVisibility() == View.VISIBLE) {
					if(isFirstListMode){
						String xhtmUrl=SResources.HOST_NAME+SResources.LINK_KEuPiaoTxkeXhtmlUrl;
						xhtmUrl = xhtmUrl + "?username="+m_username;
						if(isHide)
							xhtmUrl = xhtmUrl+"&online=2";
						xhtmUrl = UiUtils.addHeadsToUrl(xhtmUrl,Piao_txkeAct.this);
						isFirstListMode = false;
						m_wb.loadUrl(xhtmUrl);
					}
					else{
						m_wb.reload();
					}
				} else if (m_mapview.getVisibility() == View.VISIBLE) {
					String url = SResources.HOST_NAME
							+ SResources.LINK_KEuPiaoGetFellowsUrl
							+ "?username=" + m_username; 
					HttpEngine.getHttpEngine().begineGet(url, MResources.CMDGetFellows, mHandler,
							Piao_txkeAct.this, true);// 本地找同路人
				}

			}
		});
		final TextView mapmode = (TextView) findViewById(R.id.TextView_mapmode);
		// Toggles the view. The label names the mode the next tap will switch to, not the current
		// one.
		m_bar.getButton(3).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_wb.getVisibility() == View.VISIBLE) {
					m_wb.setVisibility(View.GONE);
					m_mapview.setFocusable(true);
					m_mapview.setClickable(true);
					m_mapview.setFocusableInTouchMode(true);
					mapmode.setText(" [列表模式]");
				} else {
					m_wb.setVisibility(View.VISIBLE);
					m_wb.setFocusable(true);
					m_mapview.setFocusable(false);
					m_mapview.setClickable(false);
					m_mapview.setFocusableInTouchMode(false);
					mapmode.setText(" [地图模式]");
					m_wb.setFocusable(true);
					
					// After the first load, the list is fetched again only when the filter in the
					// shown URL disagrees with isHide. For example, if isHide is true and the URL
					// has no "online=2", the URL is rebuilt with the filter. If the two agree, the
					// current page is kept.
					if(isFirstListMode){
						String xhtmUrl=SResources.HOST_NAME+SResources.LINK_KEuPiaoTxkeXhtmlUrl;
						xhtmUrl = xhtmUrl + "?username="+m_username;
						if(isHide)
							xhtmUrl = xhtmUrl+"&online=2";
						xhtmUrl = UiUtils.addHeadsToUrl(xhtmUrl,Piao_txkeAct.this);
						isFirstListMode = false;
						m_wb.loadUrl(xhtmUrl);
					}
					else{
						String url =m_wb.getUrl();
						if(url!=null&&((url.indexOf("online=2")>0&&!isHide)||(url.indexOf("online=2")<0&&isHide)))
						{
							String xhtmUrl=SResources.HOST_NAME+SResources.LINK_KEuPiaoTxkeXhtmlUrl;
							xhtmUrl = xhtmUrl + "?username="+m_username;
							if(isHide)
								xhtmUrl = xhtmUrl+"&online=2";
							xhtmUrl = UiUtils.addHeadsToUrl(xhtmUrl,Piao_txkeAct.this);
							m_wb.loadUrl(xhtmUrl);
						}
					}

				}
			}
		});
		// Idle text colour; the touch listener below turns it orange while pressed.
		mapmode.setTextColor(0xffdadada);
		mapmode.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasfocus) {

			}
		});
		// Tapping the mode label has the same effect as bar button 3, so the two handlers must be
		// kept in step.
		mapmode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_wb.getVisibility() == View.VISIBLE) {
					m_wb.setVisibility(View.GONE);
					m_mapview.setFocusable(true);
					m_mapview.setClickable(true);
					m_mapview.setFocusableInTouchMode(true);
					mapmode.setText(" [列表模式]");
				} else {
					m_wb.setVisibility(View.VISIBLE);
					m_mapview.setFocusable(false);
					m_mapview.setClickable(false);
					m_mapview.setFocusableInTouchMode(false);
					mapmode.setText(" [地图模式]");
					m_wb.setFocusable(true);
					
					if(isFirstListMode){
						String xhtmUrl=SResources.HOST_NAME+SResources.LINK_KEuPiaoTxkeXhtmlUrl;
						xhtmUrl = xhtmUrl + "?username="+m_username;
						if(isHide)
							xhtmUrl = xhtmUrl+"&online=2";
						xhtmUrl = UiUtils.addHeadsToUrl(xhtmUrl,Piao_txkeAct.this);
						isFirstListMode = false;
						m_wb.loadUrl(xhtmUrl);
					}
					else{
						String url =m_wb.getUrl();
						if(url!=null&&((url.indexOf("online=2")>0&&!isHide)||(url.indexOf("online=2")<0&&isHide)))
						{
							String xhtmUrl=SResources.HOST_NAME+SResources.LINK_KEuPiaoTxkeXhtmlUrl;
							xhtmUrl = xhtmUrl + "?username="+m_username;
							if(isHide)
								xhtmUrl = xhtmUrl+"&online=2";
							xhtmUrl = UiUtils.addHeadsToUrl(xhtmUrl,Piao_txkeAct.this);
							m_wb.loadUrl(xhtmUrl);
						}
					}
					
					
				}
			}
		});
		// Returns false so the touch event is not consumed and the click listener above still
		// fires after the colour change.
		mapmode.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mapmode.setTextColor(0xffff9600);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mapmode.setTextColor(0xffdadada);
				}
				return false;
			}

		});

		// First fetch of nearby fellows; mHandler receives the reply as CMDGetFellows.
		String url = SResources.HOST_NAME
				+ SResources.LINK_KEuPiaoGetFellowsUrl
				+ "?username=" + m_username;

		HttpEngine.getHttpEngine().begineGet(url, MResources.CMDGetFellows, mHandler,
				this, true);

	}

	/**
	 * The file name is LOGIN_SETTING plus "_" plus the user name, so a null m_username would give
	 * a shared "..._null" file. The editor is kept for the zoom and privacy handlers.
	 */
	private void getSharedPreferences() {
		String str = getString(R.string.LOGIN_SETTING);
		String prefsName = str + "_" + m_username;

		m_settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		m_editor = m_settings.edit();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_piao_txke, menu);

		return true;
	}

	/**
	 * Returns true for each handled item and false for unknown ids so that the framework handles
	 * those.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		String url;

		switch (item.getItemId()) {

		case R.id.menu_rescan:
			url = SResources.HOST_NAME
					+ SResources.LINK_KEuPiaoGetFellowsUrl
					+ "?username=" + m_username;
			HttpEngine.getHttpEngine().begineGet(url, MResources.CMDGetFellows, mHandler,
					this, true);// 本地找同路人
			return true;
		// Any earlier request is stopped before a new one starts. startLocationService may return
		// a fix at once, and m_locationListener may deliver one later. The markers are then reset
		// to the last fellow snapshot, which discards any city-search results.
		case R.id.menu_mylocation:

			m_LocEngine.stopLocationService();
			m_location = m_LocEngine.startLocationService(m_locationListener);

			if (m_location != null) {
				double lat = m_location.getLatitude();
				double lng = m_location.getLongitude();
				lat *= 1E6;
				lng *= 1E6;

				GeoPoint gp = new GeoPoint((int) lat, (int) lng);

				if (m_mapLoction != null)
					m_mapLoction.point = gp;
				m_mapview.getController().animateTo(gp);
			}
			m_mapLocations.clear();
			if (m_tlrMapLocs != null) {
				for (int i = 0; i < m_tlrMapLocs.size(); i++)
					m_mapLocations.add(m_tlrMapLocs.get(i));
			}
			return true;
		// The title names the filter the next tap will choose. The list is reloaded only when its
		// URL filter no longer matches isHide, and the overlay receives the new flag in both
		// modes.
		case R.id.menu_hideoutline:
			isHide = !isHide;
			if (isHide) {
				item.setTitle("所有同路人");
			} else
				item.setTitle("在线同路人");
			if (m_wb.getVisibility() == View.VISIBLE) {
				String shownUrl = m_wb.getUrl();
				if(shownUrl!=null&&((shownUrl.indexOf("online=2")>0&&!isHide)||(shownUrl.indexOf("online=2")<0&&isHide)))
				{
					String xhtmUrl=SResources.HOST_NAME+SResources.LINK_KEuPiaoTxkeXhtmlUrl;
					xhtmUrl = xhtmUrl + "?username="+m_username;
					if(isHide)
						xhtmUrl = xhtmUrl+"&online=2";
				
					xhtmUrl = UiUtils.addHeadsToUrl(xhtmUrl,this);
					m_wb.loadUrl(xhtmUrl);
				}
			}
			m_mapOverlay.setIsHideOutLineUser(isHide);
			return true;
		// The city typed by the user is geocoded (at most 3 matches are asked for, and the first
		// is used). The map moves there, and the city's users are requested as CMDGetCityUsers.
		// Empty input shows a toast, an empty match list returns silently, and an IOException
		// shows a toast before returning.
		case R.id.menu_select_city:
			LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			final EditText et = new EditText(this);
			et.setSingleLine(true);
			et.setLayoutParams(LP_FW);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("选择城市").setView(et);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String city = String.valueOf(et.getText());
							if (city == null || city.length() < 1) {
								Toast.makeText(Piao_txkeAct.this, "输入不能为空！！！",
										Toast.LENGTH_SHORT).show();
								return;
							}
							Geocoder geocoder = new Geocoder(Piao_txkeAct.this,
									Locale.getDefault());
							List<Address> list;
							try {
								list = geocoder.getFromLocationName(city, 3);
								if (list == null || list.isEmpty())
									return;
							} catch (IOException e) {
								e.printStackTrace();
								Toast.makeText(Piao_txkeAct.this,
										"暂时无法获取该城市信息！！！",
										Toast.LENGTH_SHORT).show();
								return;
							}
							Address add = list.get(0);
							int latidue = (int) (add.getLatitude() * 1E6);
							int longitude = (int) (add.getLongitude() * 1E6);
							GeoPoint point = new GeoPoint(latidue, longitude);
							m_mapview.getController().animateTo(point);

							String url = SResources.HOST_NAME
									+ SResources.LINK_KEuPiaoGetCityUsers + "?username="
									+ m_username;
							// The city name is URI-encoded because it is placed in the query
							// string. The coordinates are sent in plain degrees, not microdegrees.
							url += "&city=" + Uri.encode(city) + "&lat=" + add.getLatitude()
									+ "&lon=" + add.getLongitude();
							HttpEngine.getHttpEngine().begineGet(url, MResources.CMDGetCityUsers,
									mHandler, Piao_txkeAct.this, true);// 异地找同路人
						}
					});
			builder.setNegativeButton("返回",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							/* User clicked Cancel */
						}
					});
			builder.create().show();
			return true;
		// Maps the saved zoom to the preselected row: 12 to 1, 15 to 2, and 9 or any other value
		// to 0. The chosen level takes effect at once and is saved in preferences.
		case R.id.menu_zoom:
			int morenWhich = 0;
			if (m_mapZoomLevel == 12)
				morenWhich = 1;
			else if (m_mapZoomLevel == 15)
				morenWhich = 2;
			new AlertDialog.Builder(this).setTitle("缩放级别").setSingleChoiceItems(
					R.array.array_map_zoom_level, morenWhich,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// 保存当前缩放等级
							if (whichButton == 0)
								m_mapZoomLevel = 9;
							else if (whichButton == 1)
								m_mapZoomLevel = 12;
							else if (whichButton == 2)
								m_mapZoomLevel = 15;

							m_mapview.getController().setZoom(m_mapZoomLevel);
							m_editor.putInt(
									getString(R.string.mapzoomlevel),
									m_mapZoomLevel);
							m_editor.commit();
							dialog.dismiss();
						}
					}).setNegativeButton("返回",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							/* User clicked Cancel */
							dialog.dismiss();
						}
					}).create().show();
			return true;
		// The new level is stored in memory and sent to the server right away, but it is written
		// to preferences only when the CMDLocationPrivacySet reply contains a msg element.
		case R.id.menu_location_set:
			new AlertDialog.Builder(this).setTitle("隐私设置").setSingleChoiceItems(
					R.array.position_privacy_level, m_privacyLevel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							m_privacyLevel = whichButton;
							String url = SResources.HOST_NAME
									+ SResources.LINK_KEuPiaoSetLocationPrivacy;
							url += "?username=" + m_username + "&status="
									+ whichButton;
							HttpEngine.getHttpEngine().begineGet(url, MResources.CMDLocationPrivacySet,
									mHandler, Piao_txkeAct.this, true);
							dialog.dismiss();
						}
					}).setNegativeButton("返回",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							/* User clicked Cancel */
							dialog.dismiss();
						}
					}).create().show();
			return true;
		case R.id.menu_help:
			UiUtils.helpDialog(SResources.HELP_TLR, this);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns null for an empty response or one that contains an error element, showing that
	 * element's text as a toast; in that case m_mapLocations is left as it was. Otherwise the list
	 * is cleared and refilled from each item element, and the same list object is returned.
	 */
	private ArrayList<MapLocation> parseLocationList(String resources) {

		if (resources == null || resources.length() < 1)// 数据错误
			return null;

		Document doc = UiUtils.getDoc(resources, this);
		NodeList nodlist = doc.getElementsByTagName("error");
		if (nodlist != null && nodlist.getLength() > 0) {
			String str = nodlist.item(0).getFirstChild().getNodeValue();
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
			return null;
		}
		nodlist = doc.getElementsByTagName("item");
		if (nodlist != null) {
			m_mapLocations.clear();
			for (int i = 0; i < nodlist.getLength(); i++) {
				Element item = (Element) nodlist.item(i);
				Element name = (Element) item.getElementsByTagName("name")
						.item(0);
				Element latitude = (Element) item.getElementsByTagName(
						"latitude").item(0);
				Element longitude = (Element) item.getElementsByTagName(
						"longitude").item(0);
				Element type = (Element) item.getElementsByTagName("type")
						.item(0);
				Element online = null;
				if (item.getElementsByTagName("online") != null)
					online = (Element) item.getElementsByTagName("online")
							.item(0);

				Element gender = null;
				if (item.getElementsByTagName("gender") != null)
					gender = (Element) item.getElementsByTagName("gender")
							.item(0);

				Element message = null;
				if (item.getElementsByTagName("message") != null)
					message = (Element) item.getElementsByTagName("message")
							.item(0);

				MapLocation maploc = new MapLocation();
				if (name.getFirstChild() != null) {
					String temStr = name.getFirstChild().getNodeValue();
					// A name such as "bob#Bobby" splits into name "bob" and nickname "Bobby". A
					// name without "#", or one that starts with it, is used whole as the name.
					if(temStr.indexOf("#")>0)
					{   
						maploc.name = temStr.substring(0, temStr.indexOf("#"));
						maploc.nickname = temStr.substring(temStr.indexOf("#")+1, temStr.length());
					}
					else
						maploc.name = temStr;
				}
				
				// A missing coordinate becomes "", and Float.parseFloat then throws. The continue
				// below skips that item, so entries without usable coordinates never reach the
				// map.
				String latstr = latitude == null || latitude.getFirstChild() == null ? "" : latitude.getFirstChild().getNodeValue();
				String longitudestr = longitude == null || longitude.getFirstChild() == null ? "" : longitude.getFirstChild().getNodeValue();
				float flat = 0, flongit = 0;

				try {
					flat = Float.parseFloat(latstr);
					flongit = Float.parseFloat(longitudestr);
				} catch (NumberFormatException e) {
					continue;
				}
				maploc.point = new GeoPoint((int) (flat * 1E6),
						(int) (flongit * 1E6));
				if (type != null && type.getFirstChild() != null)
					maploc.type = type.getFirstChild().getNodeValue();

				if (gender != null && gender.getFirstChild() != null)
					maploc.gender = gender.getFirstChild().getNodeValue();

				if (message != null && message.getFirstChild() != null)
					maploc.message = message.getFirstChild().getNodeValue();

				if (online != null && online.getFirstChild() != null)
					maploc.online = online.getFirstChild().getNodeValue();

				// The user's own entry is remembered here. If a later reply lacks it, the earlier
				// entry stays in m_mapLoction.
				if (maploc.type != null
						&& maploc.type.equals("2") && maploc.name != null
						&& maploc.name.equals(m_username))
					m_mapLoction = maploc;

				// Entries with no name are dropped even when their coordinates are valid.
				if (maploc.name != null && maploc.name.length() > 0)
					m_mapLocations.add(maploc);
			}
		}
		return m_mapLocations;
	}

	/**
	 * Returns false for a null or empty tap list. Several overlapping markers produce a picker
	 * that prefers nicknames over names. A single marker goes straight to its action dialog.
	 */
	private boolean performMapLocSelected(final ArrayList<MapLocation> list) {
		if (list == null || list.size() < 1)
			return false;
		if (list.size() != 1) {
			String[] namelist = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				MapLocation maploc = list.get(i);
				namelist[i] = maploc.name;
				if(maploc.nickname!=null&&maploc.nickname.length()>0)
					namelist[i] = maploc.nickname;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("选择用户")
					.setItems(namelist, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							performMapLocSelected(list.get(which));

						}
					});
			Dialog dialog = builder.create();
			dialog.show();
			return true;
		} else
			return performMapLocSelected(list.get(0));
	}

	/**
	 * Fills the shared popup arrays in place before choosing one. Item 0 reads "enter X's
	 * homepage", with the nickname preferred over the name. Item 1 uses the male pronoun only when
	 * gender is "m". Type "0" uses four actions, "1" three, and "2" the fixed own-entry list.
	 */
	private boolean performMapLocSelected(final MapLocation maplocation) {

		if (maplocation == null)
			return false;

		String homeItem = "进入" + maplocation.name + "的主页";
		m_popList1[0] = homeItem;
		if(maplocation.nickname!=null&&maplocation.nickname.length()>0){
			homeItem="进入" + maplocation.nickname + "的主页";
			m_popList1[0] = homeItem;
			}
		m_popList2[0] = homeItem;
		if(maplocation.nickname!=null&&maplocation.nickname.length()>0){
			homeItem="进入" + maplocation.nickname + "的主页";
			m_popList2[0] = homeItem;
			}

		if (maplocation.gender != null && maplocation.gender.equals("m")) {
			m_popList1[1] = "给他发私信";
			m_popList2[1] = "给他发私信";
		} else {
			m_popList1[1] = "给她发私信";
			m_popList2[1] = "给她发私信";
		}

		AlertDialog.Builder builder = null;
		String[] list = null;

		if ("0".equals(maplocation.type))
			list = m_popList1;
		else if ("1".equals(maplocation.type))
			list = m_popList2;
		else if ("2".equals(maplocation.type))
			list = m_popList3;

		builder = new AlertDialog.Builder(this);
		builder.setItems(list,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The index which follows the order of the chosen array. Only type "0" has
						// item 3, the add-friend request.
						if (maplocation.type.equals("2")) {
							if (which == 0) {
								Intent intent = new Intent();
								intent.setClass(
										Piao_txkeAct.this,
										MyCenterAct.class);
								startActivity(intent);
								dialog.dismiss();
							} else if (which == 1) {
								PublicPiaoDialog ppd = new PublicPiaoDialog(
										Piao_txkeAct.this, mHandler);
								ppd.show();
							}
						} else {
							if (which == 0) {
								Intent intent = new Intent();
								intent.setClass(
										Piao_txkeAct.this,
										OtherHomePageAct.class);
								Bundle extras = new Bundle();
								extras.putString("username",
										maplocation.name);
								extras.putString("nikename",
										maplocation.nickname);
								intent.putExtras(extras);
								startActivity(intent);
								dialog.dismiss();
							} else if (which == 1) {
								Intent intent = new Intent();
								intent.setClass(
										Piao_txkeAct.this,
										MessageContentAct.class);
								Bundle extras = new Bundle();
								extras.putString("user", maplocation.name);
								extras.putString("nikname", maplocation.nickname);
								// isfriend is false for type "0" and true for type "1"; other
								// types leave the extra unset.
								if (maplocation.type != null
										&& maplocation.type
												.equals("0"))
									extras.putBoolean("isfriend",
											false);
								else if (maplocation.type != null
										&& maplocation.type
												.equals("1"))
									extras.putBoolean("isfriend",
											true);
								intent.putExtras(extras);
								startActivity(intent);
								dialog.dismiss();
							} else if (which == 2) {
								PublicPiaoDialog ppd = new PublicPiaoDialog(
										Piao_txkeAct.this, mHandler);
								ppd.show();
							} else if (which == 3) {
								String url = SResources.HOST_NAME
										+ SResources.LINK_KEuPiaoFriendUrl;
								url += "?id=" + maplocation.name
										+ "&mode=0";
								// The name is kept so that the CMDAddFriend reply can refresh the
								// stranger list for this user, since the reply does not carry the
								// name back.
								m_friendName=maplocation.name;
								HttpEngine
										.getHttpEngine()
										.begineGet(
												url,
												MResources.CMDAddFriend,
												mHandler,
												Piao_txkeAct.this, true);
							}
						}
					}
					});
				Dialog dialog = builder.create();
		dialog.show();
		return true;
	}

	/**
	 * When true, list URLs carry "online=2" and the overlay is told to hide users who are offline.
	 */
	private boolean isHide = false;
	/**
	 * Each new fix moves the user's own marker and the map there, then stops the location service,
	 * so each "my location" request ends after one fix. A null fix with no earlier one shows a
	 * toast instead.
	 */
	private LocationListener m_locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (location != null)
				m_location = location;

			if (m_location != null) {
				double lat = m_location.getLatitude();
				double lng = m_location.getLongitude();
				lat *= 1E6;
				lng *= 1E6;

				GeoPoint gp = new GeoPoint((int) lat, (int) lng);

				if (m_mapLoction != null)
					m_mapLoction.point = gp;
				m_mapview.getController().animateTo(gp);
				m_LocEngine.stopLocationService();
			} else {
				Toast.makeText(Piao_txkeAct.this, "暂时无法获取您的位置！！！",
						Toast.LENGTH_SHORT).show();
			}
			// postInvalidate forces a redraw of the map so that the moved marker appears.
			m_mapview.postInvalidate();
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Action labels per marker type. Entries 0 and 1 of the first two arrays are rewritten for
	 * each tapped user, and m_popList3 is never changed.
	 */
	private String[] m_popList3 = { "进入我的主页", "发表漂博" };
	private String[] m_popList1 = { "进入她的主页", "给她发私信", "发表漂博", "加为好友" };
	private String[] m_popList2 = { "进入她的主页", "给她发私信", "发表漂博" };
	private String m_friendName=null;
	
	private Boolean isFirstListMode = true;
	/**
	 * Dispatches on msg.what, where msg.obj holds the response text or a notice. Each case that is
	 * handled returns, apart from -20.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String resource;
			Document doc;
			String result = "";
			switch (msg.what) {
			// A what of -20 carries a notice string that is shown as it stands.
			case -20:// 错误提示
			{
				resource = (String) msg.obj;
				Toast.makeText(getBaseContext(), resource, Toast.LENGTH_SHORT)
						.show();
			}
				break;

			// An empty reply counts as failure. Otherwise the error attribute of the first result
			// element decides: "0" means success, and any other value shows the text of the msg
			// element. On success the raw reply is saved to the friend-list file in a folder named
			// after the current user.
			case MResources.CMDAddFriend: {
				result = "";
				if (msg.obj != null)
					result = String.valueOf(msg.obj);

				if (result == null || result.length() < 1)// 数据错误
				{
					Toast.makeText(Piao_txkeAct.this, "添加好友失败！！！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				doc = UiUtils.getDoc(result, Piao_txkeAct.this);
				if (!doc.getElementsByTagName("result").item(0)
						.getAttributes().getNamedItem("error").getNodeValue()
						.equals("0")) {
					String noticeStr = doc
							.getElementsByTagName("msg").item(0)
							.getFirstChild().getNodeValue();
					Toast.makeText(Piao_txkeAct.this, noticeStr,
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					Toast.makeText(Piao_txkeAct.this, "恭喜您，添加好友成功！！！",
							Toast.LENGTH_SHORT).show();
					
					String strpath = String.valueOf(Piao_txkeAct.this.getFilesDir())
							+ File.separator
							+ UiUtils.getCurUserName(Piao_txkeAct.this);
					FileEngine.write(strpath
							+ File.separator
							+ SResources.REC_Messagefirendlist, result, false);
					UiUtils.refreshStrangers(m_friendName,Piao_txkeAct.this);
				}
				return;
			}

			// Saving the privacy level depends only on a msg element being present. "设置成功" is
			// shown when that element is empty.
			case MResources.CMDLocationPrivacySet:
				result = String.valueOf(msg.obj);
				NodeList resultnode = UiUtils.getDoc(result, Piao_txkeAct.this)
						.getElementsByTagName("msg");
				if (resultnode != null && resultnode.getLength() > 0) {
					m_editor.putInt(
							getString(R.string.privacylevel),
							m_privacyLevel);
					m_editor.commit();
					String note = "设置成功";
					if (resultnode.item(0).getFirstChild() != null)
						note = resultnode.item(0).getFirstChild()
								.getNodeValue();
					Toast.makeText(Piao_txkeAct.this, note,
							Toast.LENGTH_SHORT).show();
				}
				return;
			// The snapshot is cloned even when parsing returned null, in which case it simply
			// copies the previous list again. The map is centred on the user's own entry when one
			// is known.
			case MResources.CMDGetFellows:
				result = "";
				if (msg.obj != null)
					result = String.valueOf(msg.obj);

				parseLocationList(String.valueOf(result));
				m_tlrMapLocs = (ArrayList<MapLocation>) m_mapLocations.clone();
				int num = 0;
				if (m_tlrMapLocs != null)
					num = m_tlrMapLocs.size();

				String text = "地图可见同路人：" + num + "人";
				m_tv_tlrNum.setText(text);

				if (m_mapLoction != null) {
					m_mapview.getController().setCenter(m_mapLoction.point);
				}

				return;
			// City results replace the markers but not m_tlrMapLocs, so "my location" can bring
			// back the local fellows.
			case MResources.CMDGetCityUsers:
				result = "";
				if (msg.obj != null)
					result = String.valueOf(msg.obj);

				parseLocationList(String.valueOf(result));
				m_mapview.postInvalidate();
				return;
			// A publish reply is checked the same way as an add-friend reply, by the error
			// attribute of its result element.
			case MResources.CMDPublicBlog: {
				resource = (String) msg.obj;
				doc = UiUtils.getDoc(resource,
						Piao_txkeAct.this);
				if (!doc.getElementsByTagName("result").item(0)
						.getAttributes().getNamedItem("error").getNodeValue()
						.equals("0")) {
					String noticeStr = doc
							.getElementsByTagName("msg").item(0)
							.getFirstChild().getNodeValue();
					Toast.makeText(Piao_txkeAct.this, noticeStr, Toast.LENGTH_SHORT)
							.show();
					return;
				} else
					Toast.makeText(Piao_txkeAct.this, "发布成功！！！",
							Toast.LENGTH_SHORT).show();
			}
				return;
			default:
				break;
			}
		}
	};

	/**
	 * MapActivity requires this; no route is ever drawn on this map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * The menu bar resizes itself for the new configuration before the default handling runs.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		MenueBar_extendView mb=(MenueBar_extendView) findViewById(R.id.mb);
		if(mb!=null)
			mb.adaptScreen();
		super.onConfigurationChanged(newConfig);
		
	}
	
	/**
	 * The bar is adapted again on each return to the screen, because the size may have changed
	 * while the activity was in the background.
	 */
	@Override
	protected void onResume() {
		
		MenueBar_extendView mb=(MenueBar_extendView) findViewById(R.id.mb);
		if(mb!=null)
			mb.adaptScreen();
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A "my location" request still waiting for a usable fix ends with the screen.
		m_LocEngine.stopLocationService();
		super.onDestroy();
	}

}
