/*
 * Splash screen that shows a progress view while deciding where a user goes first. A Timer ticks
 * every 300 ms on its own thread, bumps m_process and posts messages to mHandler, which repaints
 * the StartView and, once the count reaches m_processmax, opens LoginAct. On the very first launch
 * the count limit is large and a finduser request runs instead; its reply, handled on the main
 * thread, stores the returned account in shared preferences and opens LoginAct, or opens
 * ManualRegisterAct when the reply carries an error. Failed requests show a retry dialog that
 * repeats the finduser request.
 */
package txke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.StartView;

public class Start extends Activity
{
	Timer m_timer;
	StartView m_startView = null;
	/**
	 * Tick counter written by the timer thread and read by the handler when repainting.
	 */
	int m_process = 0;
	boolean m_isFirst = true;
	/**
	 * Tick count that ends the splash; at 300 ms per tick the first-launch value is never reached
	 * in practice, so the finduser reply or the dialog decides navigation.
	 */
	int m_processmax = 100000;
	
	static final int DIALOG_FAIL = 1;
	
	SharedPreferences m_settings = null;
	SharedPreferences.Editor m_editor = null;
	static final String Login_Setting = "login_setting";
	static final String tag_first = "tag_first";
	static final String key_isfirst = "key_isfirst";
	static final int cmd_finduser = 1000;
	
	private AlertDialog mProgressDialog;
	
	
	private Handler mHandler = new Handler() 
	{
		public void handleMessage( Message msg ) 
		{	
			// Message codes: -20 request failure, 1 progress tick, 2 splash finished, cmd_finduser
			// reply body in obj.
			switch( msg.what ) 
			{
				// 请求出错
				case -20:
				{
					// 淘宝统计请求的失败不提示
					if(msg.arg1 != MResources.CMDUPLOADTTID)
					{
						Log.i("erro----->", (String)msg.obj);
						Toast.makeText(getBaseContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
						showDialog(DIALOG_FAIL);
					}
					break;
				}
				// 更新进度
				case 1: 
				{
					// Reads m_process directly rather than a value carried in the message, so a
					// repaint shows the latest count.
					m_startView.setProcess(m_process);
					break;
				}	
				// 进度结束
				case 2:
				{
					Intent intent = new Intent();
					intent.setClass(Start.this, LoginAct.class);
					startActivity(intent);
					Start.this.finish();
					break;
				}
				case cmd_finduser: 
				{
					// The first-launch flag is cleared as soon as any finduser reply arrives,
					// before it is parsed, so the next launch takes the short path even if this
					// reply reports an error.
					m_editor.putBoolean(key_isfirst, false);
					m_editor.commit();
					Log.i("http----->", "finduser response received");
					paserUser((String)msg.obj);
					break;
				}
			}
		}
	};
	private void paserUser(String xml){
		Document doc = UiUtils.getDoc(xml, this);
		NodeList result =null;
		result = doc.getElementsByTagName("result");
		Intent intent = new Intent();
		// The first result element's error attribute decides the route: any value other than "0"
		// goes to manual registration with from=start in the extras.
		if(!result.item(0).getAttributes().getNamedItem("error").getNodeValue().equals("0")){
			intent.setClass( Start.this, ManualRegisterAct.class );
			Bundle extras = new Bundle();
			extras.putString("from", "start");
			intent.putExtras(extras);
			startActivity(intent);
			Start.this.finish();
		}else{
				Log.i("username--->", (result.item(0).getAttributes().getNamedItem("error").getNodeValue() +""));
				// Username, password and lianghao are each read from the first child text of the
				// first element with that tag and saved under keys taken from string resources.
				m_editor.putString( getString(R.string.Username), doc.getElementsByTagName("username").item(0).getFirstChild().getNodeValue() );
				m_editor.putString( getString(R.string.Password), doc.getElementsByTagName("password").item(0).getFirstChild().getNodeValue() );
				m_editor.putString( getString(R.string.Lianghao), doc.getElementsByTagName("lianghao").item(0).getFirstChild().getNodeValue() );
				m_editor.commit();
				// Statistics report with cmd 1, the startup1 action, sent only after a successful
				// first lookup.
				sentTaoBaoTTID(1);
				intent.setClass( Start.this, LoginAct.class );
				startActivity( intent );
				Start.this.finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_FAIL:
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle("网络有误")
				.setMessage("网络有误，请确认网络设置正确或稍后重试！")
				.setIcon(R.drawable.icon);
				// The dialog is kept in mProgressDialog and returned for any id; the Activity's
				// managed dialogs build it once and reuse it on later showDialog calls.
				mProgressDialog = ab.create();
				mProgressDialog.setButton("重试", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						arg0.dismiss();
						// Retry repeats the same finduser request with the same command code, so
						// its reply goes through the same handler path.
						String url = SResources.HOST_NAME + SResources.LINK_KEuLoginFindUserUrl;				
						HttpEngine.getHttpEngine().begineGet( url, 
								cmd_finduser, 
								mHandler, 
								Start.this, 
								false );
					}
				});
				
				mProgressDialog.setButton2("退出", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						arg0.dismiss();
						Start.this.finish();
					}
				});
				break;
		}
		return mProgressDialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		m_settings = getSharedPreferences(Login_Setting, MODE_PRIVATE);
		m_editor = m_settings.edit();
		m_isFirst = m_settings.getBoolean(key_isfirst, true);
		if (!m_isFirst)
		{
			// Returning users get a limit of 5 ticks: the first tick fires at 1 ms, then 301, 601,
			// 901, 1201, so LoginAct opens after about 1.2 seconds.
			m_processmax = 5;
			sentTaoBaoTTID(0);
		}
		else{
			String url = SResources.HOST_NAME + SResources.LINK_KEuLoginFindUserUrl;				
			HttpEngine.getHttpEngine().begineGet( url, 
					cmd_finduser, 
					mHandler, 
					Start.this, 
					false );
		}
		
		m_startView = new StartView(this, m_process);
		setContentView( m_startView );
		
		
		m_timer = new Timer();
		m_timer.scheduleAtFixedRate(new MyTask(), 1, 300);
	}
	
	
	@Override
	protected void onDestroy()
	{
		// Cancelling here stops ticks posting to a handler whose activity has gone.
		m_timer.cancel();
		super.onDestroy();
	}
	
	// 0: startup, 1: startup1, 2: login1
	private void sentTaoBaoTTID(int cmd){
		// Any cmd other than 1 or 2 reports startup; the URL carries TTID, IMEI, IMSI and the
		// action, and its failures are muted by the -20 branch.
		String cmd_str = "startup";
		if(cmd == 1){
			cmd_str = "startup1";
		}else if(cmd == 2){
			cmd_str = "login1";
		}
		String start_url = "http://m.taobao.com/syscheck.htm?ttid=" + SResources.TTID  + "&imei=" +UiUtils.getIMEI(this) + "&imsi=" +UiUtils.getIMSI(this)+ "&clt_act=" + cmd_str;
		HttpEngine.getHttpEngine().begineGet(start_url, MResources.CMDUPLOADTTID, mHandler, this, false);
	}
	
	private class MyTask extends TimerTask
	{
		public void run()
		{
			m_process++;
			// Equality, not a range test, ends the run; stopTimer cancels the timer, so the count
			// never passes the limit.
			if (m_process == m_processmax)
			{
				stopTimer();
			}
			
			Message message = new Message();
			message.what = 1;
			mHandler.sendMessage(message);
		}
	}
	
	void stopTimer()
	{
		// Cancel before posting code 2, so only one transition to LoginAct is queued from the
		// timer.
		m_timer.cancel();
		
		Message message = new Message();
		message.what = 2;
		mHandler.sendMessage(message);
	}
}
