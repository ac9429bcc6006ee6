/*
 * Static helpers shared by the screens: device and network facts, URL decoration with identity
 * parameters, XML parsing and building, SMS intents, help dialogs and small parsing utilities. The
 * only shared state is a location engine, its listener and the latest fix. getBasicStr starts the
 * engine through startLocation, the listener writes m_location, and later getBasicStr calls read
 * it. stopLocation tears all three down, so the next getBasicStr builds them again. addHeadsToUrl
 * joins the IMEI, the encoded basic string, the session id and the stored user name into one query
 * string.
 */
package txke.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.InputFilter;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import txke.activity.R;
import txke.datastore.Emessage;
import txke.engine.FileEngine;
import txke.engine.HttpThread;
import txke.engine.LocationEngine;
import txke.resource.SResources;

public class UiUtils {

	/**
	 * Stays null until the listener's first callback, so getBasicStr sends empty coordinates
	 * before then.
	 */
	private static Location m_location = null;  //本地定位结果
	/**
	 * Only onLocationChanged acts, overwriting m_location with each new fix.
	 */
	private static LocationListener m_locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			m_location = location;

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};

	static private LocationEngine m_LocEngine = null;

	/**
	 * The listener is cleared as well, which is why startLocation checks it for null and builds a
	 * new one.
	 */
	public static void stopLocation() {
		if (m_LocEngine != null){
			m_LocEngine.stopLocationService();
		}
		m_LocEngine = null;
		m_location = null;
		m_locationListener = null;
	}

	/**
	 * Creates the listener and the engine only when they are missing, so getBasicStr can call this
	 * on every request and the service is started once.
	 */
	private static void startLocation(Context context) {
		if (m_locationListener == null) {
			m_locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					m_location = location;

				}
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
				@Override
				public void onProviderEnabled(String provider) {
				}
				@Override
				public void onProviderDisabled(String provider) {
				}
			};
		}
		if (m_LocEngine == null) {
			m_LocEngine = new LocationEngine(context);
			  //定位时间间隔
			m_LocEngine.setStep(6000);
			m_LocEngine.startLocationService(m_locationListener);
		}
	}

	/**
	 * Collects the value of every header whose name equals name exactly, including case, in array
	 * order; returns an empty list when none match. ha must not be null.
	 */
	public static ArrayList<String> getHeaderVelue(Header[] ha, String name) {
		ArrayList<String> retlist = new ArrayList<String>();
		for (int i = 0; i < ha.length; i++) {
			if (ha[i].getName().equals(name)) {
				retlist.add(ha[i].getValue());
			}
		}
		return retlist;
	}

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}

	public static String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		return imei;
	}

	public static String getIMSI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telephonyManager.getSubscriberId();
		return imsi;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getUserAgent(Context context) {
		return "Android";
	}

	/**
	 * Returns an empty string when no user name is stored in the LOGIN_SETTING preferences.
	 */
	public static String getCurUserName(Context context){
		String prefName = context.getString(R.string.LOGIN_SETTING);
		SharedPreferences pubPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		String username = pubPref.getString(context.getString(R.string.Username), "");
		return username;
	}
	/**
	 * Builds twelve colon-joined fields: user name, an empty field, model, MCC, MNC, LAC, CID,
	 * user agent, screen width, screen height, latitude and longitude. The result is passed
	 * through Base64.encode. Missing values leave their field empty, so each field keeps its
	 * position.
	 */
	public static String getBasicStr(Context context) {
		startLocation(context);
	
		String basicStr = "";
		String prefName = context.getString(R.string.LOGIN_SETTING);
		SharedPreferences pubPref = context.getSharedPreferences(
				prefName, Context.MODE_PRIVATE);
		String username = pubPref.getString(context
				.getString(R.string.Username), "");
		basicStr += username;
		String loc ="";
		String model = getPhoneModel();
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation cell = tm.getCellLocation();
		// A non-GSM cell location, or none at all, gives -1 for both values.
		GsmCellLocation gcl = cell instanceof GsmCellLocation ? (GsmCellLocation)cell : null;
		int lac = gcl != null ? gcl.getLac() : -1;
		int cid = gcl != null ? gcl.getCid() : -1;
		
		// A reading is saved only when both values are positive; otherwise both fall back to the
		// last saved pair, or -1 if none was saved. For example, lac 4660 with cid 0 triggers the
		// fallback for both.
		if (lac > 0 && cid > 0) {
	        Editor editor = pubPref.edit();//获取编辑器
	        editor.putInt(context.getString(R.string.basic_lac), lac);
	        editor.putInt(context.getString(R.string.basic_cid), cid);
	        editor.commit();//提交修改
		}
		else{
			lac = pubPref.getInt(context.getString(R.string.basic_lac), -1);
			cid = pubPref.getInt(context.getString(R.string.basic_cid), -1);
		}

		
		
		
		String mcc = "";
		String mnc = "";
		
		// 返回值MCC + MNC
		String mccmnc = tm.getNetworkOperator();
		// The first three digits are the MCC and the rest the MNC: "12345" gives mcc "123" and mnc
		// "45". Exactly three digits gives an empty MNC, and a shorter string leaves both empty.
		if (mccmnc!= null && mccmnc.length()>=3){
			mcc = tm.getNetworkOperator().substring(0, 3);
			mnc = tm.getNetworkOperator().substring(3);
		}
		basicStr += (":" + loc);
		basicStr += (":" + model);
		basicStr += (":" + mcc);
		basicStr += (":" + mnc);
		// Non-positive values are written as empty fields, not as -1.
		if (lac > 0){
			basicStr += (":" + lac);
		}
		else{
			basicStr += (":");
		}
		
		if (cid > 0){
			basicStr += (":" + cid);
		}
		else{
			basicStr += (":");
		}
		
		basicStr += (":" + getUserAgent(context));
		basicStr += (":" + getScreenWidth(context));
		basicStr += (":" + getScreenHeight(context));
		String lat = "";
		String lng = "";
		if (m_location!= null){
			lat = String.valueOf(m_location.getLatitude());
			lng = String.valueOf(m_location.getLongitude());
		}
		basicStr += (":" + lat);
		basicStr += (":" + lng);
		
		// If UTF-8 encoding fails, the unencoded text is returned.
		try {
			basicStr = Base64.encode(basicStr.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return basicStr;
	}

	/**
	 * Starts an ACTION_SENDTO intent with the body prefilled; this method does not send the
	 * message itself.
	 */
	public static void sendMessage(Context context,String addrNum,String message){
		Uri uri = Uri.parse("smsto:" + addrNum);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", message);
		context.startActivity(it);
	}
	/**
	 * Places username after each of three string resources and passes an empty number, so the URI
	 * is smsto: with no recipient.
	 */
	public static void recommand(Context act,String username){
		String message = "";
		message = act.getString(R.string.MESSAGE_RECOMMEND1) + username 
				+act.getString(R.string.MESSAGE_RECOMMEND2) + username
				+act.getString(R.string.MESSAGE_RECOMMEND3) + username;
		UiUtils.sendMessage(act, "", message);
	}
	/**
	 * id indexes ids, whose order matches the HELP_ values in SResources, HELP_LOGIN 0 to
	 * HELP_PERSONALCENTER 8. An id outside 0 to 8 throws ArrayIndexOutOfBoundsException.
	 */
	public static void helpDialog(int id,Context context) {
		int[] ids=new int[]{R.string.help_login,R.string.help_homepage,R.string.help_tlr,R.string.help_blog,R.string.help_message,R.string.help_flight,R.string.help_hotel,R.string.help_specialshop,R.string.help_personalcenter};
		
		Dialog dialog =  new AlertDialog.Builder(context)
			.setTitle("帮助")
			.setMessage(ids[id])
			.create();
		dialog.show();
	}
	/**
	 * Returns null for null or empty xml or when parsing fails, so callers must check before use.
	 */
	public static Document getDoc(String xml,Context context) {
		InputStream inputStream = null;
		// With null or empty xml the stream stays null and parse is skipped.
		if (xml != null && xml.length() > 0) {
			
			try {
				inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
			}
		}
		Document doc = null;
		DocumentBuilder bulider = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities out of the parsed document
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support these features
		}
		// Entity references stay as reference nodes instead of being replaced by their text.
		factory.setExpandEntityReferences(false);
		try {
			bulider = factory.newDocumentBuilder();
			if (inputStream != null) {
				doc = bulider.parse(inputStream);
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * Uses the default time zone and locale; getCurTime's pattern puts two spaces between the date
	 * and the time.
	 */
	public static String getCurDate(){
		  SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
	      Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
	      String date = formatter.format(curDate);
		return date;
	}
	public static String getCurTime(){
		  SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd  HH:mm:ss");
	      Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
	      String time = formatter.format(curDate);
		return time;
	}
	
	/**
	 * Each field is escaped, so content "a<b" is sent as "a&lt;b". A null field becomes the text
	 * "null".
	 */
	public static  String buildMsg(Emessage msg){
		 // The fields go in the order from, to, created, content inside one message element, with
		 // no XML declaration.
		 String msgXml=""+
			"<message>"+
			"<from>"+escapeXml(msg.from)+"</from>"+
			"<to>"+escapeXml(msg.to)+"</to>"+
			"<created>"+escapeXml(msg.created)+"</created>"+
			"<content>"+escapeXml(msg.content)+"</content>"+
			"</message>";
		return msgXml;
	}
	
	/**
	 * Handles one character at a time, so an ampersand it emits is never escaped again: < becomes
	 * &lt;, not &amp;lt;. All other characters pass through unchanged.
	 */
	private static String escapeXml(Object value){
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static String[] paserTxkeHref(String url){
		String[] ret=new String[3];
		String rest=url.substring(url.indexOf("://")+"://".length(),url.length());
		ret[0]=rest.substring(0, rest.indexOf("/"));
		rest=rest.substring(rest.indexOf("/")+"/".length(),rest.length());
		ret[1]=rest.substring(0, rest.indexOf("/"));
		ret[2]=rest.substring(rest.indexOf("/")+"/".length(),rest.length());
		return ret;
	}
	
	/**
	 * A ? after the first character counts as an existing query, so /p.html?a=1 gets &ttid=...
	 * while /p.html gets ?ttid=.... None of the values are encoded.
	 */
	public static String addTaobaoTTID(String url,Context context) {
		String ret=url;
		if(ret.indexOf("?")>0)
			ret+="&";
		else
			ret+="?";
		
		ret+="ttid="+SResources.TTID+"&imei="+UiUtils.getIMEI(context)+"&imsi="+UiUtils.getIMSI(context);
		return ret;
	}
	
	/**
	 * Uses the same separator rule as addTaobaoTTID, but Uri.encode is applied to every value
	 * except the version and the channel. Calling getBasicStr also starts location tracking.
	 */
	public static String addHeadsToUrl(String url,Context context){
		String ret=url;
		if(ret.indexOf("?")>0)
			ret+="&";
		else
			ret+="?";
		ret+="HTTP_X_UNIQUEID="+Uri.encode(UiUtils.getIMEI(context))+
			"&HTTP_X_BASICSTR="+ Uri.encode(UiUtils.getBasicStr(context))+"&HTTP_X_SID="+ Uri.encode(HttpThread.x_sid)+
			"&HTTP_X_USERNAME="+ Uri.encode(UiUtils.getCurUserName(context))+
			"&HTTP_X_VERSION=Android_" + SResources.K_VERSION+
			"&HTTP_X_CHANNEL="+SResources.K_CHANNEL
			;
		return ret;
	}
	
	/**
	 * Removes the first "<id>" + name + ":" entry, up to its "</id>", from
	 * filesDir/<user>/message_strangerlist and rewrites the file. Contents of six characters or
	 * fewer are left alone.
	 */
	public static void refreshStrangers(String name, Context context){
		// The file sits in a folder named after the stored user name, under the app's files
		// directory.
		String pathStranger=context.getFilesDir()+File.separator+UiUtils.getCurUserName(context)+File.separator+SResources.REC_MessageStrangerlist;
		String strangersstr=FileEngine.read(pathStranger);
		if(strangersstr!=null&&strangersstr.length()>6){
			// The trailing colon keeps the name ab from matching an entry for abc.
			String tempstr="<id>"+name+":";
			int start=strangersstr.indexOf(tempstr);
			if(start>=0){
				tempstr=strangersstr.substring(start);
				tempstr=tempstr.substring(0, tempstr.indexOf("</id>")+"</id>".length());
				// String.replace removes every copy of this exact entry text, not only the first.
				strangersstr=strangersstr.replace(tempstr, "");
				FileEngine.write(pathStranger, strangersstr,false);
			}
		}
	}
	/** Decodes a raw image resource as the views' bars and splash draw it, and closes its stream. */
	public static BitmapDrawable rawDrawable(Context context, int id) {
		// The BitmapDrawable(InputStream) constructor decodes the stream at once, so closing it
		// right after does not affect the drawable.
		InputStream is = context.getResources().openRawResource(id);
		BitmapDrawable bd = new BitmapDrawable(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bd;
	}
	/**
	 * Returns a one-element array for setFilters that limits text to maxLength characters.
	 */
	public static InputFilter[] getMaxFilter(int maxLength) {
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(maxLength);
		return fArray;
	}
	
	/**
	 * Returns 0 for null, empty, non-numeric or out-of-range text, so a real 0 and a bad value
	 * look the same: "42" gives 42 and "4x" gives 0.
	 */
	public static int str2int(String str){
		int ret=0;
		try{
			ret=Integer.parseInt(str);
		}catch(NumberFormatException e){
			
		}
		return ret;
	}
	
	public static boolean isTaobaoHtml(String url){
		if(url==null||url.length()<1)
			return false;
		String host=url.trim();
		boolean ret=false;
		if(host.startsWith("http://")){
			String afterScheme=host.substring(7);
			int pos2=afterScheme.indexOf("/");
			if(pos2>=0){
				host=afterScheme.substring(0,pos2);
			}else host=afterScheme;
		}else{
			int pos = host.indexOf("/");
			if (pos >= 0) {
				host = host.substring(0, pos);
			}
		}
		if(host.equals("taobao.com")||host.endsWith(".taobao.com"))
			ret=true;	
		return ret;
	}
}
