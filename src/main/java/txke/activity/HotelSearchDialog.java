/*
 * A hotel search form with city, keyword, check-in and check-out dates, and star and price
 * choices; it turns the city and keyword into a search URL. The views are looked up in onCreate,
 * which runs when the dialog is first shown, so getSearchButton and performSearch only work after
 * show(). The owner puts its own click listener on the search button and calls performSearch from
 * it. Each date button opens a DatePickerDialog set to today, and its listener writes the chosen
 * date into the matching text field.
 */
package txke.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import txke.resource.SResources;
import txke.tools.UiUtils;

public class HotelSearchDialog extends Dialog 
{
	private EditText m_et_city;
	private EditText m_et_key;
	private EditText m_et_indate;
	private EditText m_et_outdate;
	private Spinner m_spin_star;
	private Spinner m_spin_pricelevel;
	private Button m_bt_search;
	/**
	 * Spinner labels in display order; position 0 is the "no limit" choice, and the price list
	 * holds eight ranges counting that one.
	 */
	private String[] m_stars = {"不限","一星","二星","三星","四星","五星"};
	private String[] m_pricelevels = {"不限","200以下","201~300","301~400","401~500","501~800","801~1200","1200以上"};
	
	
	
	
	/**
	 * Kept for inflating the layout, the toast and the date pickers.
	 */
	private Context m_context;
	public HotelSearchDialog(Context context) 
	{
		super(context);
		m_context = context;		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//设置Dialog对应的View
		LayoutInflater inflater = LayoutInflater.from(m_context);
		View searchView = inflater.inflate(R.layout.dialog_hotel_search, null);
		// The minimum width is the screen width less 20 pixels, so the form spans nearly the whole
		// screen.
		searchView.setMinimumWidth(UiUtils.getScreenWidth(m_context)-20);
		this.setContentView(searchView);
		this.setTitle("酒店搜索");
		//获取输入框
		m_et_city = (EditText)this.findViewById(R.id.et_hotel_city);
		m_et_key = (EditText)this.findViewById(R.id.et_hotel_keyword);
		m_et_indate = (EditText)this.findViewById(R.id.et_hotel_indate);
		m_et_outdate = (EditText)this.findViewById(R.id.et_hotel_outdate);
		//设置日期选择按钮的监听器
		ImageButton ib_indate = (ImageButton)this.findViewById(R.id.ib_indate_select);
		ib_indate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//弹出时间选择
				// 使用Calendar获取系统时间
				Calendar c = Calendar.getInstance();
				// 获取年
				int year = c.get(Calendar.YEAR);
				// 获取月份，0表示1月份
				int month = c.get(Calendar.MONTH);
				// 获取当前天数
				int day = c.get(Calendar.DAY_OF_MONTH);
				// 创建一个DatePickerDialog
				DatePickerDialog dpdialog = new DatePickerDialog(m_context, // 绑定监听器
					  m_indateListener, year, month, day);
				//显示dialog
				dpdialog.show();			
			}
			
		});
		
		ImageButton ib_outdate = (ImageButton)this.findViewById(R.id.ib_outdate_select);
		ib_outdate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//弹出时间选择
				// 使用Calendar获取系统时间
				Calendar c = Calendar.getInstance();
				// 获取年
				int year = c.get(Calendar.YEAR);
				// 获取月份，0表示1月份
				int month = c.get(Calendar.MONTH);
				// 获取当前天数
				int day = c.get(Calendar.DAY_OF_MONTH);
				// 创建一个DatePickerDialog
				DatePickerDialog dpdialog = new DatePickerDialog(m_context, // 绑定监听器
					  m_outdateListener, year, month, day);
				//显示dialog
				dpdialog.show();			
			}
			
		});
		
		//获取Spinner
		m_spin_star = (Spinner)this.findViewById(R.id.spin_star);
		ArrayAdapter<String> adapterstar = new ArrayAdapter<String>(m_context,android.R.layout.simple_spinner_item,m_stars);
		adapterstar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spin_star.setAdapter(adapterstar);
		
		m_spin_pricelevel = (Spinner)this.findViewById(R.id.spin_pricelevel);
		ArrayAdapter<String> adapterprice = new ArrayAdapter<String>(m_context,android.R.layout.simple_spinner_item,m_pricelevels);
		adapterprice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spin_pricelevel.setAdapter(adapterprice);
		
		m_bt_search = (Button)this.findViewById(R.id.bt_dialog_hotel_search);		
	}
	
	// 获取搜索按钮
	public Button getSearchButton()
	{
		return m_bt_search;
	}
	
	// 获取搜索url
	// 获取搜索参数
	public String performSearch()
	{
		// String.valueOf of the field text gives "" for an empty field. So only the city's length
		// decides, and an empty keyword is still sent as "keyword=".
		String keyword = String.valueOf(m_et_key.getText());
		String city = String.valueOf(m_et_city.getText());
		//判空
		String url = null;
		if(city != null && city.length() >= 1)
		{
			// Starts the URL only after the city check passes; an empty city returns null below.
			url = SResources.HOST_NAME + SResources.LINK_KEuHotelSearchUrl;						
			try 
			{
				// Both values are UTF-8 URL-encoded; for example, city "Hang Zhou" with keyword
				// "spa" gives HOST + search path + "?keyword=spa&city=Hang+Zhou".
				url = url + "?keyword=" + URLEncoder.encode(keyword,"UTF-8")
						  + "&city="+ URLEncoder.encode(city,"UTF-8");
			} 
			catch (UnsupportedEncodingException e) 
			{
				// If encoding throws, the URL is returned without a query string.
				e.printStackTrace();
			}
		}
		else
		{
			Toast.makeText(m_context, "对不起，城市不能为空！！！", Toast.LENGTH_SHORT).show();
			return null;
		}
		return url;
	}
	
	//Date选择弹出框
	//start时间选择
	private DatePickerDialog.OnDateSetListener m_indateListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, 
				              int year,
				              int month, 
				              int dayOfMonth) 
		{
			// DatePicker months start at 0, hence month+1. Fields are not zero-padded, so year Y,
			// month 0, day 5 gives "Y-1-5".
			String date = String.valueOf(year) + "-"
		                  + (month+1) + "-" 
					      + dayOfMonth;
			m_et_indate.setText(date);						
		}
		
	};
	
	private DatePickerDialog.OnDateSetListener m_outdateListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, 
				              int year,
				              int month, 
				              int dayOfMonth) 
		{
			// Same format as the check-in date, written into the check-out field.
			String date = String.valueOf(year) + "-" 
		                  + (month+1) + "-" 
					      + dayOfMonth;
			m_et_outdate.setText(date);						
		}
			
	};

}
