/*
 * Lets the user pick a city from a server page shown in a WebView, with back, forward and reload
 * buttons in a menu bar. Links starting with http are loaded inside the WebView after
 * UiUtils.addHeadsToUrl. Links starting with txke that match the city product and select action
 * pass their third part to selectCity. selectCity decodes a "name:id" string and asks for
 * confirmation. When the intent's action extra is "select" it returns the choice to the caller;
 * otherwise it sends the id to the server and, on a success reply to mHandler, saves the string
 * under the localcity preference and finishes.
 */
package txke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import txke.engine.HttpEngine;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;
import txke.view.WebChromeClientView;

public class CitySelectAct extends Activity
{
	private WebView m_webView;
	private String m_action;
	/**
	 * Holds the decoded "name:id" string from the confirmation until the server reply, because
	 * mHandler saves it only after the server reports success.
	 */
	private String m_savaLocStr;

	private SharedPreferences m_settings;
	private SharedPreferences.Editor m_editor;
	/**
	 * The action extra chooses the mode: "select" returns the city to the caller, while any other
	 * value or no extras stores it through the server instead.
	 */
	private final String Key_Action = "action";
	private final String Value_Select = "select";

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cityselect);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			m_action = bundle.getString(Key_Action);
		}
		m_settings = this.getSharedPreferences("login_setting", MODE_PRIVATE);
		m_editor = m_settings.edit();
		
		MenueBar_extendView mbev = (MenueBar_extendView) this.findViewById(R.id.mb);
		mbev.init(new int[]
		{ R.drawable.back, R.drawable.forward, R.drawable.f5 });
		// ---------------------实现webview
		m_webView = (WebView) this.findViewById(R.id.WebView);
		WebSettings ws = m_webView.getSettings();
		ws.setJavaScriptEnabled(true);
		String url = SResources.HOST_NAME + SResources.LINK_KEuGetCityXhtmlUrl;
		// The first page gets the same addHeadsToUrl treatment as every followed http link.
		url = UiUtils.addHeadsToUrl(url, this);
		m_webView.loadUrl(url);

		m_webView.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The final return true stops the WebView from loading any URL on its own; only
				// http links are reloaded here, and other schemes do nothing unless they match the
				// txke city select form.
				if (url.startsWith("http"))
				{

					url = UiUtils.addHeadsToUrl(url, CitySelectAct.this);
					view.loadUrl(url);

				}
				else if (url.startsWith("txke"))
				{

					// Element 0 is compared with the product, element 1 with the action, and
					// element 2 is passed to selectCity.
					String txke[] = UiUtils.paserTxkeHref(url);
					if (txke[0].equals(SResources.PRODUCT_City)
							&& txke[1].equals(SResources.Action_select))
					{
						selectCity(txke[2]);
					}
				}
				return true;
			}
		});

		m_webView.setWebChromeClient(new WebChromeClientView(CitySelectAct.this));

		ImageButton ib_back = mbev.getButton(0);
		ib_back.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				m_webView.goBack();

			}
		});

		ImageButton ib_forward = mbev.getButton(1);
		ib_forward.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				m_webView.goForward();
			}
		});

		ImageButton ib_reload = mbev.getButton(2);
		ib_reload.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				m_webView.reload();
			}
		});
	}

	private void selectCity(String cityStr)
	{
		if (cityStr == null || cityStr.length() < 1)
		{
			return;
		}
		String ret = "";
		try
		{
			// If decoding throws, ret stays "" so indexOf returns -1 and the method returns below.
			ret = URLDecoder.decode(cityStr, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		int index = ret.indexOf(":");
		// Rejects strings with no colon or with an empty name. For example, "Town:42" gives index
		// 4, city "Town" and cityid "42", while ":42" gives index 0 and is ignored.
		if (index < 1)
		{
			return;
		}
		m_savaLocStr = ret;
		final String city = ret.substring(0, index);
		final String cityid = ret.substring(index + 1);

		String message = "确定选择" + city + "吗？";
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("选择城市")
				.setMessage(message).setPositiveButton("确定",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

								// In select mode the "city" extra is rebuilt as city + ":" +
								// cityid, the same text that was decoded, and no server call is
								// made.
								if (m_action != null && m_action.equals(Value_Select))
								{
									Bundle b = new Bundle();
									b.putString("city", city + ":" + cityid);
									Intent resultIntent = new Intent();
									resultIntent.putExtras(b);
									setResult(RESULT_OK, resultIntent);
									CitySelectAct.this.finish();
								}
								else
								{
									String url = SResources.HOST_NAME
											+ SResources.LINK_KEuSetLocalcityUrl;
									// Falls back to the raw id if encoding throws, so a request is
									// still sent.
									String encodedId = cityid;
									try
									{
										encodedId = URLEncoder.encode(cityid, "UTF-8");
									}
									catch (UnsupportedEncodingException e)
									{
										e.printStackTrace();
									}
									url += "?locationId=" + encodedId;
									HttpEngine.getHttpEngine()
											.begineGet(url, MResources.CMDSETLOCALCITY, mHandler,
													CitySelectAct.this, true);
								}
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MResources.CMDSETLOCALCITY:
				String src = (String) msg.obj;
				Document root = UiUtils.getDoc(src, CitySelectAct.this);
				NodeList resultnode = root.getElementsByTagName("result");
				if (!resultnode.item(0).getAttributes().getNamedItem("error")
						.getNodeValue().equals("0"))
				{
					String noticeStr = root.getElementsByTagName("msg").item(0)
							.getFirstChild().getNodeValue();
					Toast.makeText(CitySelectAct.this, noticeStr,
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					String key = getString(R.string.localcity);
					// Stores the full "name:id" string, not just the id, so later readers of
					// localcity get both parts.
					m_editor.putString(key, m_savaLocStr);
					m_editor.commit();
					Toast.makeText(CitySelectAct.this, "设置成功！！！",
							Toast.LENGTH_SHORT).show();
					CitySelectAct.this.setResult(RESULT_OK);
					finish();
				}
				break;
			// -20 carries an error string; the activity stays open so another city can be chosen.
			case -20:
				Toast.makeText(CitySelectAct.this.getBaseContext(),
						(String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
