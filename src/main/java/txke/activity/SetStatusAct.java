/*
 * Lets the user pick one status from a group of check boxes, choose cities for some statuses
 * through CitySelectAct, and send the choice to the server with HttpEngine. The reply reaches
 * m_handler as XML. On success, a location in the msg text is saved to the current user's
 * preferences, the status text (or the autoget marker) is returned to the caller through
 * setResult, and the screen closes. On error the server's msg is shown and the screen stays open.
 * m_selectid, the ids order and canHandUp link the listeners, handUp and the handler.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;

public class SetStatusAct extends Activity{
	
	/**
	 * Stored in m_buttonstyle before CitySelectAct opens, so onActivityResult knows whether to
	 * fill the current, departure or destination city.
	 */
	private static int atstyle=0;
	private static int fromstyle=1;
	private static int tostyle=2;
	
	/**
	 * Sent back as the result string when the automatic-location request succeeds, in place of a
	 * status text.
	 */
	public   static   String autoget = "autoget";
		
	MenueBar_extendView m_bar;
	Button m_button;
	
	LinearLayout m_laypfromto;
	LinearLayout m_layafromto;
	LinearLayout m_laysefdefine;
	
	/**
	 * Filled in the same order as ids, so element i is the box for ids[i].
	 */
	List<CheckBox> m_cboxArry;				
	/**
	 * Resource id of the chosen box. Its position in ids plus one is the base condition handUp
	 * sends.
	 */
	private int m_selectid=-1;
	
	String statusStr="";//返回给调用方的状态描述
	/**
	 * handUp clears this when a needed city is empty or when the request was already sent, and
	 * sets it back right away, so each tap starts fresh.
	 */
	boolean canHandUp=true;//判断当前选中的状态是否正确
	
	private int m_buttonstyle=-1;
	
	/**
	 * Raw strings from CitySelectAct. The URL gets them whole, while labels and status text use
	 * getCityName.
	 */
	private String	atcity="";
	private String	fromcity="";
	private String  tocity="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_laypfromto=null;
		m_layafromto=null;
		m_laysefdefine=null;
		
		m_cboxArry=new ArrayList<CheckBox>();
		
		setContentView(R.layout.setstatus);		
		
		m_bar=(MenueBar_extendView)findViewById(R.id.mb);
		m_bar.init(new int[]{R.drawable.menubar_config,R.drawable.menubar_back});             
		m_bar.getButton(0).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handUp();	
			}
		});

		m_bar.getButton(1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// One intent serves all three city buttons. Every launch uses request code 0, so each
		// button sets m_buttonstyle first.
		Intent intent=new  Intent(); 
		Bundle bundle=new Bundle();
		bundle.putString("action", "select"); 	//以选择模式打开城市选择页
		intent.setClass(SetStatusAct.this,CitySelectAct.class); 
		intent.putExtras(bundle);
		                
		
		Button atbutton=(Button)findViewById(R.id.self);
		atbutton.setOnClickListener(new View.OnClickListener() {
												
			public void onClick(View arg0) {							
				m_buttonstyle=atstyle;
				startActivityForResult(intent, 0);
			}
		});
		
		Button frombutton=(Button)findViewById(R.id.Button_from);
		frombutton.setOnClickListener(new View.OnClickListener() {
												
			public void onClick(View arg0) {							
				m_buttonstyle=fromstyle;
				startActivityForResult(intent, 0);
			}
		});
		
		Button tobutton=(Button)findViewById(R.id.Button_to);
		tobutton.setOnClickListener(new View.OnClickListener() {
												
			public void onClick(View arg0) {							
				m_buttonstyle=tostyle;
				startActivityForResult(intent, 0);
			}
		});
		
		
		m_laypfromto=(LinearLayout)findViewById(R.id.linear_pfromto);
		m_layafromto=(LinearLayout)findViewById(R.id.linear_afromto);		
		m_laysefdefine=(LinearLayout)findViewById(R.id.linear_selfdefen);
		

		
		for(int i=0;i<ids.length;i++)
		{
			CheckBox checkbox=(CheckBox)findViewById(ids[i]);
			m_cboxArry.add(checkbox);
		}
		
		for(int i=0;i<ids.length;i++)
		{
			initCheckBoxs(m_cboxArry.get(i));
		}
		
		m_button=(Button)findViewById(R.id.bt_setstatus);
		m_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				handUp();
			}});
		
		//默认选中自定义状态
		m_selectid=ids[5];		
		
		m_cboxArry.get(5).setChecked(true);
		
	}
	
/**
 * Handles both the status reply and the autoget reply. Both use the same parsing and storage, and
 * differ only in the result extras and the toast.
 */
private Handler m_handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MResources.CMDSETSTATUS:
			case MResources.CMDSETAUTOGET:
			{
					String s=(String)msg.obj;
					Document root = UiUtils.getDoc(s, SetStatusAct.this);		
					NodeList resultnode=root.getElementsByTagName("result");
					String noticeStr="";	
					try{
						// If the msg element or its text is missing, noticeStr stays empty and no
						// location is stored.
						noticeStr = root.getElementsByTagName("msg").item(0).getFirstChild().getNodeValue();
					}catch (Exception e) {}
					// A non-"0" error attribute stops here without finishing. A reply with no
					// result element at all is treated as success.
					if(resultnode.getLength()>0){						
						if(!resultnode.item(0).getAttributes().getNamedItem("error").getNodeValue().equals("0"))
						{
							Toast.makeText(SetStatusAct.this, noticeStr,Toast.LENGTH_SHORT).show();
							break;
						}
					}								
					String strGeo = noticeStr;
					// On success the msg text is read as cityname:cityid:latitude:longitude. For
					// example, "A:12:30.5:120.1" stores A, 12, 30.5 and 120.1, with latitude third
					// and longitude fourth. Any other number of fields stores nothing.
					if (strGeo != null && strGeo.length() >= 3){
						String[] loc = strGeo.split(":");
						if (loc != null && loc.length == 4) {
							String cityname;							
							if(loc[0]==null){
								cityname="";
							}
							else
								cityname=loc[0];
													
							String cityid;
							if(loc[1]==null){
								cityid="";
							}
							else{
								cityid=loc[1];
							}
								
							String latitude;
							if(loc[2]==null){
								latitude="";
							}
							else{
								latitude=loc[2];
							}
							
							String longitude;
							if(loc[3]==null){
								longitude="";
							}
							else{
								longitude=loc[3];								
							}
							// Preferences are kept per user, in a file named by the LOGIN_SETTING
							// string, '_' and the current user name.
							SharedPreferences curPref = getSharedPreferences(
									getString(R.string.LOGIN_SETTING)+"_"+UiUtils.getCurUserName(SetStatusAct.this), Context.MODE_PRIVATE);
							SharedPreferences.Editor cureditor = curPref.edit();
							cureditor.putString(getString(R.string.cityname),
									cityname);
							cureditor.putString(
									getString(R.string.cityid), cityid);
							cureditor.putString( getString(R.string.longtitude),
									longitude);
							cureditor.putString(getString(R.string.latitude),
									latitude);
							cureditor.commit();								
						}
					}
						
					Intent intent=new Intent();
					Bundle b=new Bundle();
					// The caller reads the "str" extra: "autoget" after the automatic request,
					// otherwise the status text built in handUp.
					if(msg.what==MResources.CMDSETAUTOGET){
						b.putString("str", autoget);
						intent.putExtras(b);
						setResult(RESULT_OK,intent);
					}else{
						b.putString("str", statusStr);
						intent.putExtras(b);
						setResult(RESULT_OK,intent);
						
						Toast.makeText(getBaseContext(), "修改成功", Toast.LENGTH_LONG).show();
					}					    
				    finish();	
			    break;
			}
			default:
				break;
			}
		}
	 };
	
	/**
	 * Order matters: handUp sends position plus one as the condition, home 1 through autoget 7,
	 * and onCreate's default pick of position 5 relies on it too.
	 */
	final int[] ids={R.id.status_home,R.id.status_company,R.id.status_onroad,R.id.status_pfromto,R.id.status_afromto,R.id.status_selfdefine,R.id.status_autoget};
	/**
	 * Gives each box a listener that keeps the group single-choice. Checking a box records it in
	 * m_selectid and calls setsinglechoice. Unchecking the recorded box is undone, so tapping the
	 * chosen box leaves it chosen. The three boxes with input panels show their panel when checked
	 * and hide it when cleared.
	 */
	void initCheckBoxs(CheckBox checkbox){
		
		if(checkbox.getId()==R.id.status_pfromto)
		{
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						m_selectid=R.id.status_pfromto;
					}
					if(!isChecked&&m_selectid==checkbox.getId()){					
						checkbox.setChecked(true);
					}
					else if(!isChecked)
					{
						m_laypfromto.setVisibility(View.GONE);
					}	
					else
					{
						setsinglechoice(checkbox);
						m_laypfromto.setVisibility(View.VISIBLE);
					}
				}});
		}
		else if(checkbox.getId()==R.id.status_afromto){
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						m_selectid=R.id.status_afromto;
					}
					if(!isChecked&&m_selectid==checkbox.getId()){					
						checkbox.setChecked(true);
					}
					else if(!isChecked)
					{
						m_layafromto.setVisibility(View.GONE);
					}	
					else
					{
						setsinglechoice(checkbox);
						m_layafromto.setVisibility(View.VISIBLE);
					}
				}});
		}
		else if(checkbox.getId()==R.id.status_selfdefine){
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						m_selectid=R.id.status_selfdefine;
					}
					if(!isChecked&&m_selectid==checkbox.getId()){					
						checkbox.setChecked(true);
					}
					else if(!isChecked)
					{
						m_laysefdefine.setVisibility(View.GONE);
					}	
					else
					{
						setsinglechoice(checkbox);
						m_laysefdefine.setVisibility(View.VISIBLE);
					}
				}});
		}
		else{
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						if(checkbox.getId()==R.id.status_home){
							m_selectid=R.id.status_home;
						}else if(checkbox.getId()==R.id.status_company){
							m_selectid=R.id.status_company;
						}else if(checkbox.getId()==R.id.status_onroad){
							m_selectid=R.id.status_onroad;
						}else if(checkbox.getId()==R.id.status_autoget){
							m_selectid=R.id.status_autoget;
						}
					}
					//当前选中项不允许被取消
					if(!isChecked&&m_selectid==checkbox.getId()){					
						checkbox.setChecked(true);
					}
					else if(isChecked)
					{
						setsinglechoice(checkbox);
					}
				}});
		}
	}
	
	/**
	 * Position in ids plus one is the condition, so home at ids[0] sends condition=1 and the route
	 * box at ids[3] sends 4 unchanged. Three positions rebuild the URL. Position 6 (self-defined)
	 * sends condition 1 with atcity as note. Position 5 sends condition 2 with the from and to
	 * cities. Position 7 sends condition 3 under CMDSETAUTOGET. If the box is not in ids, index
	 * ends at 0.
	 */
	void handUp()
	{
		int index=-1;		
		for(int i=0;i<ids.length;i++)
		{
			if(ids[i]==m_selectid){
				index=i;	
				break;
			}
		}
		index+=1;
		// The chosen box's text, unless a choice below builds its own.
		statusStr=((CheckBox)findViewById(m_selectid)).getText().toString();
		String url="";
		url=SResources.HOST_NAME+SResources.LINK_KEuSetMyStatus+
				"?username="+UiUtils.getCurUserName(this)+"&condition="+index;
		if(index==6){
			String self=atcity;
			url=SResources.HOST_NAME+SResources.LINK_KEuSetMyStatus+
					"?username="+UiUtils.getCurUserName(this)+"&condition="+1;

			url+="&note="+self;
			// The raw city string goes into the URL, but only its name part goes into the status
			// text. An empty name blocks the request and shows the empty-input toast.
			self=getCityName(self);
			statusStr="我正在"+self;		
						
			if(self.length()<=0){
				canHandUp=false;				
			}
		}else if(index==7){
			url=SResources.HOST_NAME+SResources.LINK_KEuSetMyStatus+
			"?username="+UiUtils.getCurUserName(this)+"&condition="+3;
			// The autoget request is sent directly here. Clearing canHandUp stops the generic send
			// below, and index 7 skips the empty-input toast.
			HttpEngine.getHttpEngine().begineGet(url, MResources.CMDSETAUTOGET, m_handler, this,true);
			canHandUp=false;
		}else if(index==5){
			String from=fromcity;
			String to=tocity;
			url=SResources.HOST_NAME+SResources.LINK_KEuSetMyStatus+
					"?username="+UiUtils.getCurUserName(this)+"&condition="+2;
			url+="&from="+from+"&to="+to;			
			from=getCityName(from);
			to=getCityName(to);
			statusStr="正在从"+from+"到"+to+"的旅行";
			
			// Both cities are needed. If either name is empty, nothing is sent.
			if(from.length()<=0||to.length()<=0){
				canHandUp=false;
			}
		}						
		if(canHandUp)
			HttpEngine.getHttpEngine().begineGet(url, MResources.CMDSETSTATUS, m_handler, this,true);
		else{
			canHandUp=true;
			if(index!=7)
				Toast.makeText(getBaseContext(), "输入内容不能为空！", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Hides all three input panels and unchecks every box, then re-checks the given one. Listeners
	 * that own a panel show it again after this returns.
	 */
	void setsinglechoice(CheckBox checbox)
	{
		m_laypfromto.setVisibility(View.GONE);
		m_layafromto.setVisibility(View.GONE);
		m_laysefdefine.setVisibility(View.GONE);
		
		for(int i=0;i<m_cboxArry.size();i++)
		{
			m_cboxArry.get(i).setChecked(false);
		}
		checbox.setChecked(true);					
	}
		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK updates a city, so a cancelled pick keeps the
		// previous value and label.
		if (requestCode == 0 && resultCode == RESULT_OK){
			if(m_buttonstyle==atstyle){
				atcity=(String)data.getExtras().get("city");
								
				TextView t = (TextView)findViewById(R.id.TextView_at);
				t.setText("当前所在:"+getCityName(atcity));
			}
				
			if(m_buttonstyle==fromstyle){
				fromcity=(String)data.getExtras().get("city");
				TextView t = (TextView)findViewById(R.id.TextView_from);
				t.setText("出发地:"+getCityName(fromcity));
			}
			
			if(m_buttonstyle==tostyle){
				tocity=(String)data.getExtras().get("city");
				TextView t = (TextView)findViewById(R.id.TextView_to);
				t.setText("目的地:"+getCityName(tocity));
			}
		}
	}	
	
	/**
	 * Returns the part before ':' when str splits into exactly two parts, so "Hangzhou:12" gives
	 * "Hangzhou". Any other string comes back unchanged, so an unset "" stays empty and fails the
	 * checks in handUp.
	 */
	String getCityName(String str){
		String[]  strs=str.split(":");
		if(strs!=null&&strs.length==2){
			if(strs[0]==null)
				return "";
			else
				return strs[0];
		}
		return str;
	} 
	
	@Override   
	public   void  onConfigurationChanged(Configuration newConfig){   	   		
	   MenueBar_extendView mb=(MenueBar_extendView)findViewById(R.id.mb);
	   if(mb!=null)
		   mb.adaptScreen();	    
	   super.onConfigurationChanged(newConfig);   
	}		
}
