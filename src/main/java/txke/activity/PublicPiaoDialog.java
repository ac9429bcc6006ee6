/*
 * Dialog for writing a new blog post or reposting an existing one, depending on which constructor
 * built it. onCreate fills the subject suggestions from the per-user hot-tag file when that file
 * holds usable XML, and otherwise keeps the built-in list. It then wires up the inputs and the
 * submit button. submitBlog sends the post as a GET request, and the reply goes to the handler
 * given by the caller, which shows the outcome.
 */
package txke.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import txke.engine.FileEngine;
import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;

public class PublicPiaoDialog extends Dialog {

	private AutoCompleteTextView m_at_subject;
	private EditText m_et_blog;
	private  String[] m_subjectList = new String[]{"打听","举报","组团","推荐","搞笑","娱乐"};
	
	public static String publicId = "publicid";
	
	// publicId means a new post; any other value is the id of the post being reposted
	String m_id = publicId;
	
	Activity m_activity;
	Handler m_handler;
	/**
	 * The two-argument form leaves m_id as publicId, so the dialog writes a new post.
	 */
	public PublicPiaoDialog(Activity act, Handler handler) {
		super(act);
		m_activity = act;
		m_handler = handler;		
	}
	/**
	 * Passing an id makes the dialog a repost of that post and changes the button label to match.
	 */
	public PublicPiaoDialog(Activity act, Handler handler, String id) {
		super(act);
		m_activity = act;
		m_handler = handler;	
		m_id = id;
	}
	
	Button bt_submit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String filepath = m_activity.getFilesDir() + File.separator + UiUtils.getCurUserName(m_activity) + File.separator + SResources.REC_HotTagList;
		String tagStr = FileEngine.read(filepath);
		// A file of 10 characters or fewer is ignored. Each title element becomes one suggestion,
		// and a title with no child node gets empty text, so indices stay aligned with the node
		// list. A parsed file with no titles leaves an empty suggestion list.
		if (tagStr != null && tagStr.length() > 10){
			Document root = UiUtils.getDoc(tagStr, m_activity);
			if (root != null){
				NodeList taglist = root.getElementsByTagName("title");
				m_subjectList = new String[taglist.getLength()];
				for (int i = 0; i < taglist.getLength(); i++){
					Node first = taglist.item(i).getFirstChild();
					String str = first != null ? first.getNodeValue() : null;
					if (str != null)
						m_subjectList[i] = str;
					else
						m_subjectList[i] = "";
				}
			}
		}
		ArrayAdapter<String> adapter = 
			new ArrayAdapter<String>(m_activity, android.R.layout.simple_dropdown_item_1line, m_subjectList);
		
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_publicpiao, null);
		// For example, a 480-pixel-wide screen gives a minimum width of 360.
		view.setMinimumWidth(UiUtils.getScreenWidth(m_activity)*3/4);
		setContentView(view);
		
        m_at_subject = (AutoCompleteTextView) findViewById(R.id.login_username);
        m_at_subject.setAdapter(adapter);
        m_at_subject.setFilters(UiUtils.getMaxFilter(64));
        
        ImageButton ib_expand = (ImageButton)findViewById(R.id.ib_showlist);
        // Toggles the full suggestion list without the user having to type.
        ib_expand.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
                if(!m_at_subject.isPopupShowing())
                	m_at_subject.showDropDown();
                else
                	m_at_subject.dismissDropDown();
			}
        });
        
        m_et_blog = (EditText)findViewById(R.id.et_comment);
        m_et_blog.setFilters(UiUtils.getMaxFilter(200));
        
        bt_submit = (Button)findViewById(R.id.bt_submit);
        // m_id is compared by reference, so only the publicId string object itself marks a new
        // post.
        if (m_id != publicId){
        	bt_submit.setText("转发");
		}
        // The dialog closes once the post is sent; after the empty check's toast it stays open
        // with what was typed.
        bt_submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitBlog();
			}
		});
        
        setTitle("发表漂博");
        if (m_id != publicId)
        	bt_submit.setText("转发");
    }

	private void submitBlog(){
		String subject = String.valueOf(m_at_subject.getText());
		String topic   = String.valueOf(m_et_blog.getText());
		// Only new posts need both a subject and text; a repost is sent even when either one is
		// empty.
		if (m_id == publicId && (subject == null || subject.length() < 1 || topic == null || topic.length() < 1))
			Toast.makeText(m_activity, "主题或者内容不能为空！！！", Toast.LENGTH_SHORT).show();
		else{
			String url = SResources.HOST_NAME + SResources.LINK_KEuPiaoWriteUrl;
			// mode=0 sends an empty id, and mode=1 sends m_id as given without URL-encoding it.
			// Subject and topic are UTF-8 encoded in both cases.
			if (m_id == publicId){
				try {
					url += ("?mode=0&id=&subject=" + URLEncoder.encode(subject, "UTF-8") + "&topic="
							+ URLEncoder.encode(topic, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The reply arrives later on m_handler as CMDPublicBlog, after this dialog has
				// already been dismissed.
				HttpEngine.getHttpEngine().begineGet(url, MResources.CMDPublicBlog, m_handler, m_activity, true);
			}
			else{
				try {
					url += ("?mode=1&id=" + m_id + "&subject=" + URLEncoder.encode(subject, "UTF-8") + "&topic="
							+ URLEncoder.encode(topic, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			HttpEngine.getHttpEngine().begineGet(url, MResources.CMDPublicBlog, m_handler, m_activity, true);
			}
			dismiss();
		}
	}
}
