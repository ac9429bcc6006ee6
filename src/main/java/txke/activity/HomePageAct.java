/*
 * Home screen after login: it reads the current username from the shared "login_setting"
 * preferences, opens that user's own preference file, and fills a WebView with the cached
 * homepage.xml or, failing that, the remote home page. The bottom menu bar drives WebView
 * navigation and refresh. webViewClient routes tapped links: http links stay in the WebView, and
 * "txke" links open other activities. Status text comes from the per-user preferences or the
 * stored city name, and the static statusSeted flag decides which source wins. mHandler receives
 * HttpEngine replies for the version check and for posting, and handleUpdata turns a version
 * header into an upgrade dialog.
 */
package txke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import txke.engine.FileEngine;
import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

public class HomePageAct extends Activity{
	WebView m_wb;
	Menu m_menu;
	private String username;
	/**
	 * True while the WebView shows the cached file instead of a live page, so that the first
	 * refresh fetches the server URL rather than reloading the cached data.
	 */
	private boolean isFromFile=false;
	String m_updateLink=null;
	/**
	 * Holds the update mode parsed by handleUpdata ("0", "1" or "2"); the dialog's second button
	 * reads it later to choose between finishing the activity and dismissing the dialog.
	 */
	String force=null;
	SharedPreferences m_settings,m_mysettings;
	SharedPreferences.Editor m_editor;
	/**
	 * Static, so it outlives this instance; true means the user entered a custom status and
	 * refreshStatus must not overwrite it with city text. onCreate resets it to false.
	 */
	public static boolean statusSeted=false;
	TextView m_tvstatus=null;
	/**
	 * Request code shared by the status button and "txke" City set links; onActivityResult only
	 * acts on results carrying this code.
	 */
	private final int SET_STATUS=1;
	/**
	 * The WebChromeClientView is installed lazily, on the first refresh press or the first status
	 * result, whichever comes first.
	 */
	private boolean isFirstRefresh=true;
	MenueBar_extendView m_bar;
	String stra;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);
		statusSeted=false;
		m_settings= getSharedPreferences("login_setting", Context.MODE_PRIVATE);
		username=m_settings.getString(getString(R.string.Username), "");
		// The per-user preference file name is the LOGIN_SETTING string plus "_" plus the username
		// read just above, so each account keeps its own status.
		m_mysettings= getSharedPreferences(getString(R.string.LOGIN_SETTING)+"_"+username, Context.MODE_PRIVATE);
		m_editor=m_mysettings.edit();
		// The cached page lives under the app files directory in a folder named after the user,
		// for example files/<user>/homepage.xml.
		String filepath=getFilesDir()+File.separator+username+File.separator+"homepage.xml";
		String cachedPage=FileEngine.read(filepath);
		
		m_wb=(WebView)findViewById(R.id.WebView);
		
		m_wb.setWebViewClient(webViewClient);
		m_wb.getSettings().setJavaScriptEnabled(true);
		
		m_bar=(MenueBar_extendView)findViewById(R.id.mb);
		m_bar.init(new int[]{R.drawable.caidan,R.drawable.back,R.drawable.home,R.drawable.forward,R.drawable.f5});
		
		// The same header-decorated server URL serves as the base URL for cached data, so relative
		// links inside the cached page resolve against the server.
		String xhtmUrl=UiUtils.addHeadsToUrl(SResources.HOST_NAME+SResources.LINK_KEuUpdateHomePageUrl,HomePageAct.this);
		// A cache of 10 characters or fewer counts as empty, and the page is fetched from the
		// network instead.
		if(cachedPage!=null&&cachedPage.length()>10){
			m_wb.loadDataWithBaseURL(xhtmUrl, cachedPage, "text/html", "utf-8",null);
			isFromFile=true;
		}
		else
			m_wb.loadUrl(xhtmUrl);
		
		// Button indices follow the drawable order passed to init: 0 menu, 1 back, 2 home, 3
		// forward, 4 refresh.
		m_bar.getButton(0).setOnClickListener(new OnClickListener(){
        	@Override
    		public void onClick(View v) {
        		openOptionsMenu();
        	}
        });
		m_bar.getButton(2).setOnClickListener(new OnClickListener(){
        	@Override
    		public void onClick(View v) {
        		
        		Log.i("click2-->", "..");
        		// The home button clears the WebView cache before offering the ChoiceDialog.
        		m_wb.clearCache(true);
        		
        		ChoiceDialog jd=new ChoiceDialog(HomePageAct.this, ChoiceDialog.CD_HOMEPAGE);
        		jd.show();
        	}
        });
		
		m_bar.getButton(1).setOnClickListener(new OnClickListener(){
        	@Override
    		public void onClick(View v) {
        		m_wb.goBack();
        	}
        });
		
		m_bar.getButton(3).setOnClickListener(new OnClickListener(){
        	@Override
    		public void onClick(View v) {
        		if(m_wb.canGoForward()){
        			m_wb.goForward();
        		}
        	}
        });
		
		m_bar.getButton(4).setOnClickListener(new OnClickListener(){
        	@Override
    		public void onClick(View v) {
        		// Refresh has three cases: the first press after showing cached content loads the
        		// live URL and clears isFromFile, a page with a non-empty URL is stopped and
        		// reloaded, and anything else loads the home URL afresh.
        		if(isFirstRefresh){
        			m_wb.setWebChromeClient(new WebChromeClientView(HomePageAct.this));
        			isFirstRefresh=false;
        		}
        		if(isFromFile){
        			m_wb.loadUrl(UiUtils.addHeadsToUrl(SResources.HOST_NAME+SResources.LINK_KEuUpdateHomePageUrl,HomePageAct.this));
        			isFromFile=false;
        		}
        		else if(m_wb.getUrl()!=null&&m_wb.getUrl().length()>=1){
        			m_wb.stopLoading();
        			m_wb.reload();
        		}
        		else{
        			m_wb.loadUrl(UiUtils.addHeadsToUrl(SResources.HOST_NAME+SResources.LINK_KEuUpdateHomePageUrl,HomePageAct.this));
        		}
        	}
        });
        
        String gender=m_settings.getString(getString(R.string.Gender),"");
        ImageView iv=(ImageView)findViewById(R.id.ImageView_home_head);
        // The head image changes only when the stored gender equals that exact literal; any other
        // value keeps the layout's default image.
        if(gender!=null&&gender.equals("男"))
        	iv.setImageResource(R.drawable.home_boy);
        
        //设置状态
        final ImageButton ib=(ImageButton)findViewById(R.id.ImageButton_setstatus);
        ib.setBackgroundColor(Color.TRANSPARENT);
        ib.setOnClickListener(new OnClickListener(){
        	public void onClick(View v){
        		Intent intent=new Intent(HomePageAct.this, SetStatusAct.class);
				Bundle extras=new Bundle();
				intent.putExtras( extras);
				startActivityForResult(intent, SET_STATUS);
        	}
        });
        // The touch listener only swaps the pressed and normal images; returning false leaves the
        // event unconsumed, so the click listener still fires.
        ib.setOnTouchListener(new View.OnTouchListener(){
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN){
	        		ib.setImageResource(R.drawable.home_editp);
        		}
        		else if (event.getAction() == MotionEvent.ACTION_UP){
	        		ib.setImageResource(R.drawable.home_editn);
        		}
				return false;
        	}
        });
        
      //发布票
        final ImageButton ib1=(ImageButton)findViewById(R.id.ImageButton_publicpiao);
        ib1.setBackgroundColor(Color.TRANSPARENT);
        ib1.setOnClickListener(new OnClickListener(){
        	public void onClick(View v){
        		PublicPiaoDialog pb=new PublicPiaoDialog(HomePageAct.this, mHandler);
        		pb.show();
        	}
        });
        ib1.setOnTouchListener(new View.OnTouchListener(){
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN){
	        		ib1.setImageResource(R.drawable.home_publicpiaop);
        		}
        		else if (event.getAction() == MotionEvent.ACTION_UP){
	        		ib1.setImageResource(R.drawable.home_publicpiaon);
        		}
				return false;
        	}
        });
        
      //设置用户名
        TextView tv=(TextView)findViewById(R.id.TextView_home_username);
        String nickname=m_settings.getString(getString(R.string.Nickename),"");
        // The stored nickname is preferred, and the plain current username is the fallback.
        if(nickname!=null&&nickname.length()>0)
        	tv.setText(nickname);
        else
        	tv.setText(UiUtils.getCurUserName(HomePageAct.this));
        // Both this colour and the one restored on ACTION_UP must match, or the name keeps the
        // pressed colour after a tap.
        tv.setTextColor(0xff0079a4);
        tv.setClickable(true);
    	tv.setOnClickListener(new OnClickListener(){
        	public void onClick(View v){
        		Intent intent=new Intent(HomePageAct.this, MyCenterAct.class);
				startActivity(intent);
        	}
        });
    	tv.setOnTouchListener(new View.OnTouchListener(){
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN){
        			((TextView)v).setTextColor(Color.WHITE);
        		}
        		else if (event.getAction() == MotionEvent.ACTION_UP){
        			((TextView)v).setTextColor(0xff0079a4);
        		}
				return false;
        	}
        });
      //设置状态
        m_tvstatus=(TextView)findViewById(R.id.TextView_home_status);
        m_tvstatus.setTextColor(0xff808080);
        String status=m_mysettings.getString(getString(R.string.Status), "");
        // A saved status is shown only if it is longer than 2 characters; refreshStatus then
        // replaces it with city text unless statusSeted is true.
        if(status!=null&&status.length()>2)
        	m_tvstatus.setText(status);
        
        refreshStatus();
        
        //处理更新
        if(LoginAct.versionStr!=null){
        	handleUpdata(LoginAct.versionStr);
        }
        
        // The notification service starts here; both the log-off and exit menu items stop it.
        Intent intent=new Intent(this,NotifyingService.class);
        startService(intent);
	}
	private WebViewClient webViewClient = new WebViewClient(){
		@Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("---------",url);
			// Http links load in this same WebView, and the request headers are added only for the
			// app's own host, so other sites never receive them.
			if(url.startsWith("http")){
				if(isServiceUrl(url))
					url=UiUtils.addHeadsToUrl(url, HomePageAct.this);
				view.loadUrl(url);  
			}
	        else if(url.startsWith("txke")){
	        	// The parsed array is used as product, action and argument, in that order.
	        	String[] txke=UiUtils.paserTxkeHref(url);
		        if(txke[0].equals(SResources.PRODUCT_personalhomepage)){
		        	if(txke[1].equals(SResources.Action_view)){
		        		String user="",nike="";
			        	// The argument may take the form "user#nick", where the nick is
			        	// URL-decoded; for example "bob#A%20B" gives user "bob" and nick "A B".
			        	// Because the test is indexOf > 0, a leading "#" leaves the whole string
			        	// as the user.
			        	if(txke[2].indexOf("#")>0){
			        		user=txke[2].substring(0, txke[2].indexOf("#"));
			        		nike=txke[2].substring(txke[2].indexOf("#")+1, txke[2].length());
			        		try {
								nike=URLDecoder.decode(nike, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
			        	}
			        	else
			        		user=txke[2];
			        	// Tapping your own profile opens MyCenterAct; any other user opens
			        	// OtherHomePageAct with the username and nickname as extras.
			        	if(user.equals(UiUtils.getCurUserName(HomePageAct.this))){
			        		Intent intent=new Intent();
				    		intent.setClass(HomePageAct.this, MyCenterAct.class);
				    		HomePageAct.this.startActivity(intent);
			        	}
			        	else{
			        		Intent intent=new Intent();
				    		Bundle bundle=new Bundle();
				    		bundle.putString("username", user);
				    		bundle.putString("nikename", nike);
				    		intent.setClass(HomePageAct.this, OtherHomePageAct.class);
				    		intent.putExtras(bundle);
				    		HomePageAct.this.startActivity(intent);
			        	}
			        }
		        }
		        else if(txke[0].equals(SResources.PRODUCT_MyCenter)){
		        	if(txke[1].equals(SResources.Action_view)){
		        		Intent intent=new Intent();
			    		Bundle bundle=new Bundle();
			    		bundle.putString("link", txke[2]);
			    		intent.setClass(HomePageAct.this, MyCenterAct.class);
			    		intent.putExtras(bundle);
			    		HomePageAct.this.startActivity(intent);
		        	}
		        }
		        else if(txke[0].equals(SResources.PRODUCT_piaotxke)){
		        	Intent intent=new Intent();
		    		intent.setClass(HomePageAct.this, PiaoAct.class);
		    		HomePageAct.this.startActivity(intent);
		        }
		        else if(txke[0].equals(SResources.PRODUCT_flight)){
		        	Intent intent=new Intent();
		    		intent.setClass(HomePageAct.this, FlightAct.class);
		    		HomePageAct.this.startActivity(intent);
		        }
		        else if(txke[0].equals(SResources.PRODUCT_hotel)){
		        	Intent intent=new Intent();
		    		intent.setClass(HomePageAct.this, HotelAct.class);
		    		HomePageAct.this.startActivity(intent);
		        }
		        else if(txke[0].equals(SResources.PRODUCT_specialshop)){
		        	Intent intent=new Intent();
		    		intent.setClass(HomePageAct.this, SpecialShopAct.class);
		    		HomePageAct.this.startActivity(intent);
		        }
		        else if(txke[0].equals(SResources.PRODUCT_piaoblog)){
		        	if(txke[1].equals(SResources.Action_view)){
		        		Intent intent=new Intent();
		        		Bundle bundle=new Bundle();
			    		bundle.putString("link", txke[2]);
			    		bundle.putString("tab", SResources.PRODUCT_piaoblog);
			    		intent.setClass(HomePageAct.this, PiaoAct.class);
			    		intent.putExtras(bundle);
			    		HomePageAct.this.startActivity(intent);
		        	}
		        }
		        else if(txke[0].equals(SResources.PRODUCT_City)){
		        	// A City set link follows the same path as the status button, so its result
		        	// reaches onActivityResult through SET_STATUS.
		        	if(txke[1].equals(SResources.Action_set)){
		        		Intent intent=new Intent();
		        		intent.setClass(HomePageAct.this, SetStatusAct.class);
		        		HomePageAct.this.startActivityForResult(intent, SET_STATUS);
		        	}
		        }
	        }
	        // True is returned for every URL, so the WebView never loads a link itself; links with
	        // unknown schemes or products do nothing.
	        return true;
		}
	};
	
	private boolean isServiceUrl(String url){
		String base=String.valueOf(SResources.HOST_NAME);
		String baseHost=Uri.parse(base).getHost();
		if(baseHost==null||baseHost.length()==0)
			return url.startsWith(base);
		String host=Uri.parse(url).getHost();
		return host!=null&&host.equalsIgnoreCase(baseHost);
	}
	
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			// The status line is refreshed on every message except those whose what equals -20.
			if(msg.what!=-20)
				refreshStatus();
			switch(msg.what){
			case MResources.CMDFindNewVersion:
				 // For the version check, obj is an Object[] whose first element is the response
				 // headers; this depends on setReturnHeader being called before the request.
				 Header[] hs=(Header[])(((Object[])msg.obj)[0]);
				 ArrayList<String> l=UiUtils.getHeaderVelue(hs,SResources.HEADER_NewVersion);
				 if(l!=null&&l.size()>0){
					 String str=l.get(0);
					 handleUpdata(str);
				}
				else{
					Toast.makeText(HomePageAct.this, "未查到新版本", Toast.LENGTH_SHORT).show();
				}
				break;
			case MResources.CMDPublicBlog:
				String respS=(String)msg.obj;
				Document root=UiUtils.getDoc(respS, HomePageAct.this);
				NodeList resultnode = root.getElementsByTagName("result");
				// The reply XML signals success when the first result element has error="0"; on
				// success the page reloads, and otherwise the text of the first msg element is
				// shown as a toast.
				if(resultnode.item(0).getAttributes().getNamedItem("error").getNodeValue().equals("0")){
					if(msg.what==MResources.CMDPublicBlog){
						Toast.makeText(HomePageAct.this, "操作成功！！！", Toast.LENGTH_SHORT).show();
						m_wb.reload();
					}
				}
				else{
					if(msg.what==MResources.CMDPublicBlog){
						String noticeStr=root.getElementsByTagName("msg").item(0).getFirstChild().getNodeValue();
						Toast.makeText(HomePageAct.this, noticeStr, Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(HomePageAct.this, "您要查看的用户不存在", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	// Update header format: version;link[;force=N]
	private void handleUpdata(String str){
		String version;
		String headstr=str; 
        // Expects "version;link[;force=N]" and needs at least one ";". For example,
        // "3.0;L;force=1" gives version "3.0", link "L" and force "1", while "3.0;L" gives link
        // "L" and the default force "2".
        version=headstr.substring(0, headstr.indexOf(";"));
        
        headstr=headstr.substring(headstr.indexOf(";")+";".length());
        if(headstr.indexOf(";")>=0)
        	m_updateLink=headstr.substring(0, headstr.indexOf(";"));
        else 
        	m_updateLink=headstr;
        
        if(headstr.indexOf(";")>=0)
        	headstr=headstr.substring(headstr.indexOf(";")+";".length());
        else headstr="";
        if(headstr.indexOf("force=")>=0)
        	force=headstr.substring(headstr.indexOf("force=")+"force=".length(), headstr.length());
        else force="2";
        // Force "0" shows no dialog; any value other than "1" or "2" also returns below.
        if(force==null||force.equals("0")){
        	return;
        }
        String msg;
		 String butonstr;
		 if(force.equals("1")){
			 msg="当前最新版本为V"+version+",您的版本已经不再被支持，下载新版本？";
			 butonstr="退出";
		 }
		 else if(force.equals("2")){
			 msg="当前最新版本为V"+version+",是否下载最新版本？";
			 butonstr="取消";
		 }
		 else 
			 return;
		 AlertDialog dialog = new AlertDialog.Builder(HomePageAct.this).setTitle("查找新版本").setMessage(msg).create();
		 // Confirming opens m_updateLink with ACTION_VIEW, so the download is handled by whatever
		 // app views that URI.
		 dialog.setButton("确定",new DialogInterface.OnClickListener() { 
		        @Override 
		        public void onClick(DialogInterface dialog, int which) { 
		         Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_updateLink)); 
		         startActivity(myIntent);
		         dialog.dismiss(); 
		        } 
		      }); 
		 // With force "1" the second button finishes this activity, so an unsupported version
		 // cannot go on using the home screen.
		 dialog.setButton2(butonstr,new DialogInterface.OnClickListener() { 
			 public void onClick(DialogInterface dialog, int which) { 
				 if(force.equals("1"))
					 HomePageAct.this.finish();
				 else
					 dialog.dismiss();  
			 } 
			 }); 
         
		 dialog.show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        //设置菜单xml文件
        inflater.inflate(R.menu.menu_homepage, menu);
        m_menu=menu;
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for unhandled items, leaving them to the default handling.
		boolean b=false;
        switch(item.getItemId()){
	        case R.id.menu_recommend:
	        	UiUtils.recommand(HomePageAct.this, username);
	        	b=true;
	        break;
	        case R.id.menu_help:
	        	UiUtils.helpDialog(SResources.HELP_HOMEPAGE, HomePageAct.this);
	        	b=true;
	        break;
	        case R.id.menu_findnewedition:
	        	// The header flag must be set before begineGet, so the reply reaches mHandler as
	        	// headers in the form CMDFindNewVersion expects.
	        	HttpEngine.getHttpEngine().setReturnHeader();
	        	String url=SResources.HOST_NAME+SResources.LINK_KEuGetNewVersion;
	        	HttpEngine.getHttpEngine().begineGet(url, MResources.CMDFindNewVersion, mHandler, this, true);
				b=true;
	        	break;
	        case R.id.menu_search_user:
	        	Intent intent = new Intent();
	    		intent.setClass(this, SearchUserAct.class);
	    		this.startActivity(intent);
	        	b=true;
		        break;
	        case R.id.menu_clear:
	    		m_wb.clearCache(true);
	    		Toast.makeText(HomePageAct.this, "清除成功！！！", Toast.LENGTH_SHORT).show();
	    		b=true;
	    		break;
	        case R.id.menu_logoff:
	        	// Logging off returns to LoginAct, tagged as coming from the home page, stops the
	        	// service and finishes; the exit item below asks first and also stops location
	        	// updates.
	        	Intent intent1=new Intent(this, LoginAct.class);
				Bundle extras=new Bundle();
				extras.putString("from", "homepage");
				intent1.putExtras(extras);
	        	HomePageAct.this.startActivity(intent1);
	        	stopService(new Intent(this, NotifyingService.class));
	        	HomePageAct.this.finish();
	        	b=true;
	        	break;
	        case R.id.menu_logout:
	        	AlertDialog dialog = new AlertDialog.Builder(HomePageAct.this).setTitle(R.string.topic_name).setMessage("确定要退出同行客软件吗？")
		         .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
		        	 public void onClick(final DialogInterface dialog, int which) { 
		        		 dialog.dismiss();
		        		 stopService(new Intent(HomePageAct.this, NotifyingService.class));
		        		 UiUtils.stopLocation();
		        		 HomePageAct.this.finish();
		        	 } 
		         }).setNegativeButton("取消", new DialogInterface.OnClickListener() { 
			        @Override 
			        public void onClick(DialogInterface dialog, int which) { 
			        	dialog.dismiss(); 
			        } 
		         }).create(); 
		         dialog.show();
	        	b=true;
	        	break;
	        case R.id.menu_taobaopush:
	        	String turl=SResources.HOST_NAME+SResources.LINK_KEuTaobaoPushUrl;
	        	turl=UiUtils.addHeadsToUrl(turl, HomePageAct.this);
	        	Intent intent2 = new Intent();
	    		Bundle bundle=new Bundle();
	    		bundle.putString("url", turl);
	    		intent2.setClass(HomePageAct.this, TaobaoPushAct.class);
	    		intent2.putExtras(bundle);
	    		HomePageAct.this.startActivity(intent2);
	    		b=true;
	    		break;
	        case R.id.menu_mianze:
	        	Dialog dialog1 = new AlertDialog.Builder(HomePageAct.this).setTitle("免责声明").setMessage(R.string.mianze).create();
	        	dialog1.show();
	        	b=true;
	        	break;
	        case R.id.menu_about:
	        	String about_str=getString(R.string.ABOUTME1)+SResources.K_VERSION+getString(R.string.ABOUTME2);
        		Dialog dialog2 = new AlertDialog.Builder(HomePageAct.this).setTitle("关于").setMessage(about_str).create();
        		dialog2.show();
	        	b=true;
	        	break;
        }
        return b;
    }
	
	void refreshStatus(){
		// Runs only while no custom status is set. It reads the city name from the preferences of
		// getCurUserName, not the username field, and shows either the city or a prompt to set
		// one.
		if(!statusSeted==true){
			SharedPreferences sf=getSharedPreferences(getString(R.string.LOGIN_SETTING)+"_"+UiUtils.getCurUserName(HomePageAct.this), Context.MODE_PRIVATE);
			String str=sf.getString(getString(R.string.cityname), "");
			if(str!=null&&str.length()>0)
				m_tvstatus.setText("我目前在"+str);
			else if(str!=null)
				m_tvstatus.setText("未能获取您的位置，点击右侧设置");
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if(keyCode==KeyEvent.KEYCODE_BACK){
        	// Back sends the whole task to the background instead of finishing, so the home screen
        	// and its page survive until the user returns.
        	this.moveTaskToBack(true);
        	flag = true;
        }
        else{
        	flag=super.onKeyDown(keyCode, event);
        }
        return flag;
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Expects a non-null Intent carrying a "str" extra. The autoget value switches back to the
		// location-based status, while any other text is saved as the user's status and locks it
		// with statusSeted; either way the page reloads afterwards.
		if ( requestCode == SET_STATUS && resultCode == RESULT_OK) {
			Bundle b=data.getExtras();
			String str=(String)b.get("str");
			if(str.equals(SetStatusAct.autoget)){
				HomePageAct.statusSeted=false;
				refreshStatus();
			}
			else{
				m_tvstatus.setText(str);
				m_editor.putString(getString(R.string.Status), str);
				m_editor.commit();
				HomePageAct.statusSeted=true;
			}
    		if(isFirstRefresh){
    			m_wb.setWebChromeClient(new WebChromeClientView(HomePageAct.this));
    			isFirstRefresh=false;
    		}
			m_wb.reload();
		}
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		// Lets the menu bar lay itself out again after rotation; Android calls this only for
		// configuration changes the activity declares it handles.
		MenueBar_extendView mb=(MenueBar_extendView)HomePageAct.this.findViewById(R.id.mb);
		if(mb!=null)
			mb.adaptScreen();
	super.onConfigurationChanged(newConfig); 
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The status is read again on each resume, so changes saved in other screens appear here,
		// and refreshStatus is then applied on top.
		String status=m_mysettings.getString(getString(R.string.Status), "");
        if(status!=null&&status.length()>2)
        	m_tvstatus.setText(status);
        refreshStatus();
	}
}
