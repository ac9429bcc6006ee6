/*
 * Shows a search dialog, loads the server's result page for the entered key and mode into a
 * JavaScript-enabled WebView, and intercepts every link that page follows. Plain http links are
 * reloaded through UiUtils.addHeadsToUrl. A txke link that names the personal home page product
 * with the view action opens OtherHomePageAct for that user and closes this screen. The dialog
 * opens once on creation and again from the first menu bar button.
 */
package txke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

public class SearchUserAct extends Activity {
	/**
	 * Set in onCreate before the first dialog is shown, because each search loads its result page
	 * into this view.
	 */
	private WebView m_webView;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchuser);
		MenueBar_extendView mbev=(MenueBar_extendView)findViewById(R.id.mb);		
		mbev.init(new int[]{R.drawable.menubar_search,R.drawable.menubar_back});
		mbev.getButton(0).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				searchDialog();				
			}});
		mbev.getButton(1).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		m_webView=(WebView)findViewById(R.id.WebView);
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("http")){
					view.loadUrl(UiUtils.addHeadsToUrl(url,SearchUserAct.this));
				}else if(url.startsWith("txke")){
					String [] txke=UiUtils.paserTxkeHref(url);
					if(txke[0].equals(SResources.PRODUCT_personalhomepage)){
						if(txke[1].equals(SResources.Action_view)){
							Intent  intent = new  Intent();     
							Bundle  bundle = new Bundle();     
							String user="";
							String nike="";
							// The third segment is split only when its raw text holds '#' after
							// the first character. It is then URL-decoded as UTF-8 and cut at the
							// first '#', so "bob#Bob" gives user "bob" and nike "Bob". Otherwise
							// the whole segment is the user name and nike stays empty.
							if(txke[2].indexOf("#")>0){
								String temStr="";
								try {
									temStr = URLDecoder.decode(txke[2], "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								user=temStr.substring(0,temStr.indexOf("#"));
								nike=temStr.substring(temStr.indexOf("#")+1);
							}else{
								user=txke[2];
							}
							bundle.putString("username", user);
							bundle.putString("nikename",  nike); 
							intent.setClass(SearchUserAct.this, OtherHomePageAct.class);  
							intent.putExtras(bundle);  
			                startActivity(intent);   
			                // Finishing here means Back from the home page skips these search
			                // results.
			                finish();
						}
					}
				}			
				return true;
			}
		});
		m_webView.setWebChromeClient(new WebChromeClientView(this));
		searchDialog();
	}	
	private void searchDialog(){		
		final View searchView= LayoutInflater.from(SearchUserAct.this).inflate(R.layout.dialog_searchuser, null);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( 
				this, R.array.array_searchusermode, android.R.layout.simple_spinner_item); 	
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		Spinner spinner=(Spinner)searchView.findViewById(R.id.mode_spinner);
		spinner.setAdapter(adapter);		
		AlertDialog.Builder builder= new AlertDialog.Builder(SearchUserAct.this)
		.setTitle("搜索用户")
		.setView(searchView); 
		
		builder.setNeutralButton("搜索", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,int which) {					
				EditText et_key=(EditText)searchView.findViewById(R.id.input_key);
				String key=String.valueOf(et_key.getText());
				Spinner temspinner=(Spinner)searchView.findViewById(R.id.mode_spinner);
				// With an ArrayAdapter the item id is the position, so the first mode entry sends
				// mode 1; a mode outside 1 to 3 closes the dialog without searching.
				int mode = (int)temspinner.getSelectedItemId()+1;
				if(!(mode > 0 && mode <= 3))
					return;
				// An empty key only shows a toast, and the dialog still closes, so the user
				// reopens it from the menu bar.
				if(key==null||key.length()<1){
					Toast.makeText(SearchUserAct.this, "输入不能为空！！！",Toast.LENGTH_SHORT).show();							
				}
				else{
					String url=SResources.HOST_NAME+SResources.LINK_KEuSearchUser;
					try {
						// The key is URL-encoded as UTF-8, so key "a b" with mode 2 appends
						// "?username=a+b&mode=2".
						url=url+"?username="+URLEncoder.encode(key,"UTF-8")+"&mode="+mode;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					url = UiUtils.addHeadsToUrl(url, SearchUserAct.this);
					m_webView.loadUrl(url);									
				}
			}});
		
        Dialog dialog = builder.create();
        dialog.show();
	}	
}
