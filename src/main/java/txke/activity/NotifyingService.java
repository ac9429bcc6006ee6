/*
 * Runs a background polling loop that turns a server-side notification list into status-bar
 * notifications. onCreate loads per-user preferences and deletes the cached list file when it is
 * older than outDate hours, then starts a worker thread running mTask. That loop wakes every 5
 * seconds until onDestroy opens mCondition. On the first tick and every 120th after it,
 * fetchNotifications downloads the list, stores the session and location headers, refills
 * m_notifyList and merges the response into the cache file. On the other ticks showNotification
 * posts the next item.
 */
package txke.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import txke.datastore.ItemBase;
import txke.engine.FileEngine;
import txke.engine.HttpThread;
import txke.resource.SResources;
import txke.tools.Base64;
import txke.tools.UiUtils;

public class NotifyingService extends Service {
	/**
	 * One fixed notification id is used for every post, so each notify replaces the previous one
	 * and onDestroy's cancel removes whichever is showing.
	 */
	private static int MOOD_NOTIFICATIONS = R.layout.homepage;
	private NotificationManager mNM;
	private SharedPreferences m_curPref = null;
	private ConditionVariable mCondition;
	private ArrayList<ItemBase> m_notifyList;
	/**
	 * Starts from the shared HttpThread value and is written back there whenever a response
	 * carries a new session header.
	 */
	private String x_sid = HttpThread.x_sid;
	private String m_username;
	private String m_basicStr;
	private int m_curNotifyIndex = 0;
	private Editor m_editor;
	/**
	 * The systs and perts values are sent as query parameters, refreshed from the list element of
	 * each response, and persisted so the next service instance resumes from them.
	 */
	private String m_systs = "";
	private String m_perts = "";
	private String m_filePath;
	private boolean isConnectHttp=false;
	/**
	 * Cache lifetime in hours. 12*3600*1000 is 43,200,000 ms, which still fits in an int before it
	 * is added to the long file time.
	 */
	private int outDate=12;
	// Polls the server every 120 ticks, otherwise shows the next pending notification
	private Runnable mTask = new Runnable() {
		public void run() {
			// Each tick is one 5000 ms block timeout, so with count starting at 0 the first tick
			// fetches and later fetches come about every 600 s. block returns true only once
			// onDestroy opens the condition, which ends the loop and stops the service.
			int count=0;
			do {
				if(!isConnectHttp){
					if(count%120==0){
						fetchNotifications();
					}else{
						showNotification();
					}
				}
				count++;
			}while (!mCondition.block(5000));
			NotifyingService.this.stopSelf();
		}
	};

	
	@Override
	public void onCreate() {
		m_notifyList=new ArrayList<ItemBase>();
		m_username = UiUtils.getCurUserName(this);
		m_basicStr=UiUtils.getBasicStr(this);
		String userPrefName = getString(R.string.LOGIN_SETTING) + "_"
					+ m_username;
		m_curPref = this.getSharedPreferences(userPrefName, MODE_PRIVATE);
		 m_editor = m_curPref.edit();
		m_systs = m_curPref.getString(getString(R.string.notifysysts), "");
		m_perts = m_curPref.getString(getString(R.string.notifyperts), "");
		m_filePath=getFilesDir()+File.separator+m_username+File.separator+SResources.REC_NotifyList;
		long filetime=FileEngine.getlastModified(m_filePath);
		// For example, a file modified 13 hours ago fails the check and is deleted, so the next
		// merge starts from the fresh response alone.
		if(outDate*3600*1000+filetime<System.currentTimeMillis())
		{
			FileEngine.delete(m_filePath);
		}
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Thread notifyingThread = new Thread(mTask, "NotifyingService");// Start up the thread running the service.
        // The condition variable must exist before the thread starts, because the loop calls block
        // on it after its first tick.
        mCondition = new ConditionVariable(false);
        notifyingThread.start();
	}
	
	
	@Override
    public void onDestroy() {
        
		mNM.cancel(MOOD_NOTIFICATIONS);
		// Opening the condition wakes the worker out of its wait so it can exit.
		mCondition.open();
      
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	
	/**
	 * Adds no transactions of its own; every code goes to Binder's default handling.
	 */
	private final IBinder mBinder = new Binder() {
       

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

	private void showNotification() {
		// Each call consumes one item. Once the index reaches the list size, nothing more is shown
		// until a fetch resets it to 0.
		if(m_notifyList==null||m_notifyList.size()<0||m_curNotifyIndex>=m_notifyList.size())
		{
			return;
		}
		ItemBase curNotify=m_notifyList.get(m_curNotifyIndex);
		m_curNotifyIndex++;
		CharSequence text = curNotify.title;
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.notify, text,
        		System.currentTimeMillis());
       
        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent=new Intent();
        intent.setClass(this, NotifyCenterAct.class);
        
        // Tapping the notification opens NotifyCenterAct, whatever item was shown.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        String str="\u60a8\u6709\u65b0\u6d88\u606f\uff0c\u8bf7\u6ce8\u610f\u67e5\u6536\uff01\uff01\uff01";
		// Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, "\u6d88\u606f\u4e2d\u5fc3", str,
                        contentIntent);
        // In Android's pattern, the first value is the delay before vibrating and the rest
        // alternate on and off, so this waits 1 s, vibrates 1 s, then pauses 1 s.
        notification.vibrate = new long[]{1000,1000,1000};
        mNM.notify(MOOD_NOTIFICATIONS,
                        notification);
	}
	
	/**
	 * Only the first list element is read. A missing attribute keeps the previous value, yet both
	 * values are committed again. Returning false on a null document or a missing list makes
	 * parseNotification keep the old items.
	 */
	private boolean parseTs(Document doc)
	{
		boolean ret=false;
		if(doc==null)
		{
			return ret;
		}
		NodeList nodlist=doc.getElementsByTagName("list");
		if(nodlist==null||nodlist.getLength()<=0)
		{
			return ret;
		}
		
		 Node systs=nodlist.item(0).getAttributes().getNamedItem("systs");
	    if(systs!=null&&systs.getNodeValue()!=null){
	    	m_systs=systs.getNodeValue();
	    }
	    Node perts=nodlist.item(0).getAttributes().getNamedItem("perts");
	    if(perts!=null&&perts.getNodeValue()!=null){
	    	m_perts=perts.getNodeValue();
	    }
	    ret=true;
		m_editor.putString(getString(R.string.notifysysts), m_systs);
		m_editor.putString(getString(R.string.notifyperts), m_perts);
		m_editor.commit();
	    return ret;
	}
	private void parseNotification(String resources)
	{	if(resources==null||resources.length()<1)
		{
			return;
		}
		Document doc=UiUtils.getDoc(resources, NotifyingService.this);
		if(!parseTs(doc))
		{
			return;
		}
		NodeList nodlist=doc.getElementsByTagName("item");
		if(nodlist==null)
		{
			return;
		}
		// Clearing happens only after the timestamps parsed, so a malformed response leaves the
		// current queue intact.
		m_notifyList.clear();
		for(int i=0;i<nodlist.getLength();i++)
		{	
			Element item=(Element)nodlist.item(i);
			Element body=(Element)item.getElementsByTagName("body").item(0);
			Element view=(Element)item.getElementsByTagName("view").item(0);
			ItemBase itembase=new ItemBase();
			if(body.getFirstChild()!=null)
			{
			itembase.title=body.getFirstChild().getNodeValue();
			}
			// extendInfo is name/command/data with absent parts left empty. For example, name "a",
			// no command and data "7" give "a//7".
			if(view!=null){
				String str="";
				Node name=view.getAttributes().getNamedItem("name");			
				 if(name!=null&&name.getNodeValue()!=null){str+=name.getNodeValue();}
				 str+="/";
				Node command=view.getAttributes().getNamedItem("command"); 
				if(command!=null&&command.getNodeValue()!=null){str+=command.getNodeValue();}
				 str+="/";
				 Node data=view.getAttributes().getNamedItem("data"); 
				 if(data!=null&&data.getNodeValue()!=null){str+=data.getNodeValue();}
				 itembase.extendInfo=str;
			}
			m_notifyList.add(itembase);
		}
		
	}

	private void fetchNotifications()
	{	try{
		  String notifyUrl = SResources.HOST_NAME+SResources.LINK_KEuGetNotifylistUrl;
		  notifyUrl += "?username=" + Uri.encode(m_username);
		  if(m_systs.length()>0){notifyUrl += "&systs=" + Uri.encode(m_systs);}
		  if(m_perts.length()>0){notifyUrl += "&perts=" + Uri.encode(m_perts);}
		  // The flag stays set for the whole request and is cleared on both the normal and the
		  // exception path.
		  isConnectHttp=true;
		  HttpClient client=new DefaultHttpClient();
		  HttpGet get = new HttpGet(notifyUrl);
		  get.setHeader("X_UniqueId",UiUtils.getIMEI(NotifyingService.this));
		  get.setHeader( "X_Version", "Android_"+ SResources.K_VERSION );
		  get.setHeader( "X_BasicStr", m_basicStr );
		  get.setHeader( "X_Sid", x_sid );
		  get.setHeader( "X_Username", m_username );
		  get.setHeader( "X_CHANNEL", SResources.K_CHANNEL );
		  HttpResponse response=client.execute(get);
		  if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
		    {
		    	get.abort();
		    }
		  InputStream is = response.getEntity().getContent();
		  String s=null;
			// 获得服务器返回的消息内容
		  if (is != null)
			{
			    // The body is copied in 128-byte chunks and decoded with the platform default
			    // charset.
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    byte[] buf = new byte[128];
				int ch = -1;
				while ((ch = is.read(buf)) != -1)
				{
					baos.write(buf, 0, ch);
				}
				s = new String(baos.toByteArray());
			}
		  ArrayList<String> headlist = UiUtils.getHeaderVelue(response.getAllHeaders(),
					SResources.HEADER_SID);
			// Only the first matching header value is used.
			if (headlist != null && headlist.size() >= 1)
			{
				x_sid = headlist.get(0);
				HttpThread.x_sid = x_sid;
			}
			ArrayList<String> loclist = UiUtils.getHeaderVelue(response.getAllHeaders(),
					SResources.HEADER_GEO);
			String strGeo = "";
			if (loclist != null && loclist.size() >= 1)
			{
				strGeo = loclist.get(0);
			}

			// The header is Base64 text that decodes to exactly four colon-separated fields: city
			// name, city id, latitude and longitude. Any other field count is ignored.
			if (strGeo != null && strGeo.length() >= 3)
			{
				String decodedGeo = new String(Base64.decode(strGeo),
					"UTF-8");
				String[] loc = decodedGeo.split(":");
				if (loc != null && loc.length == 4)
				{
					String cityname = loc[0] == null ? "" : loc[0];
					String cityid = loc[1] == null ? "" : loc[1];
					String latitude = loc[2] == null ? "" : loc[2];
					String longitude = loc[3] == null ? "" : loc[3];
					SharedPreferences curPref = this.getSharedPreferences(
							getString(R.string.LOGIN_SETTING) + "_"
									+ UiUtils.getCurUserName(this), MODE_PRIVATE);
					Editor cureditor = curPref.edit();
					cureditor.putString(getString(R.string.cityname), cityname);
					cureditor.putString(getString(R.string.cityid), cityid);
					cureditor.putString(getString(R.string.longtitude),
							longitude);
					cureditor.putString(getString(R.string.latitude), latitude);
					cureditor.commit();
				}
			}
		if(s!=null&&s.length()>0)
		{
		parseNotification(s);
		// The index resets because the list was just rebuilt, so showing starts again from its
		// first item.
		m_curNotifyIndex=0;
		unionNotifyFile(s);
	  }
		isConnectHttp=false;
		}
		catch(Exception e)
		{
		isConnectHttp=false;
		e.printStackTrace();
		}
	}
	private void unionNotifyFile(String s)
	{
		String retStr="";
		if(s==null||s.length()<1)
		{
			return;
		}
		// The response is cut before its closing list tag, and the cache is appended after its
		// first '>', which drops the cache's opening tag. For example, "<list a>X</list>" merged
		// with cache "<list b>Y</list>" writes "<list a>XY</list>", with new items ahead of cached
		// ones. With no cached content the response is written as is.
		int index = s.indexOf("</list>");
		if(index>0){
			String resFile = FileEngine.read(m_filePath);
			if (resFile != null && resFile.length() > 0)
			{
				retStr += s.substring(0,index);			
				index=resFile.indexOf(">");
				retStr += resFile.substring(index+1);
			}
			else
			{
				retStr=s;
			}
			FileEngine.write(m_filePath,retStr, false);
		}	
	}
	
	
}
