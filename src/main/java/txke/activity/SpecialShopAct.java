/*
 * Hosts a shop web page in a WebView, with a keyword search box, a bottom bar of navigation
 * buttons and an options menu whose sort entries appear only on search results. Every page the
 * activity builds itself is the home or search address from SResources, passed through
 * UiUtils.addHeadsToUrl before loading. Links clicked inside the page go through the
 * WebViewClient, which may rewrite them before loading them in the same view. The last submitted
 * search term is kept in m_keyword so the price and volume sort entries can rebuild the search
 * with an order_by parameter. The Back key returns to the home page and only leaves the activity
 * from there.
 */
package txke.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

public class SpecialShopAct extends Activity
{
	private WebView m_wb;
	private EditText m_et_search;
	/**
	 * Last term submitted from the search box, null until the first search; the sort menu entries
	 * reuse it, so sorting always applies to the most recent search, not to whatever page is
	 * showing.
	 */
	private String m_keyword;
	
	private MenueBar_extendView m_bar;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.specialshop);
        
        // 优库设置webview
        m_wb = (WebView) findViewById(R.id.WebView);
        m_wb.getSettings().setJavaScriptEnabled(true);
        m_wb.setFocusable(true);
        m_wb.setClickable(true);
        m_wb.setFocusableInTouchMode(true);
        m_wb.setWebViewClient(new WebViewClient()
        {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		// Stays false unless the (possibly rewritten) URL is loaded here; returning false
        		// lets the WebView continue with the address it was given.
        		boolean view_it = false;
        		
        		// 对于优库的URL给其添加HEADER信息
        		if (url.startsWith(SResources.isTxke))
        		{
        			url = UiUtils.addHeadsToUrl(url, SpecialShopAct.this);
        		}
        		// 对于淘宝的HTML添加TTID信息
        		else if (UiUtils.isTaobaoHtml(url))
        		{
        			url = UiUtils.addTaobaoTTID(url, SpecialShopAct.this);
        		}
        		
        		if (url.startsWith("http://"))
        		{
        			m_wb.loadUrl(url);
        			view_it = true;
        		}
        			
        		return view_it;
        	}
        });
        m_wb.setWebChromeClient(new WebChromeClientView(this));
        
        // 加载优库主菜单
        String url = SResources.HOST_NAME + SResources.LINK_KEuSpecialShopSyXhtmUrl;
		// Initial page is the home address with the header parameters added, the same address the
		// refresh, home and Back paths rebuild.
		url = UiUtils.addHeadsToUrl(url, this);
		m_wb.loadUrl(url);
		
		// 防止输入框不能获得焦点
		m_wb.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				m_wb.requestFocus();
				// Returning false leaves the touch unconsumed, so the WebView still scrolls and
				// clicks; the listener only moves focus so inputs in the page can take typing.
				return false;
			}
		});
        
        m_et_search = (EditText) findViewById(R.id.et_search);
        Button bt_search = (Button) findViewById(R.id.bt_search);
        bt_search.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// String.valueOf on the editable never yields null, so the length test is what
				// rejects an empty box and shows the toast instead.
				m_keyword = String.valueOf(m_et_search.getText());
				if (m_keyword != null && m_keyword.length() >= 1)
				{
					String url = SResources.HOST_NAME + SResources.LINK_KEuSpecialShopSearchUrl;
					// 转码
					try
					{
						// The term is URL-encoded as UTF-8, for example "a b" becomes
						// "?keyword=a+b" appended to the search path.
						url += "?keyword=" + URLEncoder.encode(m_keyword, "UTF-8");
 					} 
					catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
					url = UiUtils.addHeadsToUrl(url, SpecialShopAct.this);
					m_wb.loadUrl(url);
				}
				else
				{
					Toast.makeText(SpecialShopAct.this, "输入不能为空！！！", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        m_wb.requestFocus();
        
        m_bar = (MenueBar_extendView) findViewById(R.id.mb);
        // Drawable order fixes the button indexes used below: 0 menu, 1 back, 2 home, 3 forward, 4
        // refresh.
        m_bar.init(new int[]{R.drawable.caidan, R.drawable.back, R.drawable.home, R.drawable.forward, R.drawable.f5});
        m_bar.getButton(0).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				openOptionsMenu();
			}
		});
        m_bar.getButton(1).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				m_wb.goBack();
			}
		});
        m_bar.getButton(2).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Home clears the WebView cache, including disk files, then opens a ChoiceDialog
				// of type CD_TECHAN rather than loading a page.
				m_wb.clearCache(true);
				ChoiceDialog jd = new ChoiceDialog(SpecialShopAct.this, ChoiceDialog.CD_TECHAN);
				jd.show();
			}
		});
        m_bar.getButton(3).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				if (m_wb.canGoForward())
				{
					m_wb.goForward();
				}
			}
		});
        m_bar.getButton(4).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				String url = m_wb.getUrl();
				// A null or empty URL means nothing has loaded yet, so refresh falls back to
				// loading the home address instead of reloading.
				if (url != null && url.length() >= 1)
				{
					m_wb.reload();
				}
				else
				{
					url = SResources.HOST_NAME + SResources.LINK_KEuSpecialShopSyXhtmUrl;
					url = UiUtils.addHeadsToUrl(url, SpecialShopAct.this);
					m_wb.loadUrl(url);
				}
			}
		});
    }
    
    /**
     * Runs each time the menu is about to show; clearing first stops items from piling up across
     * openings, and the menu is rebuilt for the current page.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		
		MenuInflater menuInflater = getMenuInflater();
		
		// 搜索页面要进行个性化设置
		String url = m_wb.getUrl();
		// A page counts as search results when its URL contains "keyword" past position 0 and
		// contains the search path; only then are the two sort items kept.
		if (url != null && url.indexOf("keyword") > 0 &&
				url.indexOf(SResources.LINK_KEuSpecialShopSearchUrl) >= 0)
		{
			menuInflater.inflate(R.menu.menu_specialshop_main, menu);
		}
		else
		{
			menuInflater.inflate(R.menu.menu_specialshop_main, menu);
			// 除搜索页面其余页面不显示“价格优先”和“销量优先”功能
			menu.removeItem(R.id.menu_order_by_price);
			menu.removeItem(R.id.menu_order_by_volume);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays false for unknown item ids; the superclass handler is never called.
		boolean return_val = false; 
		String url;
		
		switch (item.getItemId())
		{
			case R.id.menu_refresh:
			{
				m_wb.clearCache(true);
				url = SResources.HOST_NAME + SResources.LINK_KEuSpecialShopSyXhtmUrl;
				url = UiUtils.addHeadsToUrl(url, SpecialShopAct.this);
				m_wb.loadUrl(url);
				return_val = true;
				break;
			}
			case R.id.menu_recommend:
			{
				UiUtils.recommand(this, UiUtils.getCurUserName(this));
				return_val = true;
				break;
			}
			case R.id.menu_help:
			{
				UiUtils.helpDialog(SResources.HELP_SPECIALSHOP, this);
				return_val = true;
				break;
			}
			// 进入“价格优先”排序搜索结果
			case R.id.menu_order_by_price:
			{
				// With no previous search the item does nothing but is still reported as handled.
				if (m_keyword != null && m_keyword.length() > 0)
				{
					// 构造URL
					url = SResources.HOST_NAME + SResources.LINK_KEuSpecialShopSearchUrl 
						+ "?order_by=price";		// 按照价格排序
						try
						{
							// Gives for example "?order_by=price&keyword=shoes"; order_by comes
							// first, so the keyword is joined with "&".
							url += "&keyword=" + URLEncoder.encode(m_keyword, "UTF-8");
						} 
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					url = UiUtils.addHeadsToUrl(url, SpecialShopAct.this);
					m_wb.loadUrl(url);
				}
				return_val = true;
				break;
			}
			// 进入“销量优先”排序搜索结果
			case R.id.menu_order_by_volume:
			{
				if (m_keyword != null && m_keyword.length() > 0)
				{
					// 构造URL
					url = SResources.HOST_NAME + SResources.LINK_KEuSpecialShopSearchUrl 
						+ "?order_by=volume";		// 按照销量排序
						try
						{
							url += "&keyword=" + URLEncoder.encode(m_keyword, "UTF-8");
						} 
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					url = UiUtils.addHeadsToUrl(url, SpecialShopAct.this);
					m_wb.loadUrl(url);
				}
				return_val = true;
				break;
			}
		}

		return  return_val;
	}
	
	/**
	 * Lets the menu bar re-lay itself out for the new screen shape before the default handling
	 * runs.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		MenueBar_extendView mb = (MenueBar_extendView) findViewById(R.id.mb);
		if ( mb!=null ) 
		{
			mb.adaptScreen();
		}		
		super.onConfigurationChanged(newConfig); 
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && m_wb != null) 
		{
			// 按返回键后，如果地址还在主界面，则退出
			String url = m_wb.getUrl();
			// Prefix test on the plain home address; only there does Back reach the default
			// handler and leave the activity, every other page is replaced by the home page and
			// the key is consumed.
			if (url != null && url.startsWith(SResources.HOST_NAME + SResources.LINK_KEuSpecialShopSyXhtmUrl)) 
			{
				bRet = super.onKeyDown(keyCode, event);
			} 
			else 
			{
				String surl = SResources.HOST_NAME + SResources.LINK_KEuSpecialShopSyXhtmUrl;
				surl = UiUtils.addHeadsToUrl(surl, SpecialShopAct.this);
				m_wb.loadUrl(surl);
				bRet = true;
			}
		} 
		else 
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
}
