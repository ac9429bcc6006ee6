/*
 * Shows the page whose URL arrives in the "url" extra inside a web view, with a toolbar for back,
 * forward, reload and close. Every link tap is intercepted. URLs with the SResources.isTxke prefix
 * get heads added and load in the same view, and links accepted by UiUtils.isTaobaoHtml are
 * rewritten by a UiUtils helper and loaded. For "txke" scheme links, only the phone/call pair is
 * handled, and it shows an information dialog instead of placing a call.
 */
package txke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

/**
 * 机票
 */
public class Flight_content extends Activity {
	MenueBar_extendView m_bar;
	private WebView m_webview;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.flight_content);
		
		Intent in = this.getIntent();
		Bundle extras = in.getExtras();
		// Falls back to an empty URL when the intent carries no extras.
		String pageUrl = "";
		if(extras != null){
			pageUrl = extras.getString("url");
		}
		m_webview = (WebView)findViewById(R.id.WebView);
		m_webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,final String url) {
				// The checks run in order, so the prefix test decides before the generic "txke"
				// scheme test is reached.
				if(url.startsWith(SResources.isTxke)){
					String target = UiUtils.addHeadsToUrl(url,Flight_content.this);
					m_webview.loadUrl(target);
				}
				else if(UiUtils.isTaobaoHtml(url)){
					String target = UiUtils.addTaobaoTTID(url,Flight_content.this);
					m_webview.loadUrl(target);
				}
				else if(url.startsWith("txke")){
					String[] strs = UiUtils.paserTxkeHref(url);
					// Acts only when the first two parsed parts are the phone product and the call
					// action; other txke links do nothing.
					if(strs[0].equals(SResources.PRODUCT_phone)&&strs[1].equals(SResources.Action_call)){
						String msg = "预订特价机票请到：“淘宝旅行”\n网址：http://jipiao.taobao.com";
						AlertDialog.Builder builder = new AlertDialog.Builder(Flight_content.this).setTitle(R.string.topic_name).setMessage(msg);
						Dialog dialog = builder.create();
						dialog.show();
					}
				}
				// Always returns true, so the web view never follows a link by itself, and any
				// link matched by no branch above is ignored.
				return true; 
			}
		});
		m_webview.setWebChromeClient(new WebChromeClientView(this));
		m_webview.loadUrl(pageUrl);

/******************************************************************************
 * 
 * 			工具条
 * 
 * ***************************************************************************/
		m_bar = (MenueBar_extendView)findViewById(R.id.mb);
		// Four buttons are set up, and the indices 0 to 3 below follow this drawable order.
		m_bar.init(new int[]{R.drawable.back,R.drawable.forward,R.drawable.f5,R.drawable.menubar_back});
		m_bar.getButton(0).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_webview.goBack();
			}
		});
		m_bar.getButton(1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_webview.goForward();
			}
		});
		m_bar.getButton(2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_webview.reload();
			}
		});
		m_bar.getButton(3).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing finishes this activity, which returns to the screen that started it.
				Flight_content.this.finish();
			}
		});
/******************************************************************************
 * 
 * 			工具条
 * 
 * ***************************************************************************/

	}
	/**
	 * 屏幕改变时的回调函数
	 * @param newConfig：新的设置
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Refits the toolbar to the new screen configuration before the framework handles the
		// change.
		MenueBar_extendView mb = (MenueBar_extendView)findViewById(R.id.mb);
		if(mb!=null)
			mb.adaptScreen();
		super.onConfigurationChanged(newConfig);
	}
}
