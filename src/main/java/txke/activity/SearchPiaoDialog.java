/*
 * A dialog that lets the user pick one of two search modes and type a keyword, then turns them
 * into a search URL and hands it to the caller's Handler rather than making any request itself.
 * onCreate wires a dropdown the user cannot type into, a keyword field capped at 20 characters,
 * and a submit button that calls submitSearch and then dismisses. submitSearch chooses mode 0 or
 * 1, URL-encodes the current user name and the keyword, and asks for page 1.
 */
package txke.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;

public class SearchPiaoDialog extends Dialog
{
	Handler m_handler;
	Activity m_activity;
	Button bt_submit;
	/**
	 * submitSearch sends mode 0 only when the chosen text equals the first entry; any other text,
	 * including the second entry, sends mode 1, so editing these strings changes which mode is
	 * sent.
	 */
	private String[] m_subjectList={"搜索内容","搜索主题"};	
	private AutoCompleteTextView m_at_subject;	
	private EditText m_et_key;
	
	public SearchPiaoDialog(Activity act, Handler handler)
	{
		super(act);
		m_activity = act;
		m_handler=handler;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(m_activity,android.R.layout.simple_dropdown_item_1line,m_subjectList);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v=inflater.inflate(R.layout.dialog_searchpiao, null);
		v.setMinimumWidth(UiUtils.getScreenWidth(m_activity)*3/4);
		this.setContentView(v);
		
		m_at_subject=(AutoCompleteTextView) this.findViewById(R.id.login_username);
		// Without focus the field cannot be typed into, so its text changes only by picking a
		// dropdown entry.
		m_at_subject.setFocusable(false);
		// This default equals the first entry, so a search sent without opening the dropdown uses
		// mode 0.
		m_at_subject.setText("搜索内容");
		m_at_subject.setAdapter(adapter);
		
		 //下拉箭头
		 ImageButton ib_expand=(ImageButton) this.findViewById(R.id.ib_showlist);
		 ib_expand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button both opens and closes the list, depending on whether it is
				// already showing.
				if(!m_at_subject.isPopupShowing())
				{
					m_at_subject.showDropDown();
				}
				else
					m_at_subject.dismissDropDown();
			}
		});
		 
		m_et_key=(EditText) this.findViewById(R.id.et_comment);
		m_et_key.setFilters(UiUtils.getMaxFilter(20));

		bt_submit=(Button) this.findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				submitSearch();
				// The dialog closes even when the keyword was empty and only the toast was shown.
				dismiss();
			}
		});
		
		setTitle("搜索漂博");
	}

	private void submitSearch() {
		String url = null;
		String subject=String.valueOf(m_at_subject.getText());
		String key=String.valueOf(m_et_key.getText());
		
		// String.valueOf never returns null for these fields, so only the length checks can reject
		// the input; an empty keyword sends no message.
		if (subject != null && subject.length() >= 1 && 
				key != null && key.length() >= 1){
			try {
				if(subject.equals("搜索内容"))
				{
					url=SResources.HOST_NAME+SResources.LINK_KEuPiaoSearchPiao+"?username="+URLEncoder.encode(UiUtils.getCurUserName(m_activity), "UTF-8")+
						"&page="+"1"+"&mode="+"0"+
						"&key="+URLEncoder.encode(key, "UTF-8");
				}				
				else
				{
					url=SResources.HOST_NAME+SResources.LINK_KEuPiaoSearchPiao+"?username="+URLEncoder.encode(UiUtils.getCurUserName(m_activity), "UTF-8")+
							"&page="+"1"+"&mode="+"1"+
							"&key="+URLEncoder.encode(key, "UTF-8");
				}
				// The receiving Handler finds the finished URL in obj and recognises the request
				// by what.
				Message mg=Message.obtain();
				mg.obj=url;
				mg.what=MResources.CMD_DIALOG_SEACHPIAO;
				m_handler.sendMessage(mg);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else { //Toast
			Toast.makeText(m_activity, "搜索关键字不能为空！！！", Toast.LENGTH_SHORT).show();
		}
	}
}
