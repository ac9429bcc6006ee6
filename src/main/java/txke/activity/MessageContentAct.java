/*
 * Shows the private-message conversation between the logged-in user and one peer named by the
 * "user" extra. onCreate reads the current username, builds the per-user file path, parses the
 * stored message elements into m_msgDataList, and mirrors them as title/created/content maps in
 * m_MsgArray, which ContentListAdapter renders. Sending posts the composed message through
 * HttpEngine; only a non-empty CMDSubmitMessage reply adds the pending m_editMsg to both lists and
 * the file. The options menu opens the peer's home page, clears the conversation, or, when
 * isfriend is false, asks to add the peer as a friend, and mHandler handles that XML reply.
 */
package txke.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import txke.datastore.Emessage;
import txke.engine.FileEngine;
import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;

public class MessageContentAct extends Activity {

	/**
	 * The adapter shares this list by reference, so changes here appear only after
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> m_MsgArray;
	private ListView m_MsgListView;
	private String m_curUser="";
	private ArrayList<Emessage> m_msgDataList;
	private String m_filePath;
	/**
	 * Holds the last composed message until the server reply arrives; a second send before then
	 * replaces it, and only the newer message is stored.
	 */
	private Emessage m_editMsg;
	private String m_curFriend = "";
	private String m_curFriendnickname = "";
	MenueBar_extendView m_bar;
	private EditText m_msginput;
	/**
	 * Taken from the isfriend extra; when true, the add-friend menu item is removed.
	 */
	private boolean isFriend = true;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -20:
			{
				Toast.makeText(getBaseContext(),(String)msg.obj, Toast.LENGTH_SHORT).show();		
			    break;
			}
			case MResources.CMDSubmitMessage:
			{
				String str=String.valueOf(msg.obj);
				// A non-empty reply counts as accepted. The pending message is added to the data
				// list, to the display rows and to the end of the conversation file, the input is
				// cleared, and the reply text is shown as a toast.
				if(str!=null&&str.length()>0)
				{
				    m_msgDataList.add(m_editMsg);
				    
					HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ItemTitleFrom", "我 ");
    				map.put("ItemTitleCreated", m_editMsg.created);
    				map.put("ItemContent", m_editMsg.content);
    				m_MsgArray.add(map);
    				// Appending (true) keeps earlier entries. parseMsg later wraps the whole file
    				// in one msglist root, which lets entries appended one after another parse
    				// together.
    				FileEngine.write(m_filePath, UiUtils.buildMsg(m_editMsg), true);
    				((BaseAdapter) m_MsgListView.getAdapter()).notifyDataSetChanged();
    				m_msginput.setText("");
				    Toast.makeText(MessageContentAct.this, str, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case MResources.CMDAddFriend:
			{	
				String friendStr="";
				if (msg.obj!=null )
				{
					friendStr = String.valueOf(msg.obj);
				}
				// A null obj leaves friendStr empty and reports failure. Otherwise the reply is
				// read as result/error XML, where error "0" means success.
				if(friendStr!=null&&friendStr.length()>=1){
					Document root = UiUtils.getDoc(friendStr,MessageContentAct.this);		
					NodeList resultnode = root.getElementsByTagName("result");
					if(!resultnode.item(0).getAttributes().getNamedItem("error").getNodeValue().equals("0")){
						String noticeStr=root.getElementsByTagName("msg").item(0).getFirstChild().getNodeValue();	
						Toast.makeText(MessageContentAct.this, noticeStr, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(MessageContentAct.this, "恭喜您，添加好友成功！！！", Toast.LENGTH_SHORT).show();
				    	String friendFile=MessageContentAct.this.getFilesDir()+File.separator
						+UiUtils.getCurUserName(MessageContentAct.this)+File.separator
						+SResources.REC_Messagefirendlist;
				    	// On success the full reply overwrites (false) the friend-list file under
				    	// the current user's directory, and refreshStrangers is then called with
				    	// the peer.
				    	FileEngine.write(friendFile, friendStr, false);
				    	UiUtils.refreshStrangers(m_curFriend,MessageContentAct.this);
					}
				}else{
					Toast.makeText(MessageContentAct.this, "添加好友失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			
			default:
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagecontent);

		m_bar = (MenueBar_extendView) findViewById(R.id.mb);
		int[] drawableInfo = { R.drawable.caidan, R.drawable.menubar_back };
		m_bar.init(drawableInfo);
		m_bar.getButton(0).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// 弹出menu菜单
				openOptionsMenu();
			}

		});
		m_bar.getButton(1).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}

		});
		Intent intent = getIntent();
		// getExtras must not be null here, so the starter has to pass the isfriend, nikname and
		// user extras.
		isFriend = intent.getExtras().getBoolean("isfriend");
		m_curFriendnickname = intent.getExtras().getString("nikname");
		if (m_curFriendnickname == null) {
			m_curFriendnickname = "";
		}
		m_curFriend = intent.getExtras().getString("user");

		m_msgDataList = new ArrayList<Emessage>();				
		// Order matters: getMsgFilePath sets m_curUser and m_filePath, and parseMsg and the loop
		// below read them.
		getMsgFilePath();
		parseMsg();
		TextView tv = (TextView) this.findViewById(R.id.message_from);
		if (m_curFriendnickname != null && m_curFriendnickname.length() > 0) {
			tv.setText(m_curFriendnickname);
		} else {
			tv.setText(m_curFriend);
		}
		m_MsgListView=(ListView)this.findViewById(R.id.list_message_content);
		m_MsgArray = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<m_msgDataList.size();i++){
			
			Emessage msg = m_msgDataList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			// Rows sent by the current user get the self label; every other row shows the peer's
			// nickname, or the peer id when the nickname is empty.
			if(msg.from!=null&&msg.from.equals(m_curUser)){
				map.put("ItemTitleFrom", "我");
			}else{
				String userStr = m_curFriendnickname;
				if (m_curFriendnickname == null
						|| m_curFriendnickname.length() < 1) {
					userStr = m_curFriend;
				}
				map.put("ItemTitleFrom", userStr);				
			}
			map.put("ItemTitleCreated", msg.created);
			map.put("ItemContent", msg.content);
			m_MsgArray.add(map);
		}
		ContentListAdapter adapter = new ContentListAdapter(this, m_MsgArray);
		m_MsgListView.setAdapter(adapter);
		
		m_msginput=(EditText)this.findViewById(R.id.et_message_input);
		m_msginput.setFilters(UiUtils.getMaxFilter(200));
		Button bt = (Button) this.findViewById(R.id.message_send);
		bt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String msg = String.valueOf(m_msginput.getText());
				if (msg == null || msg.length() < 1) {
					Toast.makeText(MessageContentAct.this, "输入内容为空！！！",
							Toast.LENGTH_SHORT).show();
					
				} else {
					// Two-digit year, month and day, two spaces, then 24-hour time, matching the
					// created text stored with each message.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yy-MM-dd  HH:mm:ss");
					Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
					String time = formatter.format(curDate);
					m_editMsg=null;
					m_editMsg=new Emessage();
					m_editMsg.content=msg;
					m_editMsg.created=time;
					m_editMsg.from=m_curUser;					
					m_editMsg.to=m_curFriend;										
					String submitUrl = SResources.HOST_NAME
							+ SResources.LINK_KEuMessageSubmmitUrl;
					// Sending to oneself is refused locally when the peer equals the current
					// username from UiUtils, and no request is made.
					if(!m_curFriend.equals(UiUtils.getCurUserName(MessageContentAct.this))){
						HttpEngine.getHttpEngine().beginePost(submitUrl,
								UiUtils.buildMsg(m_editMsg), MResources.CMDSubmitMessage, mHandler, MessageContentAct.this, true);							
					}else{
						Toast.makeText(MessageContentAct.this, "不能给自己发私信！",
								Toast.LENGTH_SHORT).show();
					}

					
				}
			
			}
		});		
	}
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_message_content, menu);
		// isFriend is read once in onCreate, so the add item stays hidden for known friends for
		// the activity's lifetime.
		if (isFriend) {
			menu.removeItem(R.id.menu_friend_add);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_userinfo:
			Intent intent = new Intent();
			intent.setClass(MessageContentAct.this, OtherHomePageAct.class);
			Bundle extras = new Bundle();
			extras.putString("username", m_curFriend);
			extras.putString("nikename", m_curFriendnickname);
			intent.putExtras(extras);
			startActivity(intent);
			handled = true;
			break;
		// Clears both lists, refreshes the view and deletes the conversation file, so the history
		// does not return on the next open.
		case R.id.menu_del_message:		
			m_msgDataList.clear();
			m_MsgArray.clear();
			((BaseAdapter) m_MsgListView.getAdapter()).notifyDataSetChanged();
			FileEngine.delete(m_filePath);
			handled = true;
			break;
		case R.id.menu_friend_add:
			// Requests friend addition for m_curFriend with mode=0; the reply returns under
			// CMDAddFriend. handled is already true when control falls into default, which only
			// breaks.
			String url=SResources.HOST_NAME+SResources.LINK_KEuPiaoFriendUrl+"?id="+m_curFriend+"&mode=0";
			HttpEngine.getHttpEngine().begineGet(url, MResources.CMDAddFriend, mHandler, this, true);
			handled = true;
		default:
			break;
		}
		return handled;
	}
	/**
	 * Derives both the current user and the path. Messages live under
	 * filesDir/<username>/message_<peer>.xml, so user a and peer b give .../a/message_b.xml.
	 */
	private void getMsgFilePath(){
		SharedPreferences curSetting = getSharedPreferences(
				getString(R.string.LOGIN_SETTING), Context.MODE_PRIVATE);
		m_curUser = curSetting.getString(getString(R.string.Username), "");
		m_filePath=this.getFilesDir()+File.separator
				+m_curUser+File.separator;
		
		m_filePath=m_filePath+"message_"+m_curFriend+".xml";		
		
	}
	/**
	 * Reads the stored entries and wraps them in a msglist root so they parse as one document,
	 * then turns each message element into an Emessage. created and content must each exist with
	 * text. from is optional, and message.from stays null when from is absent or empty.
	 */
	private void parseMsg(){
		String msgFile=FileEngine.read(m_filePath);
		msgFile="<msglist>"+msgFile+"</msglist>";
		if(msgFile==null||msgFile.length()<1)
			return;
		Document doc=UiUtils.getDoc(msgFile,MessageContentAct.this);
		NodeList nodlist=doc.getElementsByTagName("message");
		if(nodlist==null)
			return;
		for(int i=0;i<nodlist.getLength();i++){
			Element msg=(Element) nodlist.item(i);			
			Element created = (Element) msg.getElementsByTagName("created")
					.item(0);
			Element content = (Element) msg.getElementsByTagName("content")
					.item(0);
			Element from=null;
			if(msg.getElementsByTagName("from")!=null){
				from=(Element) msg.getElementsByTagName("from")
						.item(0);
			}
			
			Emessage message = new Emessage();
			message.created = created.getFirstChild().getNodeValue();
			message.content = content.getFirstChild().getNodeValue();
			if(from!=null&&from.getFirstChild()!=null){
				message.from=from.getFirstChild().getNodeValue();
			}
			
			m_msgDataList.add(message);			
		}		
		
	}
	/**
	 * Renders the shared row maps through the ItemTitleFrom, ItemTitleCreated and ItemContent
	 * keys, coloring the title and time by sender.
	 */
	private static class ContentListAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> m_dataArray;

		private LayoutInflater m_inflater;

		public ContentListAdapter(Context context,
				ArrayList<HashMap<String, Object>> msgarray) {
			m_inflater = LayoutInflater.from(context);
			m_dataArray = msgarray;
		}

		public int getCount() {

			return m_dataArray == null ? 0 : m_dataArray.size();
		}

		/**
		 * Returns the position itself, not the row map.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are recycled: a new one is inflated only when none is passed in, and its tag
			// keeps a holder with the three TextViews so lookups happen once per view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = m_inflater.inflate(R.layout.message_single, null);
				holder.title = (TextView) convertView.findViewById(R.id.ItemTitleFrom);
				holder.created = (TextView) convertView
						.findViewById(R.id.ItemTitleCreated);
				holder.content = (TextView) convertView.findViewById(R.id.ItemContent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> curdata = m_dataArray.get(position);
			String titlestr=String.valueOf(curdata.get("ItemTitleFrom"));
			holder.title.setText(titlestr);
			holder.created.setText(curdata.get("ItemTitleCreated").toString());
			holder.content.setText(curdata.get("ItemContent").toString());
			// Trimming lets the self label match both with the trailing space used for newly sent
			// rows and without it for loaded rows, so both get the same color.
			if(titlestr!=null&&titlestr.trim().equals("我")){
				int color=0x96287600;
				holder.title.setTextColor(color);
				holder.created.setTextColor(color);
			}else{
				int color=0x960079A4;
				holder.title.setTextColor(color);
				holder.created.setTextColor(color);		
			}
			return convertView;
		}

		static class ViewHolder {
			TextView title;
			TextView created;
			TextView content;
		}
	}
	/**
	 * After a configuration change, the menu bar adapts to the new screen before the default
	 * handling runs.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		MenueBar_extendView mb = (MenueBar_extendView) findViewById(R.id.mb);
		if (mb != null) {
			mb.adaptScreen();
		}
		super.onConfigurationChanged(newConfig);
	}
	
	
}
