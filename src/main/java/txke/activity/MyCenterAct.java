/*
 * Hosts a personal center screen: a WebView showing server pages for the signed-in user, framed by
 * a native header with avatar, nickname, level stars and status line, and a five-button menu bar.
 * Every navigation inside the page goes through webViewClient. It adds request heads to host URLs,
 * tracks which list (friends, follows or fans) is showing in m_style, and turns txke links into
 * native dialogs and activities. Actions such as follow, add or delete friend, delete post and
 * change password are sent as GETs through HttpEngine with a command code and m_handler, whose
 * handleMessage parses the XML reply and shows a toast. The status line comes from per-user
 * preferences and is refreshed on every resume unless HomePageAct.statusSeted is true.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

public class MyCenterAct extends Activity {
	WebView m_wb;
	MenueBar_extendView m_bar;
	SharedPreferences  m_settings;
	/**
	 * Preferences file named after LOGIN_SETTING plus the username read from login_setting; it
	 * holds this user's saved status, written through m_editor.
	 */
	SharedPreferences m_mysettings;
	SharedPreferences.Editor m_editor; //用于修改该信息
	
	final static int friendstyle=0; //style 有三种 0：我的好友 /1：我的关注 /2：我的粉丝
	final static int followstyle=1;
	final static int fanstyle=2;
	/**
	 * Which list page the WebView shows, one of the three style constants, or -1 when none has
	 * been detected; it picks the menu built for txke action-list links.
	 */
	int m_style=-1;  
	
	/**
	 * User name and decoded nickname from the last action-list link, kept in fields so the dialog
	 * item callbacks can still read them after the link handler has returned.
	 */
	String m_actionname=null;
	String m_nikename=null;
	
	/**
	 * Holds the typed new password until the server replies, when parseEditPasswordResult may
	 * store it.
	 */
	private String m_modPass=""; //Edit password use
	Menu m_menu;
	ArrayList<HashMap<String, Object>> m_friends;
	/**
	 * Static flag set true in onCreate and false in onDestroy, so other code can tell whether an
	 * instance currently exists.
	 */
	public static boolean isexsist=false;
	
	TextView m_tvstatus=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycenter);
		isexsist=true;
		
		m_wb=(WebView)findViewById(R.id.WebView);
		
		// The page to open comes from the "link" extra; a missing or empty value falls back to the
		// current user's own home page.
		Bundle bundle=this.getIntent().getExtras();
		String url=null;
		if(bundle!=null)
			url=bundle.getString("link");
		if(url==null||url.length()<1)
			url=SResources.HOST_NAME+SResources.LINK_KEuOtherHomePageUrl+"?username="+UiUtils.getCurUserName(this);
		
		// Only the friends list is recognised from the start URL; indexOf must be above 0, so the
		// link text has to appear after the start of the URL.
		if(url.indexOf(SResources.LINK_KEuGetMyFriends)>0)
			m_style=friendstyle;
		
		// Heads are only added to URLs on the app's own host, so outside pages load as given.
		if(isHostUrl(url))
			url=UiUtils.addHeadsToUrl(url, this);
		
		m_wb.loadUrl(url);
		
		m_wb.setWebViewClient(webViewClient);
		m_wb.setWebChromeClient(new WebChromeClientView(this));
		
		m_bar = (MenueBar_extendView)findViewById(R.id.mb);
		// Icons are given in button order, so index 0 is the menu, 1 back, 2 home, 3 forward and 4
		// refresh in the listeners below.
		m_bar.init(new int[] { R.drawable.caidan, R.drawable.back,
				R.drawable.home, R.drawable.forward, R.drawable.f5 });
		
		//为menubar按钮加监听
		m_bar.getButton(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyCenterAct.this.openOptionsMenu();
			}
		});

		m_bar.getButton(2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Home clears the WebView cache first, then offers a ChoiceDialog of destinations
				// for the personal center.
				m_wb.clearCache(true);
				ChoiceDialog jd = new ChoiceDialog(MyCenterAct.this,
						ChoiceDialog.CD_PERSONALCENTER);
				jd.show();
			}
		});
		m_bar.getButton(1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_wb.goBack();
			}
		});
		m_bar.getButton(3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_wb.canGoForward())
					m_wb.goForward();
			}
		});
		m_bar.getButton(4).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_wb.reload();
			}
		});
				
		//获取文件对象
		m_settings = this.getSharedPreferences("login_setting", Context.MODE_PRIVATE);
		String username=m_settings.getString(getString(R.string.Username), "");
		
		m_mysettings=this.getSharedPreferences(getString(R.string.LOGIN_SETTING)+"_"+username, Context.MODE_PRIVATE);
		m_editor=m_mysettings.edit();
			
		String gender=m_settings.getString(getString(R.string.Gender), "");
		ImageView iv=(ImageView)findViewById(R.id.ImageView_home_head);
		// Only the stored value 男 switches to the boy head; any other or missing gender keeps the
		// image from the layout.
		if(gender!=null&&gender.equals("男"))
			iv.setImageResource(R.drawable.home_boy);
		
        ImageButton ib=(ImageButton)findViewById(R.id.ImageButton_setstatus);
        ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MyCenterAct.this,SetStatusAct.class);
				Bundle ex =new Bundle();
				
				intent.putExtras(ex);
				// The result arrives in onActivityResult with request code SET_STATUS, where the
				// chosen status is shown and saved.
				startActivityForResult(intent, SET_STATUS);  
			}
        });
        ib.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					ib.setImageResource(R.drawable.home_editp);
				else if(event.getAction()== MotionEvent.ACTION_UP)
					ib.setImageResource(R.drawable.home_editn);
				// Returning false lets the click listener still fire; this listener only swaps the
				// pressed and normal images.
				return false;
			}
        });
 
	   //发表新鲜事
	   ImageButton ib1=(ImageButton)findViewById(R.id.ImageButton_publicpiao);
       ib1.setBackgroundColor(Color.TRANSPARENT);
       ib1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog is given m_handler, which has a case for CMDPublicBlog replies.
				PublicPiaoDialog pb=new PublicPiaoDialog(MyCenterAct.this,m_handler);
				pb.show();
				
			}
        });
       ib1.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					ib1.setImageResource(R.drawable.home_publicpiaop);
				else if(event.getAction()== MotionEvent.ACTION_UP)
					ib1.setImageResource(R.drawable.home_publicpiaon);
				return false;
			}
        });
	
		m_tvstatus=(TextView)findViewById(R.id.TextView_home_status);
		m_tvstatus.setTextColor(Color.GRAY);
		String status=m_mysettings.getString(getString(R.string.Status), "");
		// A saved status of two characters or fewer is ignored, and the call below may replace the
		// text with the city line unless a manual status was set.
		if(status!=null&&status.length()>2){
			m_tvstatus.setText(status);
		}
		refreshStatus();
		
		TextView tv=(TextView)findViewById(R.id.TextView_home_username);
		
		String nickname=m_settings.getString(getString(R.string.Nickename), "");
		if(nickname!=null&&nickname.length()>0)
			tv.setText(nickname);
		else
			tv.setText(UiUtils.getCurUserName(this));
		tv.setTextColor(Color.BLACK);
		
		int level=0;
		// An empty or non-numeric level leaves 0, so no star lights up; a level of 3 lights stars
		// one to three.
		try{level=Integer.parseInt(m_settings.getString(getString(R.string.Level), ""));}catch(NumberFormatException nfe){}
		int []stars=new int[5];
		stars[0]=R.id.ImageView_star1;
		stars[1]=R.id.ImageView_star2;
		stars[2]=R.id.ImageView_star3;
		stars[3]=R.id.ImageView_star4;
		stars[4]=R.id.ImageView_star5;
		
		for (int i = 0; i < level; i++) {
			ImageView star = (ImageView) findViewById(stars[i]);
			star.setImageResource(R.drawable.home_starlight);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.menu_mycenter, menu);
		m_menu=menu;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String link=null;
		switch(item.getItemId())
		{
		// The four list and info items share one path: pick the page and list style, add the
		// current username and request heads, then load it in the WebView.
		case R.id.menu_myinfo:
		case R.id.menu_myfriend:
		case R.id.menu_myfollow:
		case R.id.menu_myfans:
				if(item.getItemId()==R.id.menu_myfriend){
					link=SResources.HOST_NAME+SResources.LINK_KEuGetMyFriends;
					m_style=friendstyle;
				}
				else if(item.getItemId()==R.id.menu_myfans){
					link=SResources.HOST_NAME+SResources.LINK_KEuGetMyFans;
					m_style=fanstyle;
				}
				else if(item.getItemId()==R.id.menu_myfollow){
					link=SResources.HOST_NAME+SResources.LINK_KEuGetMyFollows;
					m_style=followstyle;
				}
				else if(item.getItemId()==R.id.menu_myinfo)
					link=SResources.HOST_NAME+SResources.LINK_KEuGetMyInfo;
	
				if(link==null)
					return true;
				// Heads are added without the isHostUrl check because every link here starts with
				// HOST_NAME.
				link+="?username="+UiUtils.getCurUserName(this);
				link=UiUtils.addHeadsToUrl(link, this);
				m_wb.loadUrl(link);
				return true;
			case R.id.menu_search_user:
					Intent intent=new Intent();
					intent.setClass(this, SearchUserAct.class);
					startActivity(intent);
					return true;
			case R.id.menu_sendpiao:
				    PublicPiaoDialog pb=new PublicPiaoDialog(MyCenterAct.this,m_handler);
					pb.show();
					return true;
			case R.id.menu_editpassword:
					LayoutInflater factory=LayoutInflater.from(this);
					final View editView=factory.inflate(R.layout.dialog_editpassword, null);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("修改密码").setView(editView);
					
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
						   EditText et=(EditText)editView.findViewById(R.id.edit_password);
						   m_modPass=String.valueOf(et.getText());
						   // Passwords shorter than three characters only raise a toast; the
						   // dialog closes and nothing is sent.
						   if(m_modPass==null||m_modPass.length()<3){
								Toast.makeText(MyCenterAct.this, "密码长度不能小于3！！！", Toast.LENGTH_SHORT).show();	
						   }
						   else{
							   String url=SResources.HOST_NAME+SResources.LINK_KEuPasswordEditUrl;
							   try {
								// The password is URL-encoded so characters such as & or spaces
								// survive in the query string; UTF-8 is always supported, so the
								// catch is not expected to run.
								url+="?pass="+URLEncoder.encode(m_modPass, "UTF-8");
							    } catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							    }
						    
							   // The reply reaches m_handler under CMDEDITPASSWORD and is handed
							   // to parseEditPasswordResult.
							   HttpEngine.getHttpEngine().begineGet(url, MResources.CMDEDITPASSWORD, m_handler, MyCenterAct.this,true);				
						   }
					   }
					});
					
					builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int whichButton) {
						   dialog.dismiss();
						   }
					});
					
					Dialog dia=builder.create();
					dia.show();
				return true;   //end of 修改密码
			case R.id.menu_help:
				UiUtils.helpDialog(SResources.HELP_PERSONALCENTER, this);
				return true;
		}
		return false;
	}
	
	
	


      /**
       * Request code for SetStatusAct, checked again in onActivityResult.
       */
      private final int SET_STATUS=1; 
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(requestCode==SET_STATUS&&resultCode==RESULT_OK){    //保存返回的状态
				String str=(String) data.getExtras().get("str");
				// Any status other than SetStatusAct.autoget marks the status as set by hand,
				// which makes refreshStatus stop overwriting it with the city line.
				HomePageAct.statusSeted=!str.equals(SetStatusAct.autoget);
				m_tvstatus.setText(str);
				// Saved under the Status key of the per-user file, which onCreate reads back next
				// time.
				m_editor.putString(getString(R.string.Status), str);
				m_editor.commit();
			}
	   }
	 
	 @Override
	 protected void onDestroy() {
		super.onDestroy();
		 isexsist=false;
	 }
	 
	 @Override
	 protected void onResume() {
		super.onResume();
		// Runs on each return to the screen so a city found while away replaces the status line.
		refreshStatus();
	 }
		
	 /**
	  * Opens OtherHomePageAct with the user and nickname plus a viewinfourl pointing at that
	  * user's info page, while gotoOtherHomepage passes only the username.
	  */
	 private void viewOthersInfo(String username,String nikename){
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			bundle.putString("username", username);
			bundle.putString("nikename", nikename);
			intent.setClass(this,OtherHomePageAct.class );
			String url=SResources.HOST_NAME+SResources.LINK_KEuGetMyInfo;
		  	url+="?username="+username;
		  	bundle.putString("viewinfourl", url);
			intent.putExtras(bundle);
			startActivity(intent);
	 }
	 
	 /**
	  * Starts a private message screen; the keys here are user and nikname, not the username and
	  * nikename used by the other helpers, and isfriend is always false.
	  */
	 private void sendMessage(String username,String nikename){
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("user", username);
				bundle.putString("nikname", nikename);
				bundle.putBoolean("isfriend", false);
				intent.setClass(this,MessageContentAct.class );
				intent.putExtras(bundle);
				startActivity(intent);
	 }
		
	 private void gotoOtherHomepage(String username){
			Bundle bundle=new Bundle();
			Intent intent=new Intent();
			bundle.putString("username", username);
			intent.setClass(this, OtherHomePageAct.class);
			intent.putExtras(bundle);
			startActivity(intent);
	}
	 
		//定义WebViewClient
		private WebViewClient webViewClient = new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("---------", url);	
				// http links are loaded in place rather than handed to the system, and the URL
				// sets m_style so a later action-list link shows the matching menu; any other page
				// keeps the previous style.
				if (url.startsWith("http")) {
					if(isHostUrl(url))
						url=UiUtils.addHeadsToUrl(url,MyCenterAct.this);  //为url加上相应的头
					view.loadUrl(url);
					if(url.indexOf(SResources.LINK_KEuGetMyFriends)>0)
						m_style=friendstyle;
					else if(url.indexOf(SResources.LINK_KEuGetMyFollows)>0)
						m_style=followstyle;
					else if(url.indexOf(SResources.LINK_KEuGetMyFans)>0)
						m_style=fanstyle;
				} 
				else if(url.startsWith("txke")){
					String []txke=UiUtils.paserTxkeHref(url);            //解析txke链接：产品/动作/参数
					// Only the personal homepage and piao blog products are handled; links for
					// other products do nothing.
					if(txke[0].equals(SResources.PRODUCT_personalhomepage)){
						if(txke[1].equals(SResources.Action_actionlist)){ //当点击的action是操作列表
				     	    AlertDialog.Builder builder=new AlertDialog.Builder(MyCenterAct.this);
				     	    
				     	    String user="",nike="";
				     	    
				     	    // The parameter has the form user#nickname; for alice#A%20B the user
				     	    // is alice and the nickname decodes to A B. With no # or a # at index
				     	    // 0 the whole parameter becomes the user and the nickname stays empty.
				     	    if(txke[2].indexOf("#")>0){
				     	    	user=txke[2].substring(0, txke[2].indexOf("#"));
				     	    	nike=txke[2].substring(txke[2].indexOf("#")+1, txke[2].length());
				     	    	try {
									nike=URLDecoder.decode(nike, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
				     	    }
				     	    else{
				     	    	user=txke[2];
				     	    }
				     	        
							m_actionname=user;
							m_nikename=nike;

							// Friend list actions: 0 home page, 1 follow with mode=0, 2 delete
							// friend through the friend URL with mode=1, 3 profile, 4 private
							// message.
							if(m_actionname!=null&&m_style==friendstyle){
								builder.setTitle("好友列表");
								String []strs={"进入好友的主页","关注该好友","删除该好友","查看资料","私信TA"};
								builder.setItems(strs, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										if(item==0){
											gotoOtherHomepage(m_actionname);
										}
										else if(item==1){
											String url;
											url=SResources.HOST_NAME+SResources.LINK_KEuPiaoFollowUrl;
											url+="?mode=0"+"&id="+m_actionname;
											HttpEngine.getHttpEngine().begineGet(url, MResources.CMDFOLLOW, m_handler, MyCenterAct.this,true);
				
										}
										else if(item==2){
											String url;
											url=SResources.HOST_NAME+SResources.LINK_KEuPiaoFriendUrl;
											url+="?id="+m_actionname+"&mode=1";
											HttpEngine.getHttpEngine().begineGet(url, MResources.CMDDELCONTACT, m_handler, MyCenterAct.this,true);
										}
										else if(item==3)
											viewOthersInfo(m_actionname, m_nikename);
										else if(item==4)
											sendMessage(m_actionname,m_nikename);
									 }});
							}
							else if(m_actionname!=null&&m_style==fanstyle){
								// Fan list actions differ from the friend list at index 2, which
								// adds the fan as a friend with mode=0 under CMDAddFriend.
								builder.setTitle("粉丝列表");
								String []strs={"进入该粉丝的主页","关注该粉丝","加为好友","查看资料","私信TA"};
								builder.setItems(strs, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										if(item==0){
											gotoOtherHomepage(m_actionname);
										}
										else if(item==1){
											String url;
											url=SResources.HOST_NAME+SResources.LINK_KEuPiaoFollowUrl;
											url+="?mode=0"+"&id="+m_actionname;
											HttpEngine.getHttpEngine().begineGet(url, MResources.CMDFOLLOW, m_handler, MyCenterAct.this,true);
				
										}
										else if(item==2){
											String url;
											url=SResources.HOST_NAME+SResources.LINK_KEuPiaoFriendUrl;
											url+="?id="+m_actionname+"&mode=0";
											HttpEngine.getHttpEngine().begineGet(url, MResources.CMDAddFriend, m_handler, MyCenterAct.this,true);
										}
										else if(item==3)
											viewOthersInfo(m_actionname, m_nikename);
										else if(item==4)
											sendMessage(m_actionname,m_nikename);
									 }});
							}
							else if(m_actionname!=null&&m_style==followstyle){
								// Follow list actions: index 1 cancels the follow with mode=1
								// under CMDCANCELFOLLOW, index 2 adds a friend with mode=0.
								builder.setTitle("关注列表");
								String []strs={"进入此人的主页","取消关注","加为好友","查看资料","私信TA"};
								builder.setItems(strs, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										if(item==0){
											gotoOtherHomepage(m_actionname);
										}
										else if(item==1){
											String url;
											url=SResources.HOST_NAME+SResources.LINK_KEuPiaoFollowUrl;
											url+="?mode=1"+"&id="+m_actionname;
											HttpEngine.getHttpEngine().begineGet(url, MResources.CMDCANCELFOLLOW, m_handler, MyCenterAct.this,true);
				
										}
										else if(item==2){
											String url;
											url=SResources.HOST_NAME+SResources.LINK_KEuPiaoFriendUrl;
											url+="?id="+m_actionname+"&mode=0";
											HttpEngine.getHttpEngine().begineGet(url, MResources.CMDAddFriend, m_handler, MyCenterAct.this,true);
										}
										else if(item==3)
											viewOthersInfo(m_actionname, m_nikename);
										else if(item==4)
											sendMessage(m_actionname,m_nikename);
									 }});
							}
						builder.create().show();
						
					    }   //end of actionlist
						else if(txke[1].equals(SResources.Action_view)){    //当点击的action是查看
							Intent intent=new Intent();
							Bundle bundle =new Bundle();
							String user="",nike="";
							if (txke[2].indexOf("#") > 0) {
								user = txke[2]
										.substring(0, txke[2].indexOf("#"));
								nike = txke[2].substring(
										txke[2].indexOf("#") + 1,
										txke[2].length());
								try {
									nike = URLDecoder.decode(nike, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							} else {
								user = txke[2];
							}
							bundle.putString("username", user);
							bundle.putString("nikename", nike);
							
							intent.setClass(MyCenterAct.this, OtherHomePageAct.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
					else if (txke[0].equals(SResources.PRODUCT_piaoblog)
							&& txke[1].equals(SResources.Action_delpiao)) {
						// Delete asks for confirmation first; the post id is the link parameter
						// and the request goes out with mode=2 as CMDDelBlog, whose success
						// reloads the page.
						new AlertDialog.Builder(MyCenterAct.this).setTitle(
								R.string.topic_name).setMessage("确定要删除本条漂博？").setPositiveButton(
								"确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										String url = SResources.HOST_NAME
												+ SResources.LINK_KEuPiaoWriteUrl;
										url += "?mode=2&id=" + txke[2];
										HttpEngine.getHttpEngine()
												.begineGet(url, MResources.CMDDelBlog, m_handler,
														MyCenterAct.this, true);
									}
								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								}).create().show();
					}
					else if (txke[0].equals(SResources.PRODUCT_piaoblog)
							&& txke[1].equals(SResources.Action_public)) {
						new PublicPiaoDialog(MyCenterAct.this, m_handler).show();
					}
				}
				// Always true, so the WebView never loads a URL itself; links with any other
				// scheme are dropped.
				return true;
		}
	};
	 
	 /**
	  * Matches the URL against HOST_NAME on a boundary: with a host H, the URLs H, H/page and H?x
	  * match but Hx does not. A host ending in / only needs a prefix match, and an empty or null
	  * host matches nothing.
	  */
	 private boolean isHostUrl(String url){
		 String host=SResources.HOST_NAME;
		 if(url==null||host==null||host.length()<1)
			 return false;
		 if(host.endsWith("/"))
			 return url.startsWith(host);
		 return url.equals(host)||url.startsWith(host+"/")||url.startsWith(host+"?");
	 }
	 
	 void refreshStatus(){
		 // Once a status has been set by hand the city line is not shown, until onActivityResult
		 // clears the flag with the autoget value.
		 if(HomePageAct.statusSeted)
			 return;
		 
		 // The city comes from the per-user file named by UiUtils.getCurUserName.
		 String userPrefName=getString(R.string.LOGIN_SETTING)+"_"+ UiUtils.getCurUserName(this);
	     SharedPreferences curPref=this.getSharedPreferences(userPrefName, Context.MODE_PRIVATE);
	     
		 String str=curPref.getString(getString(R.string.cityname), "");
		 // A stored city gives 我目前在 plus the city; an empty one gives a prompt to set the
		 // location.
		 if(str!=null&&str.length()>0)
		       m_tvstatus.setText("我目前在"+str);
		 else if(str!=null)
		       m_tvstatus.setText("未能获取您的位置，点击右侧设置");
	 }
	 
	   @Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Back on the user's home page or one of the list pages leaves through the default
				// handling; from any other page it returns to the home page and the key is
				// consumed.
				if ((keyCode == KeyEvent.KEYCODE_BACK)&&m_wb!=null) {
					String url=m_wb.getUrl();
					
					if(url!=null&&(url.startsWith(SResources.HOST_NAME+SResources.LINK_KEuOtherHomePageUrl)||
							 url.startsWith(SResources.HOST_NAME+SResources.LINK_KEuGetMyFriends)||
							   url.startsWith(SResources.HOST_NAME+SResources.LINK_KEuGetMyFans)||
							   url.startsWith(SResources.HOST_NAME+SResources.LINK_KEuGetMyFollows)||
							   url.startsWith(SResources.HOST_NAME+"/3g20/piao/getpiaolist.html"))){
						
						return super.onKeyDown(keyCode, event);
					}
					else{
						String syUrl=SResources.HOST_NAME+SResources.LINK_KEuOtherHomePageUrl+"?username="+UiUtils.getCurUserName(this);
						syUrl = UiUtils.addHeadsToUrl(syUrl, this);
						m_wb.loadUrl(syUrl);
					}
					return true;
				} else
					return super.onKeyDown(keyCode, event);
		}
		
	 private Handler m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.what is the command code passed with each begineGet in this class, and -20
				// carries an error text in msg.obj.
				switch (msg.what) {
				case MResources.CMDAddFriend:   //加为好友
				case MResources.CMDDELCONTACT:  //删除好友
				case MResources.CMDFOLLOW:  //添加关注
				case MResources.CMDCANCELFOLLOW:  //取消关注
				case MResources.CMDPublicBlog:
				case MResources.CMDDelBlog:   //删除漂博
					// The reply is XML whose result element carries an error attribute; 0 means
					// success, anything else shows the text of the first msg element.
					String str=(String) msg.obj;
					Document root=UiUtils.getDoc(str, MyCenterAct.this);
					NodeList resultnode=root.getElementsByTagName("result");
					
					String errortag="error";
					String errorcode=resultnode.item(0).getAttributes().getNamedItem(errortag).getNodeValue();

				    if(errorcode.equals("0")){
				    	Toast.makeText(MyCenterAct.this, "操作成功！！！", Toast.LENGTH_SHORT).show();
				    	// Only a deleted post reloads the page so it disappears from the list; the
				    	// other actions just show the toast.
				    	if(msg.what==MResources.CMDDelBlog)
				    		m_wb.reload();
				    }
				    else{
				    	 String noticeStr = root.getElementsByTagName("msg").item(0).getFirstChild().getNodeValue();
						 Toast.makeText(MyCenterAct.this,noticeStr, Toast.LENGTH_SHORT).show();	
					}
				    break;
				case MResources.CMDEDITPASSWORD:   //修改密码
					parseEditPasswordResult(String.valueOf(msg.obj));
					break;
				case -20:   //出错
					Toast.makeText(getBaseContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		@Override
	    public void onConfigurationChanged(Configuration newConfig) {
			// Re-lays out the menu bar for the new screen size before the framework handles the
			// change.
			MenueBar_extendView mb = (MenueBar_extendView) findViewById(R.id.mb);
			if (mb != null)
				mb.adaptScreen(); 
			super.onConfigurationChanged(newConfig);
		}

		private void parseEditPasswordResult(String result) {
			// An empty reply gives no usable answer, so only a generic failure toast is shown and
			// nothing is stored.
			if(result==null||result.length()<1) {
				Toast.makeText(MyCenterAct.this,"修改密码有误，请稍候再试！！！", Toast.LENGTH_SHORT).show();	
				return;
			}
			
		    Document root=UiUtils.getDoc(result, this);
			NodeList resultnode=root.getElementsByTagName("result");
			String msg = root.getElementsByTagName("msg").item(0).getFirstChild().getNodeValue();
			String errortag="error";
			String errorcode=resultnode.item(0).getAttributes().getNamedItem(errortag).getNodeValue();
		    
		    // On success both the shared LOGIN_SETTING file and the per-user file are updated, and
		    // the server's msg text is toasted in both branches.
		    if(!errorcode.equals("0")){
		    	Toast.makeText(MyCenterAct.this,msg, Toast.LENGTH_SHORT).show();		    	
		    }
		    else{
		    	SharedPreferences pubsettings = this.getSharedPreferences(
						getString(R.string.LOGIN_SETTING), Context.MODE_PRIVATE);
				SharedPreferences.Editor pubEditor = pubsettings.edit();
				// The new password is kept only where the user asked to remember it.
				if(pubsettings.getBoolean("rem_password", false))
					pubEditor.putString(getString(R.string.Password),m_modPass);
				pubEditor.commit();
			   
				// The per-user file name is built the same way as in refreshStatus, from
				// LOGIN_SETTING and UiUtils.getCurUserName.
				String username = UiUtils.getCurUserName(this);
				String userPrefName=getString(R.string.LOGIN_SETTING)+"_"+username;
				SharedPreferences perPref=this.getSharedPreferences(userPrefName, Context.MODE_PRIVATE);
		        SharedPreferences.Editor pereditor = perPref.edit();              
				if(perPref.getBoolean("rem_password", false))
					pereditor.putString(getString(R.string.Password),m_modPass);
				pereditor.commit(); 
				
				Toast.makeText(MyCenterAct.this,msg, Toast.LENGTH_SHORT).show();	
		    }
		}
}
