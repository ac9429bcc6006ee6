/*
 * Opens a page whose address arrives in the "url" intent extra and keeps all link navigation
 * inside one WebView, handing file downloads to another app through a VIEW intent. A four-button
 * bar at the bottom gives back, forward, reload and close. When the activity handles a
 * configuration change itself, the bar is re-laid out for the new screen.
 */
package txke.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

public class TaobaoPushAct extends Activity 
{
	MenueBar_extendView m_bar;
	private WebView m_webview;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.flight_content);
		
		Bundle extras = getIntent().getExtras();
        // Empty string is the fallback when no extras were passed, and it is still handed to
        // loadUrl below.
        String url = "";
        if (extras != null) 
        {
        	url = extras.getString("url");
        }
		
		m_webview = (WebView) findViewById(R.id.WebView);
		m_webview.setWebViewClient(new WebViewClient() 
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Every clicked link is loaded in this same view and reported as handled, whatever
				// its scheme.
				m_webview.loadUrl(url);
				return true;
			}
		});
		// 处理文件下载
		m_webview.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength)
			{
				// Downloads are not saved here; the URL goes to whichever app handles a VIEW
				// intent for it.
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));   
		        startActivity(myIntent);
			}
		});
		m_webview.setWebChromeClient(new WebChromeClientView(this));
		m_webview.loadUrl(url);

		m_bar = (MenueBar_extendView)findViewById(R.id.mb);
		// Drawable order sets the button indexes used below: 0 back, 1 forward, 2 reload, 3 close.
		m_bar.init(new int[]{R.drawable.back, R.drawable.forward, R.drawable.f5, R.drawable.menubar_back});
		m_bar.getButton(0).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				m_webview.goBack();
			}
		});
		m_bar.getButton(1).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				m_webview.goForward();
			}
		});
		m_bar.getButton(2).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				m_webview.reload();				
			}
		});
		m_bar.getButton(3).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				TaobaoPushAct.this.finish();				
			}
		});



	}
	/**
	 * Reads the bar back by id and skips the resize when it is absent.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		MenueBar_extendView mb = (MenueBar_extendView) findViewById(R.id.mb);
		if ( mb!=null ){
			mb.adaptScreen();
		}		
		super.onConfigurationChanged(newConfig); 
	}
}
