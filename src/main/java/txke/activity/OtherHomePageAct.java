/*
 * Shows another user's homepage in a WebView and routes every link the page follows. http links to
 * the service host are reloaded with UiUtils.addHeadsToUrl, and other http links load unchanged.
 * txke links are split into product, action and argument, then open a republish dialog, send a
 * follow or add-friend request through HttpEngine, or start a message or homepage activity.
 * Replies to those requests arrive in m_handler, which shows the result element's outcome as a
 * toast. The bottom menu bar and the options menu drive navigation and extra pages for the same
 * username.
 */
package txke.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

public class OtherHomePageAct extends Activity
{
	WebView m_wb;
	String  m_username="";
	String  m_nikename="";
	Menu m_menu;
	MenueBar_extendView m_bar;

	private WebViewClient webViewClient = new WebViewClient()
	{
		// Always returns true, so the WebView never follows a link itself. Links starting with
		// neither http nor txke are simply dropped.
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.i( "---------", url );

			// The prefix test also matches https links.
			if( url.startsWith( "http" ) ) 
			{
				if( isServiceHost( url ) )
				{
					view.loadUrl( UiUtils.addHeadsToUrl( url, OtherHomePageAct.this ) );
				}
				else
				{
					view.loadUrl( url );
				}
			}
			else if( url.startsWith( "txke" ) )
			{
				// Index 0 is the product, 1 the action and 2 the argument the branches below act
				// on.
				String[] strList = UiUtils.paserTxkeHref( url );

				if( strList[ 0 ].equals( SResources.PRODUCT_piaoblog ) )
				{
					if(	strList[ 1 ].equals( SResources.Action_republic ) )
					{
						PublicPiaoDialog pb = new PublicPiaoDialog( OtherHomePageAct.this, m_handler, strList[ 2 ] );
						pb.show();
					}
					else if(	strList[ 1 ].equals( SResources.Action_follow ) )
					{
						String url1 = SResources.HOST_NAME + SResources.LINK_KEuPiaoFollowUrl;
						
						try {
							// URLEncoder uses form encoding, so a space becomes "+". The
							// add-friend branch uses Uri.encode instead.
							url1 += "?mode=0&id=" + URLEncoder.encode( strList[ 2 ], "UTF-8" );
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						

						HttpEngine.getHttpEngine().begineGet( url1, MResources.CMDFOLLOW,
								m_handler, OtherHomePageAct.this, true );
					}
				}
				else if( strList[ 0 ].equals( SResources.PRODUCT_piaomsg ) )
				{
					if(	strList[ 1 ].equals( SResources.Action_sendmsg ))
					{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();

						String username = "";
						String nikename = "";

						// An argument like "bob#B%C3%A9" splits into username "bob" and the
						// URL-decoded nickname. When "#" is absent or is the first character, the
						// whole argument is the username and the nickname stays empty.
						if( strList[ 2 ].indexOf( "#" ) > 0 )
						{
							username = strList[ 2 ].substring( 0, strList[ 2 ].indexOf( "#" ) );
							nikename = strList[ 2 ].substring( strList[ 2 ].indexOf( "#" ) + 1, strList[ 2 ].length() );
							try
							{
								nikename = URLDecoder.decode( nikename, "UTF-8" );
							}
							catch( UnsupportedEncodingException e )
							{
								e.printStackTrace();
							}
						}
						else
						{
							username = strList[ 2 ];
						}

						bundle.putString( "user", username );
						bundle.putString( "nikname", nikename );
						bundle.putBoolean( "isfriend", false );

						intent.setClass( OtherHomePageAct.this, MessageContentAct.class );
						intent.putExtras( bundle );
						startActivity( intent );
					}
					if(	strList[ 1 ].equals( SResources.Action_addfriend ))
					{
						String url1 = SResources.HOST_NAME + SResources.LINK_KEuPiaoFriendUrl;
						url1 += "?id=" + Uri.encode( strList[ 2 ] ) + "&mode=0";
						HttpEngine.getHttpEngine().begineGet( url1, MResources.CMDNEWCONTACT, m_handler, OtherHomePageAct.this ,true);
					}
				}
				else if( strList[ 0 ].equals( SResources.PRODUCT_personalhomepage ) )
				{
					if(	strList[ 1 ].equals( SResources.Action_view ) )
					{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();

						String username = "";
						String nikename = "";

						if( strList[ 2 ].indexOf( "#" ) > 0 )
						{
							username = strList[ 2 ].substring( 0, strList[ 2 ].indexOf( "#" ) );
							nikename = strList[ 2 ].substring( strList[ 2 ].indexOf( "#" ) + 1, strList[ 2 ].length() );
							try
							{
								nikename = URLDecoder.decode( nikename, "UTF-8" );
							}
							catch( UnsupportedEncodingException e )
							{
								e.printStackTrace();
							}
						}
						else
						{
							username = strList[ 2 ];
						}

						bundle.putString( "username", username );
						bundle.putString( "nikename", nikename );

						// The current page is finished after the new one starts, so moving between
						// homepages does not grow the back stack.
						intent.setClass( OtherHomePageAct.this, OtherHomePageAct.class );
						intent.putExtras( bundle );
						startActivity( intent );
						OtherHomePageAct.this.finish();
					}
				}
			}

			return true;
		}
	};

	private static boolean isServiceHost( String url )
	{
		String host = Uri.parse( url ).getHost();
		String serviceHost = Uri.parse( SResources.HOST_NAME ).getHost();
		return host != null && serviceHost != null && host.equalsIgnoreCase( serviceHost );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.homepage );
		m_wb = ( WebView ) findViewById( R.id.WebView );

		Intent myintent = getIntent();
		String viewinfourl = "";
		// Missing extras become empty strings, so the equals check and the title below never see
		// null.
		if( myintent.getExtras() != null )
		{
			m_username = myintent.getExtras().getString( "username" );
			m_nikename = myintent.getExtras().getString( "nikename" );
			viewinfourl = myintent.getExtras().getString( "viewinfourl" );

			if( m_username == null )
				m_username = "";

			if( m_nikename == null )
				m_nikename = "";

			if( viewinfourl == null )
				viewinfourl = "";
		}

		// Viewing the current user's own page is handed to MyCenterAct, which is started only when
		// its static flag says no instance exists.
		if(m_username.equals(UiUtils.getCurUserName(this)))
		{
			if (MyCenterAct.isexsist == false) {
				Intent intent = new Intent();
				intent.setClass(this, MyCenterAct.class);
				startActivity(intent);
				finish();
			} else {
				finish();
			} 
		}

		String title = "";
		if( m_nikename != null && m_nikename.length() > 0 )
			title = "  \u540c\u884c\u5ba2-" + m_nikename + "\u7684\u4e2a\u4eba\u4e3b\u9875";
		else
			title = "  \u540c\u884c\u5ba2-" + m_username + "\u7684\u4e2a\u4eba\u4e3b\u9875";

		setTitle( title );

		String link = SResources.HOST_NAME + SResources.LINK_KEuOtherHomePageUrl + "?username=" + m_username;
		link = UiUtils.addHeadsToUrl( link, this );

		// A supplied viewinfourl takes priority and loads exactly as given, without added heads.
		if( viewinfourl != null && viewinfourl.length() > 0 )
		{
			m_wb.loadUrl( viewinfourl );
		}
		else
		{
			m_wb.loadUrl( link );
		}

		m_wb.setWebViewClient( webViewClient );
		m_wb.setWebChromeClient( new WebChromeClientView(this) );
		
		// Hide the status bar
		View statusLayout = findViewById(R.id.LinearLayout_home_status);
		statusLayout.setVisibility(View.GONE);

		// Set up the menu bar
		m_bar = ( MenueBar_extendView ) findViewById( R.id.mb );
		// Button indexes 0 to 4 follow the order of the icons passed here.
		m_bar.init( new int[] { R.drawable.caidan, R.drawable.back, R.drawable.forward, 
				R.drawable.f5, R.drawable.menubar_back } );

		m_bar.getButton( 0 ).setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				openOptionsMenu();
			}
		} );

		m_bar.getButton( 1 ).setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				m_wb.goBack();
			}
		} );

		m_bar.getButton( 2 ).setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				m_wb.goForward();
			}
		} );

		m_bar.getButton( 3 ).setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				m_wb.reload();
			}
		} );

		m_bar.getButton( 4 ).setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				OtherHomePageAct.this.finish();
			}
		} );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );
		getMenuInflater().inflate( R.menu.menu_otherhomepage, menu );
		m_menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Every item, including an unmatched one, is reported as handled.
		switch( item.getItemId() )
		{
		case R.id.menu_search_user:
		{
			Intent intent = new Intent();
			intent.setClass( OtherHomePageAct.this, SearchUserAct.class );
			startActivity( intent );
			break;
		}
		case R.id.menu_sendmsg:
		{
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString( "user", m_username );
			bundle.putString( "nikname", m_nikename );
			bundle.putBoolean( "isfriend", false );

			intent.setClass( OtherHomePageAct.this, MessageContentAct.class );
			intent.putExtras( bundle );
			startActivity( intent );
			break;
		}
		case R.id.menu_viewinfo:
		{
			String url1 = SResources.HOST_NAME + SResources.LINK_KEuGetMyInfo;
			url1 += "?username=" + m_username;

			m_wb.loadUrl( UiUtils.addHeadsToUrl( url1, OtherHomePageAct.this ) );
			break;
		}
		case R.id.menu_viewfans:
		{
			String url1 = SResources.HOST_NAME + SResources.LINK_KEuGetMyFans;
			url1 += "?username=" + m_username;

			m_wb.loadUrl( UiUtils.addHeadsToUrl( url1, OtherHomePageAct.this ) );
			break;
		}
		case R.id.menu_viewfollows:
		{
			String url1 = SResources.HOST_NAME + SResources.LINK_KEuGetMyFollows;
			url1 += "?username=" + m_username;

			m_wb.loadUrl( UiUtils.addHeadsToUrl( url1, OtherHomePageAct.this ) );
			break;
		}
		
		}
		return true;
	}
	
	/**
	 * Called when the screen orientation changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		
		MenueBar_extendView mb = (MenueBar_extendView ) findViewById( R.id.mb );
		if( mb != null )
			mb.adaptScreen();
		
	    super.onConfigurationChanged(newConfig); 
	}

	/**
	 * CMDPublicBlog can come only from the republish dialog, which receives this handler. The
	 * other two commands answer the follow and add-friend requests. The reply must contain a
	 * result element with an error attribute: "0" shows a fixed success toast, and any other value
	 * shows the text of the first msg element.
	 */
	private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			switch( msg.what )
			{
			case MResources.CMDPublicBlog:
			case MResources.CMDNEWCONTACT:
			case MResources.CMDFOLLOW:
			{
				String s = ( String ) msg.obj;

				Document root = UiUtils.getDoc( s, OtherHomePageAct.this );
				NodeList resultnode = root.getElementsByTagName( "result" );

				String error = resultnode.item( 0 ).getAttributes().getNamedItem( "error" ).getNodeValue();

				if( !error.equals( "0" ) )
				{
					String noticeStr = root.getElementsByTagName( "msg" ).item( 0 ).getFirstChild().getNodeValue();
					Toast.makeText( OtherHomePageAct.this, noticeStr, Toast.LENGTH_SHORT ).show();

					break;
				}

				Toast.makeText( OtherHomePageAct.this, "\u64cd\u4f5c\u6210\u529f\uff01\uff01\uff01", Toast.LENGTH_SHORT ).show();
				break;
			}
			// Shows the message's string payload directly as a toast.
			case -20:
			{
				Toast.makeText( OtherHomePageAct.this.getBaseContext(), ( String ) msg.obj, Toast.LENGTH_SHORT ).show();
			}
			}

		}
	};
}
