/*
 * Lists the notifications saved for the current user and opens the screen each one points to. On
 * creation it cancels the pending status-bar notification, reads the per-user notification file,
 * parses each item into an ItemBase, and shows their titles in a ListView. m_notifyList and
 * m_nofifyStrs are filled in the same order, so one list position indexes both. A click turns the
 * item's stored name/command/data string into an Intent. The options menu can delete the file and
 * empty the list.
 */
package txke.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import txke.datastore.ItemBase;
import txke.engine.FileEngine;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;

public class NotifyCenterAct extends Activity {
	private NotificationManager mNM;
	/**
	 * The layout id doubles as the notification id, so the cancel call in onCreate removes the
	 * notification posted under that same id.
	 */
	private static int MOOD_NOTIFICATIONS = R.layout.homepage;
	MenueBar_extendView m_bar = null;
    private ArrayList<ItemBase> m_notifyList = null;
    private ArrayList<String> m_nofifyStrs = null;
    private ArrayAdapter<String> m_adapter = null;
    
    private String m_filePath = null;
    private String m_username = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.notifycenter);
        
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNM.cancel(MOOD_NOTIFICATIONS);
        
        m_username = UiUtils.getCurUserName(this);	
        // Notifications are stored per account, under the app's files directory in a folder named
        // after the current user.
        m_filePath = this.getFilesDir()+File.separator+m_username
        		+File.separator+SResources.REC_NotifyList;
        
        m_bar = (MenueBar_extendView)findViewById(R.id.mb);
        m_bar.init(new int[]{R.drawable.caidan,R.drawable.menubar_back});
        m_bar.getButton(0).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				NotifyCenterAct.this.openOptionsMenu();
			}});
        m_bar.getButton(1).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NotifyCenterAct.this.finish();
			}
        });
        
        //从通知里取内容
        m_notifyList = new ArrayList<ItemBase>();
        m_nofifyStrs = new ArrayList<String>();
        // Parsing must run before the titles are copied, since it is what fills m_notifyList from
        // the file; a missing or empty file leaves both lists empty.
        parseNotification();
        if(m_notifyList != null){
        	for(int i = 0; i < m_notifyList.size(); i++){
        		ItemBase tmp = m_notifyList.get(i);
        		m_nofifyStrs.add(tmp.title);
        	}
        }
        m_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, m_nofifyStrs);
        ListView listview = (ListView)findViewById(R.id.lv_notify);
        listview.setAdapter(m_adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is valid for m_notifyList because the adapter's strings were added
				// in m_notifyList order.
				ItemBase item = m_notifyList.get(position);
				performClick(item);
			}});
    }
	//点击某条通知的响应
	private void performClick(ItemBase item){
		if(item != null){
			String resstr = item.extendInfo;
			if(resstr == null || resstr.length()<1)
				return;
			// Splits extendInfo at its first two slashes into action, command and data, and any
			// further slashes stay in data. For example "A/B/u#n%20m" gives action A, command B
			// and data "u#n%20m".
			int position = resstr.indexOf("/");
			String action = resstr.substring(0, position);
			resstr = resstr.substring(position+1);
			position = resstr.indexOf("/");
			String command = resstr.substring(0, position);
			resstr = resstr.substring(position+1);
			String data = resstr;
			if(action.equals(SResources.PRODUCT_PiaoMsg)){
				if(command.equals(SResources.Action_view)){
					Intent intent = new Intent();
					intent.setClass(this, Message_mainAct.class);
					Bundle bundle = new Bundle();
					bundle.putString("from", "notifycenter");
					intent.putExtras(bundle);
					this.startActivity(intent);
				}
			}
			else if(action.equals(SResources.PRODUCT_personalhomepage)){
				if(command.equals(SResources.Action_view)){
					Intent intent = new Intent();
					intent.setClass(this, OtherHomePageAct.class);
					Bundle bundle = new Bundle();
					String nike = "";
					String user = "";
					// Data of the form user#nick is split at the first '#', and the nickname is
					// URL-decoded, so "u#n%20m" gives user "u" and nickname "n m". With no '#', or
					// a '#' at index 0, the whole data is the user name and the nickname stays
					// empty.
					if(data.indexOf("#") > 0){
						user = data.substring(0, data.indexOf("#"));
						nike = data.substring(data.indexOf("#")+1, data.length());
						try {
							nike = URLDecoder.decode(nike, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else
						user = data;
						
					bundle.putString("username", user);
					bundle.putString("nikename", nike);
					intent.putExtras(bundle);
					this.startActivity(intent);
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.menu_notifycenter, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case R.id.menu_clear_notifies:
			// Deleting the saved file as well as the in-memory lists keeps the cleared
			// notifications from returning when the activity is reopened.
			FileEngine.delete(m_filePath);
			m_notifyList.clear();
			m_nofifyStrs.clear();
			m_adapter.clear();
			break;
		default:
			// Returning false leaves menu items this activity does not handle to other handlers.
			result = false;
			break;
		}
		return result;
	}
	
	/**
	 * 从通知中解析内容
	 */
    private void parseNotification(){
    	String notify = FileEngine.read(m_filePath);
    	if(notify == null || notify.length()<1)
    		return;
	    // Each item element yields one entry, and the list is cleared first so that parsing again
	    // does not append duplicates.
	    NodeList nodlist = UiUtils.getDoc(notify, this).getElementsByTagName("item");
	    if(nodlist != null){
	    	m_notifyList.clear();
	    	for(int i=0; i<nodlist.getLength(); i++){
	    		Element itemElement = (Element) nodlist.item(i);
	    		Element elmentBody = (Element)itemElement.getElementsByTagName("body").item(0);
	    		Element elmentView = (Element)itemElement.getElementsByTagName("view").item(0);
    			ItemBase item = new ItemBase();
            	// An empty body leaves the title empty, as ItemBase starts it.
            	if(elmentBody.getFirstChild() != null)
            		item.title = elmentBody.getFirstChild().getNodeValue();
            	//view
            	if(elmentView != null){
    				String tmp = "";
    				Node nameattr = elmentView.getAttributes().getNamedItem("name");
    				if(nameattr != null && nameattr.getNodeValue() != null)
    					tmp+=nameattr.getNodeValue();
    				// A slash is appended after the name and after the command even when an
    				// attribute is missing, so the string always holds at least two slashes for
    				// performClick to split on; e.g. name="a" with only data="b" gives "a//b".
    				tmp+="/";
    				Node commandattr = elmentView.getAttributes().getNamedItem("command");
    				if(commandattr != null && commandattr.getNodeValue() != null)
    					tmp+=commandattr.getNodeValue();
    				tmp+="/";
    				Node dataattr = elmentView.getAttributes().getNamedItem("data");
    				if(dataattr != null && dataattr.getNodeValue() != null)
    					tmp+=dataattr.getNodeValue();
            		item.extendInfo = tmp;
            	}
            	m_notifyList.add(item);
	    	}
	    }
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Lets the menu bar lay itself out for the new screen size before the base class handles
		// the change.
		MenueBar_extendView mb = (MenueBar_extendView) findViewById(R.id.mb);
		if (mb != null)
			mb.adaptScreen();
		super.onConfigurationChanged(newConfig);
	}
}
