/*
 * Collects a phone number, a password with its confirmation and a register code, checks them
 * locally, and sends them as query parameters in a GET through HttpEngine. The reply comes back to
 * mHandler under MResources.CMDManualRegister, and paserUser parses it. On success it saves the
 * returned username, password and lianghao in the login SharedPreferences, shows them in a dialog,
 * then either opens LoginAct or finishes with RESULT_OK. The "from" extra chooses the navigation:
 * when it equals "start" ignoring case, a login button appears, and Back, that button and the
 * dialog button all open LoginAct instead of returning to the caller.
 */
package txke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;

public class ManualRegisterAct extends Activity{
	SharedPreferences m_settings;
	SharedPreferences.Editor m_editor;
	private String m_from="";
	/**
	 * Runs on the thread that created the activity. Code -20 carries an error text in obj, which
	 * is logged and shown as a toast. CMDManualRegister carries the server reply body.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -20:
			{
				Log.i("erro----->", (String)msg.obj);
				Toast.makeText(getBaseContext(),(String)msg.obj, Toast.LENGTH_SHORT).show();		
			    break;
			}
			case MResources.CMDManualRegister:
			{
				paserUser(String.valueOf(msg.obj));	
				break;
			}
			default:
			}
		}

	};
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.manual_register);	
		// m_from stays empty when there are no extras, but Bundle.getString gives null when the
		// key is absent, which is why every later test of m_from checks for null first.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_from = extras.getString("from");
		}
		if(m_from!=null&&m_from.equalsIgnoreCase("start")){
			Button bt_login = (Button) this.findViewById(R.id.bt_login);
			bt_login.setVisibility(View.VISIBLE);
			bt_login.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent =new Intent(ManualRegisterAct.this,LoginAct.class);		
					startActivity(intent);
					finish();
				}
				
			});	
		}
		Button bt_register = (Button) this.findViewById(R.id.bt_manual_register);
		bt_register.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				register();
			}

		});	
		
		// The editor is kept for the activity's lifetime because paserUser stores the credentials
		// through it, so onCreate must run before any reply is handled.
		m_settings = getSharedPreferences(getString(R.string.LOGIN_SETTING), MODE_PRIVATE);	       
        m_editor = m_settings.edit();
	}
	 private void register()
	 {
		 final EditText et_phone=(EditText) findViewById(R.id.et_manual_phonenum);
		 String phonenum=String.valueOf(et_phone.getText());
		 final EditText  et_password= (EditText) findViewById(R.id.et_manual_password);
		 String password=String.valueOf(et_password.getText());
		 final EditText  et_repassword= (EditText) findViewById(R.id.et_manual_re_password);
		 String re_password=String.valueOf(et_repassword.getText());
		 final EditText et_registernum = (EditText) findViewById(R.id.et_registernum);
		 String registernum = String.valueOf(et_registernum.getText());
		 // Only phone, password and confirmation are checked here; the register code has no local
		 // check and is sent even when empty.
		 if(phonenum==null||phonenum.length()<1){
			 Toast.makeText(this, "手机号不能为空！！！", Toast.LENGTH_SHORT).show();
			 return;
		 }
		 if(password==null||password.length()<1){
			 Toast.makeText(this, "密码不能为空！！！", Toast.LENGTH_SHORT).show();
			 return;
		 }
		 // A confirmation that is empty or differs from the password in any character stops the
		 // request before anything is sent.
		 if(re_password==null||re_password.length()<1||!re_password.equals(password)){
			 Toast.makeText(this, "两次输入密码不一样！！！", Toast.LENGTH_SHORT).show();
			 return;
		 }
		 String searchUrl=SResources.HOST_NAME+SResources.LINK_KEuLoginMenuRegisterUrl;
		 // Each value is encoded with Uri.encode, so a space or & inside a value cannot split the
		 // query; for example a phone "138 00" is sent as "138%2000".
		 searchUrl=searchUrl+"?phone="+Uri.encode(phonenum)+"&code="+Uri.encode(registernum)+"&pass="+Uri.encode(password);
		 HttpEngine.getHttpEngine().begineGet(searchUrl, MResources.CMDManualRegister, mHandler,this,true);
	 }
	 /**
	  * Expects XML whose first result element has an error attribute. Any value other than "0"
	  * shows the text of the first msg element. "0" requires username, password and lianghao
	  * elements that each have text.
	  */
	 private void paserUser(String s){
		 Document root = UiUtils.getDoc(s,this);		
			NodeList resultnode = root.getElementsByTagName("result");
			if(!resultnode.item(0).getAttributes().getNamedItem("error").getNodeValue().equals("0"))
			{
				String msg=root.getElementsByTagName("msg").item(0).getFirstChild().getNodeValue();	
				Toast.makeText(this, msg,Toast.LENGTH_SHORT).show();
			}
			else
			{
				String username=root.getElementsByTagName("username").item(0).getFirstChild().getNodeValue();
				String password=root.getElementsByTagName("password").item(0).getFirstChild().getNodeValue();
				String lianghao=root.getElementsByTagName("lianghao").item(0).getFirstChild().getNodeValue();
				m_editor.putString(getString(R.string.Username), username);			
				m_editor.putString(getString(R.string.Password), password);	
				m_editor.putString(getString(R.string.Lianghao), lianghao);		
				// commit writes synchronously, so the credentials are stored before the dialog
				// offers the way back to login.
				m_editor.commit();
				String message="  恭喜您，注册成功！\n您的注册信息如下：\n用户名："+username
						+"\n靓号："+lianghao+"\n密码："+password+"\n 您可以使用用户名或者靓号登录。";
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.topic_name).setMessage(message);
				
				builder.setPositiveButton("返回登录页面", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();	
						// Same rule as the login button: when opened from "start" it goes to
						// LoginAct, otherwise the caller receives RESULT_OK.
						if(m_from!=null&&m_from.equalsIgnoreCase("start")){
							Intent intent =new Intent(ManualRegisterAct.this,LoginAct.class);		
							startActivity(intent);
							finish();
						}else{
							ManualRegisterAct.this.setResult(RESULT_OK);
							finish();
						}
						
					}

				});
				Dialog dialog = builder.create();
				dialog.show();
			}
	 }
		/**
		 * Consumes only the Back key, and only when opened from "start", by returning true. Every
		 * other key gets the default handling.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_BACK&&m_from!=null&&m_from.equalsIgnoreCase("start")) {
				Intent intent =new Intent(ManualRegisterAct.this,LoginAct.class);		
				startActivity(intent);
				finish();
				return true;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		
		}
}
