/*
 * Shows the hotel pages of the app's server in a WebView and drives them from a bottom button bar,
 * the back key and an options menu. Tapped links are caught and reloaded in the same view.
 * Own-host URLs get extra parameters from UiUtils.addHeadsToUrl and Taobao pages get a TTID first.
 * The search dialog returns a search URL, which is kept in m_searchUrl. The price and volume sort
 * items reuse that URL with an order_by parameter, and the menu offers them only while the current
 * page looks like a search result.
 */
package txke.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

public class HotelAct extends Activity
{
	private WebView m_wb;
	private MenueBar_extendView m_bar;
	/**
	 * Last URL returned by the search dialog, without the added parameters; null until a search is
	 * made, and set back to null by a search with an empty city.
	 */
	private String m_searchUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_main);
		m_wb = (WebView) findViewById(R.id.WebView);
		WebSettings settings = m_wb.getSettings();
		settings.setJavaScriptEnabled(true);
		
		m_wb.setWebViewClient(new WebViewClient()
		{
			// Every link goes through here, and returning true after loadUrl stops the WebView
			// from also loading the unmodified URL.
			public boolean shouldOverrideUrlLoading(WebView view ,String url) 
			{
				// The own-host test runs first, so a URL that matches both branches only gets the
				// added parameters.
				if(url.startsWith(SResources.isTxke))
				{
					url = UiUtils.addHeadsToUrl(url, HotelAct.this);
				}
				else if(UiUtils.isTaobaoHtml(url))
				{
					url = UiUtils.addTaobaoTTID(url, HotelAct.this);
				}
				m_wb.loadUrl(url);
				return true;
			}
		});
		m_wb.setWebChromeClient(new WebChromeClientView(HotelAct.this));
		
		//开始 加载酒店首页
		String syUrl = SResources.HOST_NAME+SResources.LINK_KEuHotelSyXhtmUrl;
		// The home page URL is built the same way in four places (here, the refresh item, the
		// bar's refresh button and the back key); a change to it has to be made in all of them.
		syUrl = UiUtils.addHeadsToUrl(syUrl, HotelAct.this);		
		m_wb.loadUrl(syUrl);
		
		//设置搜索按钮监听器		
		ImageButton bt_search = (ImageButton)(this.findViewById(R.id.bt_search));
		bt_search.setBackgroundColor(Color.TRANSPARENT);
		bt_search.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Swaps between pressed and normal icons; returning false leaves the touch
				// unconsumed, so the click listener set below still fires.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					((ImageButton)v).setImageResource(R.drawable.input_searchp);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					((ImageButton)v).setImageResource(R.drawable.input_search);
				}
				return false;
			}
			
		});
		//添加dialog的search搜索
		bt_search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// A fresh dialog is made on each tap, and the listener is attached only after
				// show(), because the dialog finds its search button in onCreate, which runs
				// during show().
				final HotelSearchDialog hsd = new HotelSearchDialog(HotelAct.this);
				// 显示搜索Dialog
				hsd.show();
				hsd.getSearchButton().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						// performSearch shows a toast and returns null when the city is empty; the
						// dialog is still dismissed.
						m_searchUrl = hsd.performSearch();
						String url = m_searchUrl;
						if(url != null && url.length()>0)
						{
							url = UiUtils.addHeadsToUrl(url, HotelAct.this);
							m_wb.loadUrl(url);
						}
						hsd.dismiss();
					}
					
				});
				
			}
			
		});
		
		// 添加菜单栏		
		m_bar = (MenueBar_extendView)findViewById(R.id.mb);
		//初始化bar
		int[] resids = new int[]
		{
			R.drawable.caidan,	
			R.drawable.back,	
			R.drawable.home,	
			R.drawable.forward,		
			R.drawable.f5,
		};
		// getButton indexes 0 to 4 follow this array's order: menu, back, home, forward, refresh.
		m_bar.init(resids);
		
		//为菜单设置按钮监听器
		m_bar.getButton(0).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//打开菜单
				HotelAct.this.openOptionsMenu();
			}
			
		});
		
		m_bar.getButton(1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//后退
				m_wb.goBack();
			}
			
		});
		
		
		m_bar.getButton(2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The home button does not load the home page; it clears the cache and opens a
				// ChoiceDialog.
				m_wb.clearCache(true);
				ChoiceDialog hdialog = new ChoiceDialog(HotelAct.this,ChoiceDialog.CD_HOTEL);
				hdialog.show();
			}
			
		});
		
		m_bar.getButton(3).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(m_wb.canGoForward())
				{
					m_wb.goForward();
				}				
			}
			
		});
		
		
		m_bar.getButton(4).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				m_wb.clearCache(true);
				String cururl = m_wb.getUrl();
				// With no current URL, for example when nothing has loaded yet, there is nothing
				// to reload, so the home page is loaded instead.
				if(cururl!=null && cururl.length()>=1)
				{
					m_wb.reload();
				}
				else
				{
					cururl = SResources.HOST_NAME+SResources.LINK_KEuHotelSyXhtmUrl;
					cururl = UiUtils.addHeadsToUrl(cururl, HotelAct.this);
					m_wb.loadUrl(cururl);
				}
			}
			
		});
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and rebuilt each time it opens, so its items follow the page now
		// shown.
		menu.clear();
		
		MenuInflater inflater = getMenuInflater();		
		String url = m_wb.getUrl();
		// The sort items stay only when the URL contains the search path and contains "keyword"
		// past index 0. For example, HOST + search path + "?keyword=x&city=y" keeps them, while
		// the home page removes both.
		if(url!=null 
		  &&url.indexOf("keyword")>0 
		  &&url.indexOf(SResources.LINK_KEuHotelSearchUrl)>=0 )
		{
			inflater.inflate(R.menu.menu_hotel,menu);
		}
		else
		{
			inflater.inflate(R.menu.menu_hotel,menu);	
			menu.removeItem(R.id.menu_order_by_price);
			menu.removeItem(R.id.menu_order_by_volume);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			// 刷新
			case R.id.menu_refresh:
				m_wb.clearCache(true);
				String syUrl = SResources.HOST_NAME+SResources.LINK_KEuHotelSyXhtmUrl;
				syUrl = UiUtils.addHeadsToUrl(syUrl, HotelAct.this);		
				m_wb.loadUrl(syUrl);
				handled=true;
			break;		
			// 推荐
			case R.id.menu_recommend:
				UiUtils.recommand(this,UiUtils.getCurUserName(this));
				handled=true;
			break;			
			// 帮助
			case R.id.menu_help:
				UiUtils.helpDialog(SResources.HELP_HOTEL,this);
				handled=true;
			break;
			
			case R.id.menu_order_by_price:
				// The stored URL already has a query from performSearch, so the result is, for
				// example, "...?keyword=a&city=b&order_by=price". m_searchUrl itself is left
				// unchanged, so choosing a sort again does not stack parameters.
				if(m_searchUrl != null && m_searchUrl.length()>0)
				{
					String url = UiUtils.addHeadsToUrl(m_searchUrl + "&order_by=price", HotelAct.this);
					m_wb.loadUrl(url);
				}
				
				handled=true;
				break;
				
			case R.id.menu_order_by_volume:
				if(m_searchUrl != null && m_searchUrl.length()>0)
				{
					String url = UiUtils.addHeadsToUrl(m_searchUrl + "&order_by=volume", HotelAct.this);
					m_wb.loadUrl(url);
				}
				handled=true;
				break;
		}
		
		return handled;
	}
	
	// 配置改变时的监听器
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The bar is looked up again and null-checked before it is laid out for the new screen.
		MenueBar_extendView mb = (MenueBar_extendView)findViewById(R.id.mb); 
		if(mb != null)
		{
			mb.adaptScreen();
		}
		super.onConfigurationChanged(newConfig);
	}
	
	//按键监听
	@Override
	public boolean onKeyDown(int keyCode,
							 KeyEvent event)
	{
		boolean handled = false; 
		if(keyCode == KeyEvent.KEYCODE_BACK && m_wb!=null)
		{		
			String url = m_wb.getUrl();
			// The prefix match still holds when parameters were appended to the home URL. On the
			// home page the default back handling runs; on any other page back jumps straight to
			// the home page rather than through the WebView history.
			if( url!=null 
				&& url.startsWith(SResources.HOST_NAME+SResources.LINK_KEuHotelSyXhtmUrl))
			{
				handled = super.onKeyDown(keyCode, event);
			}
			else
			{
				String syUrl = SResources.HOST_NAME+SResources.LINK_KEuHotelSyXhtmUrl;
				syUrl = UiUtils.addHeadsToUrl(syUrl, HotelAct.this);		
				m_wb.loadUrl(syUrl);
				handled = true;
			}
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
