/*
 * Shows the blog site in a JavaScript-enabled WebView. It starts from a link passed in the intent
 * when that link points at the host in SResources.HOST_NAME, and from the default blog page
 * otherwise. Links clicked in the page stay in the WebView, or, when they use the txke scheme,
 * become app actions: reposting through PublicPiaoDialog or opening another user's home page. A
 * five-button bar and the options menu drive navigation and dialogs, and the dialogs report back
 * through mHandler. It also refreshes the per-user hot-tag file that PublicPiaoDialog reads for
 * subject suggestions.
 */
package txke.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import txke.engine.FileEngine;
import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

public class Piao_blogAct extends Activity {
	private WebView m_webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.piao_blog);
		
		MenueBar_extendView mbev = (MenueBar_extendView) findViewById(R.id.mb);
		mbev.init( new int[]{R.drawable.caidan,R.drawable.back,R.drawable.home,R.drawable.forward,R.drawable.f5});
		
		m_webView = (WebView)findViewById(R.id.blog_WebView);
		WebSettings settings = m_webView.getSettings();
		settings.setJavaScriptEnabled(true);
		String link = null;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null){
			link = bundle.getString("link");
		}
		// An external or malformed link falls back to the default page, so only URLs on the site's
		// own host are loaded from the intent.
		if (link == null || link.length() < 1 || !isHostLink(link))
			link = SResources.HOST_NAME + SResources.LINK_KEuPiaoBlogSyXhtmlUrl;
		link = UiUtils.addHeadsToUrl(link, this);
		m_webView.loadUrl(link);
		m_webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http and https links stay inside this WebView with heads added by addHeadsToUrl.
				// txke links are split into product, action and argument. The method always
				// returns true, so a link with any other scheme is neither loaded nor handed to
				// another app.
				if(url.startsWith("http"))
					view.loadUrl(UiUtils.addHeadsToUrl(url, Piao_blogAct.this));
				else if(url.startsWith("txke")){
					String[] txke = UiUtils.paserTxkeHref(url);
					if (txke[0].equals(SResources.PRODUCT_piaoblog)){
						if (txke[1].equals(SResources.Action_republic)){
							PublicPiaoDialog pb = new PublicPiaoDialog(Piao_blogAct.this, mHandler, txke[2]);
							pb.show();
						}
					}
					else if (txke[0].equals(SResources.PRODUCT_personalhomepage)){
						if (txke[1].equals(SResources.Action_view)){
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							String username;
							String nike = "";
							// The argument is a username, optionally followed by '#' and a
							// URL-encoded nickname; for example "bob#Bob%20K" gives username "bob"
							// and nickname "Bob K". A '#' at index 0 is not treated as a
							// separator, so the whole string becomes the username and the nickname
							// stays empty.
							if (txke[2].indexOf("#") > 0){
								username = txke[2].substring(0, txke[2].indexOf("#"));
								nike = txke[2].substring(txke[2].indexOf("#")+1, txke[2].length());
								try {
									nike = URLDecoder.decode(nike, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							else {
								username = txke[2];
							}
							bundle.putString("username", username);
							bundle.putString("nikename", nike);
							intent.setClass(Piao_blogAct.this, OtherHomePageAct.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				}
				return true;
			}
		});
		m_webView.setWebChromeClient(new WebChromeClientView(this));
		
		//获取HOT TAG
		String filepath = this.getFilesDir() + File.separator + UiUtils.getCurUserName(this) + File.separator + SResources.REC_HotTagList;
		// The tags are fetched again when getlastModified returns 0 or the file is older than two
		// days (172,800,000 ms). That product still fits in an int, so the constant does not
		// overflow.
		long lasttime = FileEngine.getlastModified(filepath);
		if (lasttime == 0 || System.currentTimeMillis() - lasttime > 2*24*60*60*1000){
			String url = SResources.HOST_NAME + SResources.LINK_KEuPiaoGetHotTags;
			HttpEngine.getHttpEngine().begineGet(url, MResources.CMDGETHOTTAGS, m_handler, this, false);
		}
		
		// Indices 0 to 4 follow the order of the drawables passed to init above.
		ImageButton ib_menu = mbev.getButton(0);
		ib_menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		ImageButton ib_back = mbev.getButton(1);
		ib_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_webView.goBack();
			}
		});
		
		ImageButton ib_function = mbev.getButton(2);
		ib_function.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChoiceDialog cd = new ChoiceDialog(Piao_blogAct.this, ChoiceDialog.CD_PIAO);
				cd.show();
			}
		});
		
		ImageButton ib_forword= mbev.getButton(3);
		ib_forword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_webView.goForward();
			}
		});
		
		ImageButton ib_refresh = mbev.getButton(4);
		ib_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the cache first makes reload fetch the page again rather than show
				// stored copies.
				m_webView.clearCache(true);
				m_webView.reload();
			}
		});
		
	}
	
	/**
	 * Receives results from the dialogs opened by this activity, since each of them is given this
	 * handler.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String msgstr;
			switch (msg.what) {
			// The reply is XML whose result element carries an error attribute. "0" means success
			// and reloads the page so the new post appears; any other value shows the text of the
			// first msg element.
			case MResources.CMDPublicBlog:
				msgstr = (String)msg.obj;
				Document doc = UiUtils.getDoc(msgstr, Piao_blogAct.this);
				NodeList nlist = doc.getElementsByTagName("result");
				if (!nlist.item(0).getAttributes().getNamedItem("error").getNodeValue().equals("0")){
					msgstr = doc.getElementsByTagName("msg").item(0).getFirstChild().getNodeValue();
					Toast.makeText(Piao_blogAct.this, msgstr, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(Piao_blogAct.this, "发布成功！！！", Toast.LENGTH_SHORT).show();
					m_webView.reload();
				}
				break;
			// The message object is a finished URL and is loaded as it is, without addHeadsToUrl.
			case MResources.CMD_DIALOG_SEACHPIAO:
				String url = (String)msg.obj;
				m_webView.loadUrl(url);
				break;
			case -20:
				Toast.makeText(Piao_blogAct.this.getBaseContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Handles only the hot-tag download started in onCreate. It writes the reply to the same
	 * per-user path checked there, which restarts the two-day age count.
	 */
	private Handler m_handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String filepath;
			switch (msg.what) {
			case MResources.CMDGETHOTTAGS:
				filepath = Piao_blogAct.this.getFilesDir() + File.separator + UiUtils.getCurUserName(Piao_blogAct.this) + File.separator + SResources.REC_HotTagList;
				FileEngine.write(filepath, (String)msg.obj, false);
				break;
			default:
				break;
			}
		}
	};
	
	private static boolean isHostLink(String url) {
		Uri base = Uri.parse(SResources.HOST_NAME);
		Uri target = Uri.parse(url);
		String scheme = target.getScheme();
		return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_piao_blog, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_public:
			PublicPiaoDialog ppd = new PublicPiaoDialog(this, mHandler);
			ppd.show();
			return true;
			
		case R.id.menu_searchpiao:
			SearchPiaoDialog spd = new SearchPiaoDialog(this, mHandler);
			spd.show();
			return true;
			
		case R.id.menu_recommend:
			SharedPreferences settings = getSharedPreferences("login_setting", Context.MODE_PRIVATE);
			String username = settings.getString(this.getString(R.string.Username), "");
			UiUtils.recommand(this, username);
			return true;
			
		// Goes back to the default blog page, the same URL used when no valid link was passed in.
		case R.id.menu_update:
			String url = SResources.HOST_NAME + SResources.LINK_KEuPiaoBlogSyXhtmlUrl;
			url = UiUtils.addHeadsToUrl(url, this);
			m_webView.loadUrl(url);
			return true;
			
		case R.id.menu_help:
			UiUtils.helpDialog(SResources.HELP_BLOG, this);
			return true;
			
		default:
			break;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// adaptScreen is called here and in onResume so the bar is laid out again for the current
		// screen after a rotation or on return.
		MenueBar_extendView mb = (MenueBar_extendView)findViewById(R.id.mb);
		if (mb != null)
			mb.adaptScreen();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		MenueBar_extendView mb = (MenueBar_extendView)findViewById(R.id.mb);
		if (mb != null)
			mb.adaptScreen();
		super.onResume();
	}
}
