/*
 * Registers an account from a phone number and an optional code, then stores and shows the account
 * the server returns. register sends both values as URL-encoded query parameters in a GET through
 * HttpEngine, naming mHandler as the receiver. The reply reaches mHandler either as
 * MResources.CMDAutoRegister carrying the response text or as -20 carrying an error string.
 * paserUser reads the XML: on failure it shows the server's msg text. On success it saves
 * username, password and lianghao to the login preferences and shows them in a dialog whose button
 * closes the activity with RESULT_OK.
 */
package txke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;

public class AutoRegisterAct extends Activity
{
	/**
	 * Created in onCreate; paserUser writes the returned account through m_editor, so both must
	 * exist before any reply arrives.
	 */
	SharedPreferences m_settings;
	SharedPreferences.Editor m_editor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.auto_register);
		Button bt_login = (Button) this.findViewById(R.id.bt_auto_register);
		bt_login.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				register();

			}
		});
		m_settings = this.getSharedPreferences(getString(R.string.LOGIN_SETTING), MODE_PRIVATE);
		m_editor = m_settings.edit();
	}

	private void register()
	{

		EditText et_phone = (EditText) this.findViewById(R.id.et_auto_phonenum);
		String phonenum = String.valueOf(et_phone.getText());

		EditText et_registernum = (EditText) this.findViewById(R.id.et_registernum);
		String registernum = String.valueOf(et_registernum.getText());

		// An empty phone number sends nothing and only shows a toast, while an empty code is still
		// sent as an empty parameter.
		if (phonenum != null && phonenum.length() > 0)
		{
			if (registernum == null)
			{
				registernum = "";
			}

			String searchUrl = SResources.HOST_NAME + SResources.LINK_KEuLoginAutoRegisterUrl;
			// Both values pass through encodeParam, so input such as "138 00&1" becomes
			// "138+00%261" and cannot add or split query parameters.
			searchUrl += "?phone=" + encodeParam(phonenum) + "&code=" + encodeParam(registernum);
			HttpEngine.getHttpEngine().begineGet(searchUrl, MResources.CMDAutoRegister, mHandler, AutoRegisterAct.this, true);
		}
		else
		{
			Toast.makeText(AutoRegisterAct.this, "手机号不能为空！！！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * UTF-8 is always available in Java, so the catch branch returning the raw value is only a
	 * formal fallback.
	 */
	private static String encodeParam(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may show toasts and dialogs.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MResources.CMDAutoRegister:
				paserUser(String.valueOf(msg.obj));
				break;
			// -20 carries a plain error string in msg.obj, which is logged and shown unchanged.
			case -20:
				Log.i("erro----->", (String) msg.obj);
				Toast.makeText(AutoRegisterAct.this.getBaseContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void paserUser(String s)
	{
		Document root = UiUtils.getDoc(s, this);
		NodeList resultnode = root.getElementsByTagName("result");
		// Only an error attribute of exactly "0" counts as success; any other value takes the
		// error path and shows the first msg element's text.
		if (!resultnode.item(0).getAttributes().getNamedItem("error").getNodeValue().equals("0"))
		{
			String msg = root.getElementsByTagName("msg").item(0).getFirstChild().getNodeValue();
			Toast.makeText(AutoRegisterAct.this, msg, Toast.LENGTH_SHORT).show();
		}
		else
		{
			String username = root.getElementsByTagName("username").item(0).getFirstChild().getNodeValue();
			String password = root.getElementsByTagName("password").item(0).getFirstChild().getNodeValue();
			String lianghao = root.getElementsByTagName("lianghao").item(0).getFirstChild().getNodeValue();

			m_editor.putString(getString(R.string.Username), username);
			m_editor.putString(getString(R.string.Password), password);
			m_editor.putString(getString(R.string.Lianghao), lianghao);
			// commit writes synchronously, so the stored credentials are already saved when the
			// dialog appears and when the caller resumes.
			m_editor.commit();

			String message = "  恭喜您，注册成功！" + "\n" + "您的注册信息如下：" + "\n" + "用户名：" + username + "\n" + "靓号：" + lianghao
					+ "\n" + "密码：" + password + "\n" + " 您可以使用用户名或者靓号登录。";

			AlertDialog.Builder builder = new AlertDialog.Builder(AutoRegisterAct.this)
					.setTitle(R.string.topic_name).setMessage(message);
			builder.setPositiveButton("返回登录页面", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// setResult must precede finish for RESULT_OK to reach the activity that
					// started this one.
					AutoRegisterAct.this.setResult(RESULT_OK);
					AutoRegisterAct.this.finish();
				}
			});

			Dialog dialog = builder.create();
			dialog.show();
		}
	}
}
