package txke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import txke.engine.FileEngine;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

/**
 * 机票总类
 */
public class FlightAct extends Activity {
	private EditText m_date;
	private AutoCompleteTextView m_start,m_end;
	private Button m_price_search;
	private MenueBar_extendView m_bar;
	private WebView m_webview;
	private Button m_buttonShowHistory;
	/**
	 * Raw "start:end:date" strings read from the history file. flightSchedSearch uses them for its
	 * duplicate check and the history dialog uses them to map a choice back to cities, so both
	 * reload this list from the file before use.
	 */
	final List<String> historyList = new ArrayList<String>();
	/**
	 * Display form "start - end - date" of each record; after showHistory it is index-aligned with
	 * historyList.
	 */
	List<String> listshow = new ArrayList<String>();
	
	/**
	 * The history file is parsed by finding the first start tag and the first end tag, cutting up
	 * to that end tag and repeating, so record text must not contain either tag.
	 */
	private static final String itemStartTag = "<item>";
	private static final String itemEndTag = "</item>";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flight_main);
        
        String[] hotcitylist = new String[]{"北京","上海","深圳","杭州","广州","成都","南京","武汉","呼和浩特","重庆","长沙","昆明","西安","青岛","天津","宁波","厦门","太原","大连","济南"};
        // One adapter serves both city fields, so they offer the same suggestions.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, hotcitylist);

        m_start = (AutoCompleteTextView) findViewById(R.id.flight_start);
		m_start.setAdapter(adapter);
		m_end = (AutoCompleteTextView) findViewById(R.id.flight_end);
		m_end.setAdapter(adapter);
		m_date = (EditText)findViewById(R.id.flight_date);
		m_date.setText(UiUtils.getCurDate());
		
		ImageButton hotstart,hotend;
		hotstart = (ImageButton)findViewById(R.id.flight_hotstart);
		hotend = (ImageButton)findViewById(R.id.flight_hotend);
		hotstart.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The hot-city button toggles the dropdown, so a second tap closes it.
				if(!m_start.isPopupShowing())
					m_start.showDropDown();
				else
					m_start.dismissDropDown();
			}
		});
		hotend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!m_end.isPopupShowing())
					m_end.showDropDown();
				else
					m_end.dismissDropDown();
			}
		});
        
		m_buttonShowHistory = (Button) findViewById(R.id.flight_history);
		
		ImageButton date_select = (ImageButton)findViewById(R.id.date_select);
		date_select.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker always opens at today's date, whatever text m_date already holds.
				Calendar c = Calendar.getInstance();
        		int year = c.get(Calendar.YEAR);
        		int month = c.get(Calendar.MONTH);
        		int day = c.get(Calendar.DAY_OF_MONTH);
        		
				DatePickerDialog dpdialog = new DatePickerDialog(FlightAct.this,m_dateListener,year,month,day);
				dpdialog.show();
			}
		});
		m_buttonShowHistory.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHistory();
			}
		});
        m_price_search = (Button)findViewById(R.id.flight_price_search);
        m_price_search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Search type 2 selects the price search URL in flightSchedSearch.
				flightSchedSearch(2);
			}
		});
                
		String homeUrl = SResources.HOST_NAME+SResources.LINK_KEuFlightSyXhtmlUrl;
		homeUrl = UiUtils.addHeadsToUrl(homeUrl,this);

	    m_webview = (WebView) findViewById(R.id.WebView);
	    m_webview.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view,final String url) {
				boolean res = false;
				if(url!=null&&url.length()>=1&&url.startsWith("http://")){
					Intent intent = new Intent();
					intent.setClass(FlightAct.this, Flight_content.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					intent.putExtras(bundle);
					startActivity(intent);
					res = true;
				}
				return res; 
			}
		});
	    m_webview.setWebChromeClient(new WebChromeClientView(this));
	    m_webview.loadUrl(homeUrl);
/******************************************************************************
 * 
 *  			工具条
 * 
 * ***************************************************************************/
		m_bar = (MenueBar_extendView)findViewById(R.id.mb);
		m_bar.init(new int[]{R.drawable.caidan,R.drawable.home,R.drawable.f5});
		m_bar.getButton(0).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlightAct.this.openOptionsMenu();
			}
		});
		m_bar.getButton(1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChoiceDialog jd = new ChoiceDialog(FlightAct.this,ChoiceDialog.CD_FLIGHT);
				jd.show();
			}
		});
		m_bar.getButton(2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reloads when a page is current; otherwise loads the home page again with the
				// same URL heads that onCreate uses.
				String url = m_webview.getUrl();
				if(url!=null&&url.length()>=1){
					m_webview.reload();
				}
				else{
					url = SResources.HOST_NAME+SResources.LINK_KEuFlightSyXhtmlUrl;		
					url = UiUtils.addHeadsToUrl(url, FlightAct.this);
					m_webview.loadUrl(url);
				}
			}
		});
/******************************************************************************
 * 
 *  			工具条
 * 
 * ***************************************************************************/

    }
    private DatePickerDialog.OnDateSetListener m_dateListener = new DatePickerDialog.OnDateSetListener() {
    	// The month arrives zero-based, so 1 is added, and only the day is zero-padded:
    	// monthOfYear 2 and dayOfMonth 5 give "year-3-05", while day 12 stays "12".
    	public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
    		String adayOfMonth;
    		if(dayOfMonth<10)
    			adayOfMonth = "0"+dayOfMonth;
    		else
    			adayOfMonth = ""+dayOfMonth;
			String calDate = year+"-"+(monthOfYear+1)+"-"+adayOfMonth;
			m_date.setText(calDate);
    	}
	};
	
	//菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater mi = getMenuInflater();
	    mi.inflate(R.menu.menu_flight_main, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for items not handled here, leaving them to the framework.
		boolean res = true;
	    switch (item.getItemId()) {
		
	    case R.id.menu_refresh:
	    	// Passing true also clears the cached files on disk before the home page is loaded
	    	// again.
	    	m_webview.clearCache(true);
	    	String homeUrl = SResources.HOST_NAME+SResources.LINK_KEuFlightSyXhtmlUrl;
			homeUrl = UiUtils.addHeadsToUrl(homeUrl,this);
			m_webview.loadUrl(homeUrl);
	    	break;
	    
	    case R.id.menu_recommend:
	    	String curuser = UiUtils.getCurUserName(this);
			UiUtils.recommand(this, curuser);
	    	break;
	    	
		case R.id.menu_help:
			UiUtils.helpDialog(SResources.HELP_FLIGHT,this);
			break;
			
	    default:
	        res = false;
	    }
	    return res;
	}
	
	//跳转机票查询
	private void flightSchedSearch(int searchType){
		// String.valueOf on the field text gives a non-null string, so the empty check below is
		// what rejects blank input.
		String start = String.valueOf(m_start.getText());
		String end = String.valueOf(m_end.getText());
		String date = String.valueOf(m_date.getText());

		if(start!=null&&start.length()>=1&&end!=null&&end.length()>=1){
			if(date==null)
				date = "";
			/**
			 * 点击开始判断是否存在历史纪录
			 */
            String record = itemStartTag + start +":"+ end +":"+date+ itemEndTag;
            // The duplicate check matches only on "start:end", so searching the same route on a
            // new date does not add another record.
            String fromto = start +":"+ end;
            if(historyList!=null){
            	// Reloads historyList from the file first, so the check sees the saved records and
            	// not the ones from the last dialog.
            	initHistoryList();
            	boolean isExsist = false;
            	for(int i=0;i<historyList.size();i++){
            		// indexOf is a substring match, so any stored entry that contains the
            		// "start:end" text counts as existing.
            		if(historyList.get(i).indexOf(fromto)>=0){
            			isExsist = true;
            		}
            	}
            	if(!isExsist){
            		//不存在的值
            		if(historyList.size()<10){
            			//小于10条历史纪录继续接下面追加
            			String filepath = this.getFilesDir()+File.separator+UiUtils.getCurUserName(this)+File.separator+SResources.REC_FlightHistory;
            			FileEngine.write(filepath, record, true);
            		}
            		else{
            			//删除一条然后追加
            			String filepath = this.getFilesDir()+File.separator+UiUtils.getCurUserName(this)+File.separator+SResources.REC_FlightHistory;
		            	// When full, everything up to and including the first end tag (the oldest
		            	// record) is cut, the new record is appended, and the file is overwritten,
		            	// so the count stays at ten.
		            	String info = FileEngine.read(filepath);
		    			int indexEnd = info.indexOf(itemEndTag);
		    			info = info.substring(indexEnd + itemEndTag.length());
		    			info += record;
		    			FileEngine.write(filepath, info, false);
            		}
            	}
            }
			 
			String url = "";
			if(searchType==1){
				url = SResources.HOST_NAME+SResources.LINK_KEuFlightSchedSearchUrl;
			} 
			else if(searchType==2){
				url = SResources.HOST_NAME+SResources.LINK_KEuFlightPriceSearchUrl;
			} 
			
			try {
				// The cities are UTF-8 encoded for the query string; the date is appended as
				// written in the field.
				url += "?from="+URLEncoder.encode(start,"UTF-8")+"&to="+URLEncoder.encode(end,"UTF-8")+"&date="+date;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Heads are added after the query string has been built.
			url = UiUtils.addHeadsToUrl(url, this);
			Intent intent = new Intent();
			intent.setClass(FlightAct.this, Flight_content.class);
			Bundle bundle = new Bundle();
			bundle.putString("url",url);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else{
			// Shown when either city is empty; no history is written and no page opens.
			Toast.makeText(this, "出发城市或者到达城市不能为空！！！", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 屏幕改变时的回调函数
	 * @param newConfig：新的设置
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MenueBar_extendView mb = (MenueBar_extendView)findViewById(R.id.mb);
		if(mb!=null)
			mb.adaptScreen();
		super.onConfigurationChanged(newConfig);
	}
	
	private void showHistory() {
		String filepath = this.getFilesDir()+File.separator+UiUtils.getCurUserName(this)+File.separator+SResources.REC_FlightHistory;
    	String info = FileEngine.read(filepath);
    	// Content shorter than ten characters cannot hold a complete record (even
    	// "<item>::</item>" is longer), so it is treated as having no history.
    	if(info!=null&&info.length()>=10){
    		// Both lists are cleared together so that they are rebuilt in step.
    		historyList.clear();
	    	listshow.clear();
			while(info.indexOf(itemStartTag)>=0){
				int indexEnd;
				String item;
				item = info.substring(info.indexOf(itemStartTag)+itemStartTag.length(), info.indexOf(itemEndTag));
				indexEnd = info.indexOf(itemEndTag);
				info = info.substring(indexEnd + itemEndTag.length());
				String[] strs = item.split(":");
				// split drops trailing empty strings, so a record saved with an empty date
				// ("A:B:") yields two parts and is left out, as is any city containing ":".
				if(strs!=null&&strs.length==3){
					historyList.add(item);
					item = strs[0];
					for(int i=1;i<strs.length;i++)
						item += " - "+strs[i];
					listshow.add(item);
				}
			}
			if(listshow.size()>0&&historyList.size()>0&&historyList.size()==listshow.size()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("查询历史列表：");
				String[] strarry = new String[listshow.size()];
				// Reverses the order so that the last record in the file is listed first; with
				// entries e0, e1 and e2 the dialog shows e2, e1, e0.
				for(int i=strarry.length-1;i>=0;i--)
					strarry[strarry.length-1-i] = listshow.get(i);
				builder.setItems(strarry, new DialogInterface.OnClickListener(){
				    public void onClick(DialogInterface dialog, int item) {
				    	// Maps the dialog position back to the list: position 0 is historyList
				    	// index size-1. Only the cities are restored; the date field is not
				    	// changed.
				    	String[] strs = historyList.get(historyList.size()-1-item).split(":");
				    	if(strs.length==3){
				    		m_start.setText(strs[0]);
				    		m_end.setText(strs[1]);
				    	}
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
    	}
		else{
			Toast.makeText(this, "您当前没有查询历史", Toast.LENGTH_SHORT).show();
		}
	}
	
	//初始化历史列表
	void initHistoryList(){
		// Unlike showHistory, this keeps every tagged item without the three-part check, so the
		// duplicate test sees all stored records.
		String filepath = this.getFilesDir()+File.separator+UiUtils.getCurUserName(this)+File.separator+SResources.REC_FlightHistory;
	    String info = FileEngine.read(filepath);
	    historyList.clear();
	    while(info.indexOf(itemStartTag)>=0){
			int indexEnd;
			String item;
			item = info.substring(info.indexOf(itemStartTag)+itemStartTag.length(), info.indexOf(itemEndTag));
			indexEnd = info.indexOf(itemEndTag);
			info = info.substring(indexEnd + itemEndTag.length());
			historyList.add(item);
	    }
	}
}
