package txke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import txke.engine.FileEngine;
import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;

/**
 * Message centre screen. It shows a two-group expandable list, friends first and strangers second,
 * built from a cached friend-list XML plus the server's new-message XML. Sending, reading, adding
 * and deleting all start here, and every network reply comes back through m_handler, keyed by
 * msg.what.
 */
public class Message_mainAct extends Activity {
	MenueBar_extendView m_bar;
	AutoCompleteTextView m_autotext;//这个就是下拉的了
	private ArrayAdapter<String> m_friendlistadapter;//下拉的adapter
	MessageExpandableListAdapter mAdapter;
	ExpandableListView m_multyList = null;
	
	ArrayList<HashMap<String, Object>> m_friends;
	ArrayList<HashMap<String, Object>> m_strangers;
	
	
	List<List<HashMap<String, Object>>> m_listItem;//初始化列表
	
	ArrayList<HashMap<String,Object>> m_listFriend;
	ArrayList<HashMap<String,Object>> m_listFriendNews;
	ArrayList<HashMap<String,Object>> m_listStranger;
	String m_friendsstr,m_pathStranger,m_allmsgstr,m_strangersstr = null;
	String m_filepath;
	private static String emptyNewMsg;
	
	/**
	 * Row index captured when an add or delete request is sent. The 4089 and 4090 replies read it
	 * back, so it must still point at the same row when the reply arrives.
	 */
	int m_childDelIndex = -1;
	int m_groupDelIndex = -1;
	
	SharedPreferences curPref = null;
	/**
	 * -1 means no file time has been recorded yet; onResume reloads only once this is positive.
	 */
	private long m_lastTime= -1;
	String m_from ="";
	private int m_count = 0,m_friendcount = 0,m_strangercount=0;
	
    /**
     * Context menu item ids; they only need to differ from each other within one menu.
     */
    static private int menu_userinfo=1;
    static private int menu_delfriend=2;
    static private int menu_addfriend=3;
    
  //Handler
  	private Handler m_handler = new Handler(){
  		// The handler is created on the activity's thread, so every reply below runs on the UI
  		// thread and may touch views and lists directly.
  		@Override
  		public void handleMessage(Message msg) {
  			
  			
  			
  			switch (msg.what) {
  			// Fallback paths (-21, and -20 after its toast) rebuild from the cached friend list
  			// with no new messages. The length check skips a missing or near-empty cache.
  			// emptyNewMsg stays null until initList has run once, and initList then skips message
  			// parsing.
  			case -21:
  				if (m_friendsstr != null && m_friendsstr.length() > 10){
  					initList(m_friendsstr,emptyNewMsg);
  				}
  				break;
  			case MResources.CMDMSGSEND:
  				Toast.makeText(Message_mainAct.this.getBaseContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
  				break;
  			case MResources.CMDGETCONTACTLIST://查看好友列表成功
  				Log.i("http----->",(String) msg.obj);
  				// The friend list is cached to disk and its file time recorded, so onResume does
  				// not mistake this write for an outside change. Then new messages are requested
  				// with the last saved ts, and that reply arrives as 4095.
  				m_friendsstr = (String) msg.obj;
  				FileEngine.write(m_filepath, m_friendsstr, false);
  				m_lastTime = FileEngine.getlastModified(m_filepath);
  				
  				String url = SResources.HOST_NAME + SResources.LINK_KEuMessageTaoBaoMsgUrl + "?username=" + UiUtils.getCurUserName(Message_mainAct.this) + "&ts=" + curPref.getString(getString(R.string.messagets), "");
  				HttpEngine.getHttpEngine().begineGet(url, MResources.CMDGETMSGLIST, m_handler,Message_mainAct.this,true);
  				break;
  			case MResources.CMDGETMSGLIST:///淘宝那个消息列表
  				m_allmsgstr = (String) msg.obj;
  				
  				// Both strings are needed because initList pairs the friend list with the message
  				// list.
  				if (m_friendsstr != null && m_allmsgstr != null){
  					initList(m_friendsstr,m_allmsgstr);
  				}
				break;
  				
  			case -20:
  				Log.i("erro----->",(String)msg.obj);
  				Toast.makeText(Message_mainAct.this.getBaseContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
  				if (m_friendsstr != null && m_friendsstr.length() > 10){
  					initList(m_friendsstr,emptyNewMsg);
  				}
  				break;
  			case MResources.CMDNEWCONTACT:      //添加好友
  				String addReply = (String) msg.obj;
  				// The reply's first <result> carries an error attribute. "0" means success;
  				// otherwise the first <msg> text is shown. A reply without these elements throws
  				// here.
  				Document doc1 = UiUtils.getDoc(addReply,Message_mainAct.this);
  				NodeList node1 = doc1.getElementsByTagName("result");
  				String result ;
  				result = node1.item(0).getAttributes().getNamedItem("error").getNodeValue();
  				 if(result.equals("0"))
  				 {
  					 Toast.makeText(Message_mainAct.this, "操作成功！", Toast.LENGTH_SHORT).show();
  					 // On success the reply body becomes the new cached friend list.
  					 // m_childDelIndex was set by the add-friend menu in the strangers group, so
  					 // here it indexes m_strangers.
  					 m_friendsstr = (String) msg.obj;
  					 FileEngine.write(m_filepath, (String) msg.obj, false);
  					m_lastTime = FileEngine.getlastModified(m_filepath);
  					
  					UiUtils.refreshStrangers((String)m_strangers.get(m_childDelIndex).get("ItemTitle"),Message_mainAct.this);
  					initList(m_friendsstr,emptyNewMsg);
  				 }
  				 else
  				 {
  					 Element msgElement = (Element) doc1.getElementsByTagName("msg").item(0);
				     String noticeStr = msgElement.getFirstChild().getNodeValue();
  					 Toast.makeText(Message_mainAct.this, noticeStr, Toast.LENGTH_SHORT).show();
  				 }
  				 break;
  			case MResources.CMDDELCONTACT:           //删除好友
  				// Nothing to act on unless a delete was started from the context menu.
  				if(m_friends == null || m_childDelIndex < 0)
  				{
  					break;
  				}
  				String delReply = (String) msg.obj;
  				Document doc2 = UiUtils.getDoc(delReply,Message_mainAct.this);
  				NodeList node2 = doc2.getElementsByTagName("result");
  				String result2 ;
  				result2 = node2.item(0).getAttributes().getNamedItem("error").getNodeValue();
   				 if(result2.equals("0"))
   				 {
   					 Toast.makeText(Message_mainAct.this, "操作成功！", Toast.LENGTH_SHORT).show();
   					// The path is built from the row before that row is removed below, so this
   					// order matters. The name comes from server data, hence the check that the
   					// path stays inside the user's directory.
   					String path =  getFilesDir()+File.separator+UiUtils.getCurUserName(Message_mainAct.this)+File.separator+"message_"+m_friends.get(m_childDelIndex).get("UserName")+".xml";
   					Log.i("---->",path);
   					if (isInsideUserDir(path))
   						FileEngine.delete(path);
   					m_friends.remove(m_childDelIndex);
   					mAdapter.notifyDataSetChanged();
   					// As with 4091, the file time is recorded right after writing so onResume does
   					// not reload.
   					FileEngine.write(m_filepath, (String) msg.obj, false);
  					m_lastTime = FileEngine.getlastModified(m_filepath);
   				 }
   				 else
   				 {
   					 Element msgElement = (Element) doc2.getElementsByTagName("msg").item(0);
 				     String noticeStr = msgElement.getFirstChild().getNodeValue();
   					 Toast.makeText(Message_mainAct.this, noticeStr, Toast.LENGTH_SHORT).show();
   				 }
   				break;
  				
  			default:
  				break;
  			}
  		}
  	};
  	
    
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_main);
        
		View tv1 = findViewById(R.id.TextView_msgcount);
		((TextView) tv1).setTextColor(Color.WHITE);
        
        m_bar = (MenueBar_extendView) findViewById(R.id.mb);
        
        Bundle extras = getIntent().getExtras();
    	if(extras != null)
    	{
    		// The caller decides the bar layout: coming from the notification centre gives a back
    		// button; otherwise home and refresh.
    		m_from = extras.getString("from");
    	}
    	if(m_from != null && m_from.equals("notifycenter"))
    	{
    		m_bar.init(new int[] {R.drawable.caidan,
					R.drawable.menubar_back});
    		m_bar.getButton(0).setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				openOptionsMenu();
    			}
    		});
    		
    		m_bar.getButton(1).setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				Message_mainAct.this.finish();
    			}
    		});
    	}
    	else
    	{
    		m_bar.init(new int[] {R.drawable.caidan,
					R.drawable.home, R.drawable.f5});
    		m_bar.getButton(0).setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				openOptionsMenu();
    			}
    		});
    		
    		m_bar.getButton(1).setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				ChoiceDialog jd = new ChoiceDialog(Message_mainAct.this,ChoiceDialog.CD_PIAO);
    	    		jd.show();
    			}
    		});
    		
    		m_bar.getButton(2).setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				// Refresh starts with the friend list; its 4091 reply chains to the
    				// new-message request.
    				String url = SResources.HOST_NAME + SResources.LINK_KEuPiaoFriendUrl + "?id="+UiUtils.getCurUserName(Message_mainAct.this)+"&mode=3";
    				HttpEngine.getHttpEngine().begineGet(url, MResources.CMDGETCONTACTLIST, m_handler, Message_mainAct.this,true);
    			}
    		});
    	}
        
        
        
        //消息发送，下拉的实现
		m_friendlistadapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line);
		m_autotext = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView_msgsend);
		// Recipient names are capped at 64 characters and message text at 200 below.
		m_autotext.setFilters(UiUtils.getMaxFilter(64));
		m_autotext.setAdapter(m_friendlistadapter);
		
		ImageButton send = (ImageButton)findViewById(R.id.ImageButton_senddialog);
		send.setBackgroundColor(Color.TRANSPARENT);
		send.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	// The dialog gets the shared drop-down adapter and the current friend rows, which
            	// are null until initList has run.
            	Message_sendDialog dialog = new Message_sendDialog(Message_mainAct.this,m_handler,m_friendlistadapter,m_friends);
            	dialog.show();
            }
        });
		
		send.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageButton)v).setImageResource(R.drawable.message_startp);
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					((ImageButton)v).setImageResource(R.drawable.message_start);
				}
				// Returning false lets the click listener still fire after the pressed-image swap.
				return false;
			}
        });
		
		// Preferences are per user: the login setting name plus "_" plus the user name, opened in
		// private mode (0). They hold the last message ts.
		curPref = getSharedPreferences(getString(R.string.LOGIN_SETTING)+"_"+UiUtils.getCurUserName(this),Context.MODE_PRIVATE);
		
		m_multyList = (ExpandableListView) findViewById(R.id.ExpandableListView_massage);

        
		m_filepath =  getFilesDir()+File.separator+UiUtils.getCurUserName(this)+File.separator+SResources.REC_Messagefirendlist;
		// The cached friend list is loaded first so the fallback paths have something to show if
		// the request fails.
		m_friendsstr = FileEngine.read(m_filepath);
		m_lastTime = FileEngine.getlastModified(m_filepath);
		String url = SResources.HOST_NAME + SResources.LINK_KEuPiaoFriendUrl + "?id="+UiUtils.getCurUserName(this)+"&mode=3";
		HttpEngine.getHttpEngine().begineGet(url, MResources.CMDGETCONTACTLIST, m_handler, this,true);
		ImageButton ib_expand = (ImageButton)findViewById(R.id.ib_showlist);
		ib_expand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(!m_autotext.isPopupShowing()){
					m_autotext.showDropDown();
				}else{
					m_autotext.dismissDropDown();
				}

			}
		});
		
		final ImageButton sendmsg = (ImageButton) findViewById(R.id.ImageButton_sendmsg);
		final EditText et = (EditText) findViewById(R.id.EditText_messagetext);
		et.setFilters(UiUtils.getMaxFilter(200));
		sendmsg.setBackgroundColor(Color.TRANSPARENT);
		sendmsg.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					sendmsg.setImageResource(R.drawable.message_sendp);
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					sendmsg.setImageResource(R.drawable.message_sendn);
				}
				return false;
			}
        });
		
		sendmsg.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	// Both recipient and text must be non-empty; otherwise the click does nothing.
            	if (et.getText() == null || 
            			et.getText().length() <= 0 ||
            			m_autotext.getText().toString() == null ||
            			m_autotext.getText().toString().length() <= 0){
            		return;
            	}
            	// A friend picked from the drop-down is shown by title; the message goes to their
            	// user name.
            	String to = m_autotext.getText().toString();
            	for (int i = 0; m_friends != null && i < m_friends.size(); i++) {
            		if (to.equals(m_friends.get(i).get("ItemTitle"))) {
            			to = (String) m_friends.get(i).get("UserName");
            			break;
            		}
            	}
            	// Recipient and content are HTML-escaped so characters like < and & stay text
            	// inside this hand-built XML. The id and ts elements are sent empty.
            	String str = "<message>" +
            			"<from>"+UiUtils.getCurUserName(Message_mainAct.this)+"</from>" +
            			"<to>"+TextUtils.htmlEncode(to)+"</to>" +
            			"<created>"+getCurTime()+"</created>" +
            			"<content>" +
            			TextUtils.htmlEncode(et.getText().toString()) +
            			"</content>" +
            			"<id></id>" +
            			"<ts></ts>" +
            			"</message>";
            	
            	// Sending to oneself is refused locally, before any request.
            	if(!to.equals(UiUtils.getCurUserName(Message_mainAct.this))){
            		HttpEngine.getHttpEngine().beginePost(SResources.HOST_NAME + SResources.LINK_KEuMessageSubmmitUrl, str, MResources.CMDMSGSEND, m_handler,Message_mainAct.this,true);
            	}else{
            		Toast.makeText(Message_mainAct.this, "不能给自己发私信！",Toast.LENGTH_SHORT).show();
            	}
            	
            	
            }
        });
    }
    
    
    /**
     * Parses the server's new-message list. ts is read from the root element and saved before any
     * user is processed, so the next poll asks only for later messages even if parsing fails
     * further down. Unread counts are added to m_count, m_friendcount and m_strangercount; this
     * method never resets them.
     */
    private void getNewMsg(String msgs){
    		Document msgroot = UiUtils.getDoc(msgs,this);
    		NodeList listNode = msgroot.getChildNodes();
    		String ts = listNode.item(0).getAttributes().getNamedItem("ts").getNodeValue();
    		Editor cureditor = curPref.edit();
			cureditor.putString(getString(R.string.messagets), ts);
			cureditor.commit();
			Log.i("write ts->", " "+ts);
    		NodeList users = msgroot.getElementsByTagName("user");
    		
    		// Users are walked from last to first.
    		for (int i = users.getLength() - 1; i >= 0; i--) {
    			Log.i("###", users.getLength()+"");
    			// group and name are required attributes, and a missing one throws; nickname and
    			// status are optional.
    			String group = users.item(i).getAttributes().getNamedItem("group").getNodeValue();
    			String name = users.item(i).getAttributes().getNamedItem("name").getNodeValue();
    			String active = null;
    			String nickname = null;
    			if(users.item(i).getAttributes().getNamedItem("nickname") != null)
    				nickname = users.item(i).getAttributes().getNamedItem("nickname").getNodeValue();
    			
    			NodeList msg = ((Element) users.item(i)).getElementsByTagName("msglist");
    			NodeList statusNodes = ((Element) users.item(i)).getElementsByTagName("status");
    			
    			HashMap<String, Object> map = new HashMap<String, Object>();
    			if(statusNodes != null && statusNodes.getLength() > 0 && statusNodes.item(0).getFirstChild()!= null)
    				active = statusNodes.item(0).getFirstChild().getNodeValue();
    			
    			if (msg!=null && msg.getLength() > 0){
    				Node msglist = msg.item(0);
    				String count = msglist.getAttributes().getNamedItem("count").getNodeValue();
    				m_count += UiUtils.str2int(count);
    				// "system" is treated as a friend for counting and listing. Any other group
    				// adds to m_count only.
    				if(group.equals("system") || group.equals("friend"))
    					m_friendcount += UiUtils.str2int(count);
    				else if(group.equals("stranger"))
    					m_strangercount += UiUtils.str2int(count);
    				
    				NodeList msgarr = msglist.getChildNodes();
    				if (msgarr != null){
    					// Each child of <msglist> is appended (append flag true) as serialized XML
    					// to message_<name>.xml, so messages from repeated polls accumulate in
    					// that file.
    					for (int j = 0; j < msgarr.getLength(); j++) {
    						String path =  getFilesDir()+File.separator+UiUtils.getCurUserName(this)+File.separator+"message_"+name+".xml";
    						if (isInsideUserDir(path))
    							FileEngine.write(path, elementToString(msgarr.item(j)), true);
    					}
    				}
    					
    				map.put("name", name);
    				map.put("count", count);
    				if (group.equals("system") || group.equals("friend")){
    					map.put("group", "friend");
    					
    					map.put("active", active);
    					m_listFriend.add(map);
    				}else if(group.equals("stranger")){
    					map.put("group", "stranger");
    					map.put("nickname", nickname);
    					m_listStranger.add(map);
    				}
    			}else if (group.equals("friend")){
    				map.put("name", name);
    				map.put("count", null);
    				map.put("group", null);
    				map.put("active", active);
    				m_listFriend.add(map);
    			}
    		}
    		
    		View tv = findViewById(R.id.TextView_msgcount);
    		
    		((TextView) tv).setText("未读私信：" + m_count + "封");
    }
    
    /**
     * Serializes a DOM node back to XML text. It handles element (1), text (3) and CDATA (4)
     * nodes, the DOM node-type constants; any other type yields "". Text is escaped again, as
     * the parser unescaped it.
     */
    String elementToString(Node elemObj){
        String returnString="";
        if(elemObj.getNodeType() == Node.TEXT_NODE){
              returnString = TextUtils.htmlEncode(elemObj.getNodeValue());
        }else if(elemObj.getNodeType() == Node.CDATA_SECTION_NODE){
              returnString = "<![CDATA[" + elemObj.getNodeValue() + "]]>";
        }else if(elemObj.getNodeType() == Node.ELEMENT_NODE){
	         	// Attributes go through getNodeAttribute with filter "id", so the id attribute
	         	// itself is dropped from the output.
	         	returnString = "<" + elemObj.getNodeName() + getNodeAttribute(elemObj,"id") + ">";
	         	Node childNode=elemObj.getFirstChild();
	         	while(childNode!=null){
		            returnString =returnString+ elementToString(childNode);
		            try{
		            	childNode = childNode.getNextSibling();
		            }catch(Exception e){
		            	childNode=null;
		            }
	         	}
	         	returnString =returnString+ "</" + elemObj.getNodeName() + ">";
        }
        return returnString;
    }
    
   /**
    * Builds name="value" pairs. An attribute is kept only if its name is not a substring of
    * filter, so "id" also drops attributes named "i" or "d". Returns "" when none are kept,
    * otherwise the list with one leading space.
    */
   String getNodeAttribute(Node elemObj,String filter){
        String returnString="";
        String test="";
        NamedNodeMap attrs = elemObj.getAttributes() ;
        for(int i=0;i<attrs.getLength();i++){
         test = test+ attrs.item(i).getNodeName() +"=\"" +attrs.item(i).getNodeValue()  +"\" " ;
         if(attrs.item(i).getNodeValue().toLowerCase()!="null" 
         		&& attrs.item(i).getNodeValue().toLowerCase()!="" 
         		&& attrs.item(i).getNodeValue().toLowerCase()!="0" 
         		&& attrs.item(i).getNodeValue()!="false" 
         		&& filter.indexOf(attrs.item(i).getNodeName())==-1){
                returnString =returnString+ attrs.item(i).getNodeName() +"=\"" +attrs.item(i).getNodeValue()  +"\" " ;
         }
        }
        return returnString.equals("") ? "":" " +returnString  ;
    }
    
    /**
     * True only when the canonical form of path lies strictly below files/<user>/. Paths that
     * resolve elsewhere, and the user directory itself, answer false, as does any IOException.
     */
    private boolean isInsideUserDir(String path){
        try {
            String base = new File(getFilesDir(), UiUtils.getCurUserName(this)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    

    
    /**
     * Rebuilds every list from scratch. info is the friend-list XML; msgs is the new-message XML,
     * or null or short to skip it. This runs on every refresh, so the adapter and both click
     * listeners are replaced each time.
     */
    private void initList(String info,String msgs){
    	Document root = UiUtils.getDoc(info,this);
    	NodeList items = root.getElementsByTagName("item");
    	m_listItem = new ArrayList<List<HashMap<String, Object>>>();
    	
    	
		m_friends = new ArrayList<HashMap<String, Object>>();
        m_strangers = new ArrayList<HashMap<String, Object>>();
    	
		m_listFriend = new  ArrayList<HashMap<String,Object>>();
		m_listFriendNews = new  ArrayList<HashMap<String,Object>>();
		m_listStranger = new ArrayList<HashMap<String, Object>>();
		
		// A value of 5 characters or fewer is treated as no message list.
		if (msgs != null && msgs.length() > 5){
			getNewMsg(msgs);
		}
		
		// Built after getNewMsg saves a new ts, so it holds the ts just saved.
		emptyNewMsg = "<list ts=\""+curPref.getString(getString(R.string.messagets), "") + "\"></list>"; 
		
		// The system entry is always row 0 of the friends group, and the context menu relies on
		// this to skip it.
		HashMap<String, Object> sysmap = new HashMap<String, Object>();
		sysmap.put("ItemTitle", "系统信息");
		sysmap.put("UserName", "admin");
		
		for (int j = 0; j < m_listFriend.size(); j++) {
			if ("admin".equals(m_listFriend.get(j).get("name"))){
				sysmap.put("ItemImage", R.drawable.message_new);
				sysmap.put("ItemLianghao", "您有" + m_listFriend.get(j).get("count") + "条系统未读信息！");
				sysmap.put("count", m_listFriend.get(j).get("count"));
			}
		}
		if(sysmap.get("ItemLianghao") == null) 
			sysmap.put("ItemLianghao", "系统收件人：admin");
		
		m_friends.add(sysmap);
		
		
		for (int i = 0; i < items.getLength(); i++) {
			Element node = (Element) items.item(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			String username = node.getElementsByTagName("id").item(0).getFirstChild().getNodeValue();

			boolean isnew = false;
			String text = "";
			// Matches this friend against the parsed message rows. A null or "0" count leaves the
			// row unmarked, while the status text is appended either way.
			for (int j = 0; j < m_listFriend.size(); j++) {
				Object name = m_listFriend.get(j).get("name");
				if (name != null && username.equals(name)){
					String count = (String) m_listFriend.get(j).get("count");
					if (count != null && !count.equals("0")){
						map.put("ItemImage", R.drawable.message_new);
						map.put("count", m_listFriend.get(j).get("count"));
						text = "您有" + m_listFriend.get(j).get("count") + "条未读信息！";
						isnew = true;
					}
					String active = (String) m_listFriend.get(j).get("active");
					if(active != null)
						text += active;
					
				}
			}
			map.put("ItemLianghao", text);
			
			String str = node.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();
			map.put("ItemTitle", str);
			map.put("UserName", username);
			
			// Friends with unread messages are inserted at index 1, just after the system row, so
			// each later one lands above the earlier ones.
			if(isnew)
				m_friends.add(1,map);
			else
				m_friends.add(map);
		}
		
		// The stranger file holds bare "<id>name:nickname</id>" entries with no root, so the text
		// is wrapped in <strangerlist> before parsing. Every entry must contain a colon; the id is
		// the text before the first one.
		m_pathStranger =  getFilesDir()+File.separator+UiUtils.getCurUserName(this)+File.separator+SResources.REC_MessageStrangerlist;
		String strangersstr = FileEngine.read(m_pathStranger);
		m_strangersstr="";
		// 6 characters or fewer counts as an empty file.
		if(strangersstr != null && strangersstr.length() > 6){
			m_strangersstr =  "<strangerlist>" + strangersstr + "</strangerlist>";
			Document strangerroot = UiUtils.getDoc(m_strangersstr, this);
			NodeList idnicks = strangerroot.getElementsByTagName("id");
			
			String[]	ids = new String[idnicks.getLength()];
			for (int i = 0; i < idnicks.getLength(); i++) {
				String str = idnicks.item(i).getFirstChild().getNodeValue();
				ids[i] = str.substring(0, str.indexOf(":"));
			}
			// Strangers who now appear in the friend list are cut out of the stored string, one
			// whole <id>…</id> entry each.
			for (int i = 0; i < ids.length; i++) {
				for (int j = 0; j < m_friends.size(); j++) {
					Log.i(ids[i] + "  -  ",(String)m_friends.get(j).get("UserName") + "");
					if (ids[i].equals(m_friends.get(j).get("UserName"))){
						Log.i(ids[i] + "  +  ",strangersstr+":"+"<id>" + m_friends.get(j).get("UserName") + "</id>");
						String tempstr = "<id>" + ids[i] + ":";
						int start = strangersstr.indexOf(tempstr);
						if (start >= 0){
							tempstr = strangersstr.substring(start);
							tempstr = tempstr.substring(0, tempstr.indexOf("</id>")+"</id>".length());
							Log.i("...", tempstr);
							strangersstr = strangersstr.replace(tempstr, "");
						}
						Log.i(ids[i] + "  +  ",strangersstr);
					}
				}
			}
			
			// Strangers seen in this message batch but not yet stored are prepended. When there is
			// no nickname, the colon is followed by nothing.
			for (int i = 0; i < m_listStranger.size(); i++) {
				boolean isnew = true;
				for (int j = 0; j < ids.length; j++) {
					if (ids[j].equals(m_listStranger.get(i).get("name")))
						isnew = false;
				}
				
				if (isnew){
					if(m_listStranger.get(i).get("nickname") != null && ((String) m_listStranger.get(i).get("nickname")).length() > 0)
						strangersstr = "<id>"+m_listStranger.get(i).get("name") + ":" + m_listStranger.get(i).get("nickname") + "</id>" +strangersstr;
					else
						strangersstr = "<id>"+m_listStranger.get(i).get("name") + ":" + "</id>" +strangersstr;
				}
			}

			// The file is rewritten in full with the merged entries.
			FileEngine.write(m_pathStranger, strangersstr, false);
			m_strangersstr =  "<strangerlist>" + strangersstr + "</strangerlist>";
		}else{
			// With no usable file, it is created from this batch's strangers alone.
			if(m_listStranger.size() > 0) {
				String str = "";
                for (int i = 0; i < m_listStranger.size(); i++) {
                    if (m_listStranger.get(i).get("nickname") != null && ((String) m_listStranger.get(i).get("nickname")).length() > 0)
                        str += "<id>" + m_listStranger.get(i).get("name") + ":" + m_listStranger.get(i).get("nickname") + "</id>";
                    else
                        str += "<id>" + m_listStranger.get(i).get("name") + ":" + "</id>";
                }

                FileEngine.write(m_pathStranger, str, false);
                m_strangersstr = "<strangerlist>" + str + "</strangerlist>";
            }
		}
		if (m_strangersstr != null && m_strangersstr.length() > 5){
			Log.i("ss-->>",m_strangersstr);
			Document strangerroot = UiUtils.getDoc(m_strangersstr, this);
			NodeList idnicks = strangerroot.getElementsByTagName("id");
			
			String[]	ids = new String[idnicks.getLength()];
			String[]	nicks = new String[idnicks.getLength()];
			for (int i = 0; i < idnicks.getLength(); i++) {
				// Example: "u1:Tom" gives id "u1" and title "Tom"; "u1:" gives an empty nickname,
				// so the title falls back to the id.
				String str = idnicks.item(i).getFirstChild().getNodeValue();
				ids[i] = str.substring(0, str.indexOf(":"));
				nicks[i] = str.substring(str.indexOf(":")+1, str.length());
			}
			
			for (int i = 0; i < ids.length; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				boolean isnew = false;
				
				for (int j = 0; j < m_listStranger.size(); j++) {
					Object name = m_listStranger.get(j).get("name");
					if (name != null && ids[i].equals(name)){
						map.put("ItemImage", R.drawable.message_new);
						map.put("ItemLianghao", "您有" + m_listStranger.get(j).get("count") + "条未读信息！");
						map.put("count", m_listStranger.get(j).get("count"));
						isnew = true;
					}else if (!isnew){
						map.put("ItemLianghao", "点击查看记录");
					}
				}
				
				if (nicks[i] != null && nicks[i].length() >0)
					map.put("ItemTitle", nicks[i]);
				else
					map.put("ItemTitle", ids[i]);
				
				
				map.put("UserName", ids[i]);
				
				// Strangers with new messages go to the top of their group.
				if (isnew)
					m_strangers.add(0,map);
				else
					m_strangers.add(map);
			}
		}
		
		// Order matters: index 0 is friends and index 1 strangers. This matches the adapter's two
		// groups and the group checks in the click and menu handlers.
		m_listItem.add(m_friends);
		m_listItem.add(m_strangers);

		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		Map<String, String> curGroupMap = new HashMap<String, String>();
		groupData.add(curGroupMap);
		curGroupMap.put("mode", "好友列表");
		curGroupMap.put("info", "暂时没有新信息");
		
		Map<String, String> curGroupMap2 = new HashMap<String, String>();
		groupData.add(curGroupMap2);
		curGroupMap2.put("mode", "陌生人列表");
		curGroupMap2.put("info", "暂时没有新信息");
		
		mAdapter = new MessageExpandableListAdapter();
		m_multyList.setAdapter(mAdapter);
		registerForContextMenu(m_multyList);
		
		m_multyList.setOnGroupClickListener(new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Opening a group clears its unread badge; returning false keeps the default
                // expand/collapse.
                if(groupPosition == 0){
                    m_friendcount = 0;
                }
                if(groupPosition == 1){
                    m_strangercount = 0;
                }

                return false;
            }
        });

		m_multyList.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				if(groupPosition == 0){
					String user =  (String)m_friends.get(childPosition).get("UserName");
					String nicheng = (String)m_friends.get(childPosition).get("ItemTitle");
					
					String s = user + "";
						Log.i("^^",s+"  "+nicheng);
					
					View tv1 = null;
					if (user != null ){
						// Only rows marked new are updated. The unread text becomes "消息已阅  " plus
						// whatever followed "未读信息", and the row's count leaves m_count. Example:
						// "您有3条未读信息！" becomes "消息已阅  ！" and m_count drops by 3.
						if( m_friends.get(childPosition).get("ItemImage") != null){
							String text = "消息已阅  ";
							String str = (String)m_friends.get(childPosition).get("ItemLianghao");
							if(str.indexOf("未读信息") >= 0)
								str  = str.substring(str.indexOf("未读信息")+"未读信息".length());
							if(str != null)
								text += str;
							m_friends.get(childPosition).remove("ItemLianghao");
							m_friends.get(childPosition).put("ItemLianghao", text);
							m_friends.get(childPosition).remove("ItemImage");
							String count = (String)m_friends.get(childPosition).get("count");
							if(count != null && count.length()>0)
							{
								m_count = m_count - UiUtils.str2int(count);
								tv1 = findViewById(R.id.TextView_msgcount);
								((TextView) tv1).setText("未读私信：" + m_count +"封");
							}
							
							mAdapter.notifyDataSetChanged();
						}
						Intent intent = new Intent(Message_mainAct.this,MessageContentAct.class);
						Bundle bd = new Bundle();
						bd.putString("user", user);
						bd.putString("nikname", nicheng); //显示昵称用
						bd.putBoolean("isfriend", true);
						intent.putExtras(bd);
						startActivity(intent);
					}
				}else if (groupPosition == 1){
				
					if( m_strangers.get(childPosition).get("ItemImage") != null){
						m_strangers.get(childPosition).remove("ItemLianghao");
						m_strangers.get(childPosition).put("ItemLianghao", "消息已阅");
						m_strangers.get(childPosition).remove("ItemImage");
						String count = (String)m_strangers.get(childPosition).get("count");
						if(count != null && count.length() > 0)
						{
							m_count = m_count - UiUtils.str2int(count);
							View tv1 = findViewById(R.id.TextView_msgcount);
							((TextView) tv1).setText("未读私信：" + m_count +"封");
						}
						mAdapter.notifyDataSetChanged();
					}
					Intent intent = new Intent(Message_mainAct.this,MessageContentAct.class);
					Bundle bd = new Bundle();
					String stranger = (String)m_strangers.get(childPosition).get("UserName");
					if (stranger != null)
						bd.putString("user", stranger);
					bd.putString("nikname", (String)m_strangers.get(childPosition).get("ItemTitle"));
					bd.putBoolean("isfriend", false);
					intent.putExtras(bd);
					startActivity(intent);
				}
				// Returning false lets the list handle the click as well.
				return false;
			}
		});
		
		// The recipient drop-down is refilled with friend display titles, the system row included.
		m_friendlistadapter.clear();
		for (int i = 0; i < m_friends.size(); i++) {
			m_friendlistadapter.add((String)m_friends.get(i).get("ItemTitle"));
		}
    }
    

	/**
	 * Always two groups. Children come straight from m_listItem, which initList fills before
	 * creating this adapter.
	 */
	public class MessageExpandableListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mChildInflater;
		private LayoutInflater mGroupInflater;
		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();

		MessageExpandableListAdapter() {
			mChildInflater = (LayoutInflater) Message_mainAct.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mGroupInflater = (LayoutInflater) Message_mainAct.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			Map<String, String> curGroupMap = new HashMap<String, String>();
			groupData.add(curGroupMap);
			curGroupMap.put("mode", "好友列表");
			curGroupMap.put("info", "暂时没有新信息");
			
			Map<String, String> curGroupMap2 = new HashMap<String, String>();
			groupData.add(curGroupMap2);
			curGroupMap2.put("mode", "陌生人列表");
			curGroupMap2.put("info", "暂时没有新信息");
		}

		public View getGroupView(int position, boolean flag, View view,
				ViewGroup viewgroup) {
			// Appends the group's unread count when positive, e.g. "好友列表(2封未读)". A new view is
			// inflated on every call; the passed-in view is not reused.
			View v = mGroupInflater.inflate(android.R.layout.simple_expandable_list_item_1, null);
			if(position == 0 && m_friendcount > 0)
				((TextView) v.findViewById(android.R.id.text1)).setText(groupData.get(position).get(
					"mode") + "("+ m_friendcount+"封未读)");
			else if(position == 1 && m_strangercount > 0)
				((TextView) v.findViewById(android.R.id.text1)).setText(groupData.get(position).get(
						"mode") + "("+ m_strangercount+"封未读)");	
			else
				((TextView) v.findViewById(android.R.id.text1)).setText(groupData.get(position).get(
					"mode"));
			v.setBackgroundResource(R.drawable.message_banner);
			return v;
		}

		public boolean hasStableIds() {
			return false;
		}

		class ExpandableListHolder {
			ImageView appIcon;
			TextView appInfo;
			TextView appInfo1;
		}

		public View getChildView(int i, int j, boolean flag, View view,
				ViewGroup viewgroup) {
			View v = mChildInflater.inflate(R.layout.list_message, null);

			// Rows without ItemImage hide the new-message icon.
			Object itemImage = m_listItem.get(i).get(j).get("ItemImage");

			if (itemImage == null) {
				((ImageView) v.findViewById(R.id.ItemImage)).setVisibility(View.GONE);
				
			}
			((TextView) v.findViewById(R.id.ItemTitle)).setText((String) m_listItem.get(i).get(j).get("ItemTitle"));
			((TextView) v.findViewById(R.id.ItemLianghao)).setText((String) m_listItem.get(i).get(j).get("ItemLianghao"));
			return v;
		}

		public boolean isChildSelectable(int i, int j) {
			return true;
		}

		/**
		 * Items and ids are unused by this screen. Every id is 0, so hasStableIds must stay false.
		 */
		public Object getChild(int i, int j) {
			return null;
		}

		public long getChildId(int i, int j) {
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return m_listItem.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int arg0) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		@Override
		public long getGroupId(int arg0) {
			return 0;
		}
	}
    
    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		//menu
		android.view.MenuInflater infla=getMenuInflater();
		infla.inflate(R.menu.menu_message_main, menu);
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.menu_help:
			UiUtils.helpDialog(SResources.HELP_MESSAGE,this);
			break;
		case R.id.menu_search_user:
			Intent intent = new Intent();
			intent.setClass(Message_mainAct.this, SearchUserAct.class);
			startActivity(intent);
			return true;
		case R.id.menu_resivenewmsg:
			// Without a cached friend list (under 10 characters), the friend list is fetched first
			// and chains to the message fetch. Otherwise messages are fetched directly with the
			// saved ts.
			if(m_friendsstr == null || m_friendsstr.length() < 10){
				String url = SResources.HOST_NAME + SResources.LINK_KEuPiaoFriendUrl + "?id="
				+ UiUtils.getCurUserName(this) + "&mode=3";
				HttpEngine.getHttpEngine().begineGet(url,
				MResources.CMDGETCONTACTLIST, m_handler, this,true);
			}else{
				String url = SResources.HOST_NAME + SResources.LINK_KEuMessageTaoBaoMsgUrl + "?username=" + UiUtils.getCurUserName(Message_mainAct.this) + "&ts=" + curPref.getString(getString(R.string.messagets), "");
				HttpEngine.getHttpEngine().begineGet(url, MResources.CMDGETMSGLIST, m_handler,Message_mainAct.this,true);
			}
			return true;
		case R.id.menu_delallstrangers:
			String pathStranger =  getFilesDir()+File.separator+UiUtils.getCurUserName(this)+File.separator+SResources.REC_MessageStrangerlist;
			String strangersstr = FileEngine.read(pathStranger);
			if(strangersstr != null && strangersstr.length() > 6){
				// Walks the stored entries in order, deleting each stranger's message file, and
				// then deletes the list itself. Each
				// pass drops the text up to the first "</id>", so every <id> needs a closing </id>
				// after it.
				while(strangersstr.indexOf("<id>") >= 0){
					String name = strangersstr.substring(strangersstr.indexOf("<id>") + "<id>".length() , strangersstr.indexOf("</id>"));
					// entries are stored as "id:nickname"
					String[] names = name.split(":");
					name = names[0];
					String path =  getFilesDir()+File.separator+UiUtils.getCurUserName(this)+File.separator+"message_"+name+".xml";
					if (isInsideUserDir(path))
						FileEngine.delete(path);
					strangersstr = strangersstr.substring(strangersstr.indexOf("</id>")+"</id>".length(),strangersstr.length());
				}
				FileEngine.delete(pathStranger);
	
				// Empties the strangers group in place. m_strangers is the same list the adapter
				// reads through m_listItem.
				int size = m_strangers.size();
				for (int i = 0; i < size; i++) {
					m_strangers.remove(0);
				}
				mAdapter.notifyDataSetChanged();
				Toast.makeText(Message_mainAct.this.getBaseContext(), "操作成功", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			return false;
		}
		return true;
	}
	  
    
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        final int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        
        // Only child rows get a menu: friends offer info and delete, strangers offer info and add.
        if(groupPos == 0){
        
	        if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
	        	
	            menu.setHeaderTitle("Sample menu");
	            menu.add(Menu.NONE, menu_userinfo, Menu.NONE, "查看好友信息");
	            menu.add(Menu.NONE, menu_delfriend, Menu.NONE, "删除该好友");
	        }
        }
        else if(groupPos == 1)
        {
        	if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
        	
	            menu.setHeaderTitle("Sample menu");
	            menu.add(Menu.NONE, menu_userinfo, Menu.NONE, "查看资料");
	            menu.add(Menu.NONE, menu_addfriend, Menu.NONE, "添加好友");
	        }
        }
    }


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		boolean returnVar = false;
		
		if(ExpandableListView.getPackedPositionType(info.packedPosition)==ExpandableListView.PACKED_POSITION_TYPE_CHILD){
			final int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			final int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			String tmpName;
			if(groupPos == 0)
			{
				// childPos 0 is the system row, which can be neither viewed nor deleted from here.
				if(childPos > 0)
				{
					if(item.getItemId() == menu_delfriend )
	            	{
	            		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.topic_name).setMessage("确定要删除这位好友？").setPositiveButton("确定",
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {

	                                	dialog.dismiss();
	                                	// Set only once the delete is confirmed, just before the
	                                	// request, so the 4089 reply acts on the row chosen here.
	                                	m_childDelIndex = childPos;
	                            		HttpEngine.getHttpEngine().begineGet(SResources.HOST_NAME + SResources.LINK_KEuPiaoFriendUrl+"?id="+ m_friends.get(childPos).get("UserName")+"&mode=1", 
	                            				MResources.CMDDELCONTACT, 
	                            				m_handler, Message_mainAct.this,true);
	                                	
	                                }
	                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                    dialog.dismiss();
	                                }
	                            }).create();
								dialog.show();
	                            
	            		
	            	}
					else if(item.getItemId() == menu_userinfo)
					{
						tmpName = (String) m_friends.get(childPos).get("UserName");
						
						Intent intent = new Intent();
						intent.setClass(this, OtherHomePageAct.class);
						Bundle extras = new Bundle();
						extras.putString("username", tmpName);
						intent.putExtras(extras);
						startActivity(intent);
					}
				}
			}
			else if(groupPos == 1)
			{
				if(item.getItemId() == menu_addfriend )
            	{
					// The 4090 reply uses this index into m_strangers.
					m_childDelIndex = childPos;
					String url = SResources.HOST_NAME;
					url += SResources.LINK_KEuPiaoFriendUrl;
					url += "?id="+ m_strangers.get(childPos).get("UserName")+"&mode=0";
					HttpEngine.getHttpEngine().begineGet(url,MResources.CMDNEWCONTACT,m_handler,Message_mainAct.this,true);
            	}
				else if(item.getItemId() == menu_userinfo)
				{
					tmpName = (String) m_strangers.get(childPos).get("UserName");
					
					Intent intent = new Intent();
					intent.setClass(this, OtherHomePageAct.class);
					Bundle extras = new Bundle();
					extras.putString("username", tmpName);
					intent.putExtras(extras);
					startActivity(intent);
				}
			}
			returnVar =  true;
		}
		return returnVar;
	}
	
	/**
	 * Returns local time as yyyy-MM-dd HH:mm:ss in the device's default time zone, used for the
	 * <created> element.
	 */
	private String getCurTime(){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");      
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
		String time = formatter.format(curDate);
		return time;
	}
 	
 	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only when the friend-list file's modification time differs from the one this
		// screen last recorded, meaning it was rewritten elsewhere. Both times must be positive,
		// so nothing reloads until a time has been recorded.
		if( m_lastTime > 0 && FileEngine.getlastModified(m_filepath)> 0 && m_lastTime != FileEngine.getlastModified(m_filepath))
 		{
 			m_friendsstr = FileEngine.read(m_filepath);
 			initList(m_friendsstr,emptyNewMsg);
 			m_lastTime = FileEngine.getlastModified(m_filepath);
 		}
		
        MenueBar_extendView mb = (MenueBar_extendView) findViewById(R.id.mb);
        
        if (mb != null) {
                mb.adaptScreen();
        }
	}
	
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

            // Re-fits the menu bar when this activity handles the configuration change itself
            // instead of being recreated.
            MenueBar_extendView mb = (MenueBar_extendView) findViewById(R.id.mb);
            
            if (mb != null) {
                    mb.adaptScreen();
            }

            super.onConfigurationChanged(newConfig);

	}
}
