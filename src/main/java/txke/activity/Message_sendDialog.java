/*
 * Shows a dialog for writing a private message, where the recipient is typed or picked from a
 * drop-down of friend names and then resolved to an account name through the friends list passed
 * in. On send, the message is built as an XML string and posted through HttpEngine, with the reply
 * going to the caller's Handler under MResources.CMDMSGSEND. The caller supplies both the
 * drop-down adapter and the friends list and they are read at click time, so they must describe
 * the same friends.
 */
package txke.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;

public class Message_sendDialog extends Dialog{
	Activity m_activity = null;
	AutoCompleteTextView m_autotext = null;
	Handler m_handler = null;
	private ArrayAdapter<String> m_friendlistadapter = null;
	private ArrayList<HashMap<String, Object>> m_friends = null;
	/**
	 * Only stores the activity, handler, adapter and friends list; no views exist until onCreate
	 * runs.
	 */
	public Message_sendDialog(Activity act, Handler handler, ArrayAdapter<String> adapter, ArrayList<HashMap<String, Object>> friends){
		super(act);
		m_activity = act;
		m_handler = handler;
		m_friendlistadapter = adapter;
		m_friends = friends;
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = (LayoutInflater)(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));    

		View  view = inflater.inflate(R.layout.dialog_sendmsg, null);
		// Keeps the dialog at least three quarters of the screen wide, e.g. 360 px on a 480 px
		// screen.
		view.setMinimumWidth(UiUtils.getScreenWidth(m_activity)*3/4);
		setContentView(view);
		
		this.setTitle("发送私信");
		
		m_autotext = (AutoCompleteTextView)findViewById(R.id.AutoCompleteTextView_msgsend);
		// Caps the recipient field at 64 characters; the message body below is capped at 200.
		m_autotext.setFilters(UiUtils.getMaxFilter(64));
	
		m_autotext.setAdapter(m_friendlistadapter);
		
		ImageButton ib_expand = (ImageButton) findViewById(R.id.ib_showlist);
		ib_expand.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The same button opens the suggestion list when it is hidden and closes it when
				// it is showing.
				if(!m_autotext.isPopupShowing()){
					m_autotext.showDropDown();
				}
				else{
					m_autotext.dismissDropDown();
				}
			}});
		
		final ImageButton sendmsg = (ImageButton)findViewById(R.id.ImageButton_sendmsg);
		final EditText et = (EditText)findViewById(R.id.EditText_messagetext);
		et.setFilters(UiUtils.getMaxFilter(200));
		
		sendmsg.setBackgroundColor(Color.TRANSPARENT);
		sendmsg.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					sendmsg.setImageResource(R.drawable.message_sendp);
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					sendmsg.setImageResource(R.drawable.message_sendn);
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires after the pressed image is swapped back.
				return false;
			}});
		
		sendmsg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String username = null;
				String nickname = m_autotext.getText().toString();
				if((nickname != null) && (m_friends != null)){
					// Maps the shown nickname to an account name by comparing it with each
					// friend's ItemTitle. The loop does not stop at a match, so if two friends
					// share a title the later one's UserName is used.
					for(int i = 0; i < m_friends.size(); i++){
						if(m_friends.get(i).get("ItemTitle").equals(nickname))
							username = (String) m_friends.get(i).get("UserName");
					}
				}
				// With no match, non-empty text means the name is not among the friends and empty
				// text means nothing was entered; the dialog stays open in both cases.
				if(username == null){
					if(nickname != null && nickname.length() >0)
						Toast.makeText(m_activity, "您输入的昵称不在好友列表中，可以通过“搜索用户”发送私信或加为好友", Toast.LENGTH_LONG).show();
					else
						Toast.makeText(m_activity, "用户名或私信内容不能为空", Toast.LENGTH_SHORT).show();
				}
				else{
					if(et.getText() != null && et.getText().length()>0 && username != null && username.length()>0){
						String str = "<message>"+"<from>"+UiUtils.getCurUserName(m_activity)+"</from>"+"<to>"+username+"</to>"
								+"<created>"+getCurTime()+"</created>"+
								"<content>"+escapeXml(et.getText().toString())+"</content><id></id><ts></ts></message>";
						// A message addressed to the current user is not posted.
						if(!username.equals(UiUtils.getCurUserName(m_activity))){
							HttpEngine.getHttpEngine().beginePost(SResources.HOST_NAME + SResources.LINK_KEuMessageSubmmitUrl, 
									str, MResources.CMDMSGSEND, m_handler, m_activity, true);
						}
						else{
							Toast.makeText(m_activity, "不能给自己发私信！", Toast.LENGTH_SHORT).show();
						}
					}
					else{
						Toast.makeText(m_activity, "用户名或私信内容不能为空", Toast.LENGTH_SHORT).show();					
					}
					// Once a friend has matched, the dialog closes whether the post was started or
					// a warning toast was shown.
					dismiss();
				}
			}});
		
	}
	
	private String getCurTime(){
        // Formats the local time as yyyy-MM-dd HH:mm:ss, the value placed in the created element.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String time = formatter.format(curDate);
        return time;
	}

	//转义用户输入，避免破坏消息的XML结构
	private static String escapeXml(String text){
		// '&' is replaced first so the '&' in the produced entities is not escaped again, e.g.
		// "a<b&c" becomes "a&lt;b&amp;c". Quotes are kept as is; the text only goes into element
		// content.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
}
