/*
 * Runs one HTTP GET or POST on a background thread, sends identifying headers, and reports the
 * outcome to a Handler as a Message. connect picks GET when data is null. It can show a progress
 * dialog that advances through 10, 30, 50, 70 and 100. On success it delivers the body, gunzipped
 * when the response says gzip, with what set to the command; on failure it sends what -20 with
 * arg1 set to the command. Response headers also update the stored city and location preferences
 * and the static session id x_sid used by later requests. cancel, run from the dialog, shuts the
 * client down and sends what -21 unless reading has already reached 70.
 */
package txke.engine;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;

import txke.activity.R;
import txke.resource.SResources;
import txke.tools.Base64;
import txke.tools.UiUtils;
import txke.view.ProgressDialogView;

/*
 * 网络引擎操作线程
 */
public class HttpThread {

	/**
	 * Request kinds stored in conetStyle: 0 for GET, 1 for POST.
	 */
	public static int getStyle = 0;
	public static int postStyle = 1;
	private ProgressDialogView m_ProgressDialog;
	private int conetStyle;

	private HttpClient m_client = null;
	/**
	 * Set once cancel runs; the worker checks it before reporting an error, so a cancelled request
	 * sends only the -21 message.
	 */
	private boolean m_iscanceled = false;
	private boolean m_isReturnHeader = false;// 是否把返回头随消息一起传递
	/**
	 * Session id sent as X_Sid on every request and replaced from the HEADER_SID response header;
	 * being static, it is shared by all instances.
	 */
	public static String x_sid = "";//默认的X_sid

	public void setReturnHeader(boolean b) {
		this.m_isReturnHeader = b;//设置头
	}
	/*
	 * 连接方法
	 */
	public void connect(final String URL, final int command,
			final Handler handler, final Context context,
			boolean isshowprogress, final String data) {
		final String basicStr = UiUtils.getBasicStr(context);
		final String username = UiUtils.getCurUserName(context);

		// A null body means GET; any non-null string, even an empty one, makes it a POST.
		if (data == null) {
			conetStyle = getStyle;
		} else {
			conetStyle = postStyle;
		}

		if (isshowprogress) {
			m_ProgressDialog = new ProgressDialogView(context);

			m_ProgressDialog.setTitle("正在连接...");
			m_ProgressDialog.setMax(100);
			m_ProgressDialog.setProgress(10);
			// Cancelling the dialog runs cancel first and then closes the dialog.
			m_ProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel();
							dialog.dismiss();
						}
					});
			m_ProgressDialog.show();
		}

		// The network work runs off the calling thread; the fields below are only assigned inside
		// run, so m_handler stays null until the thread starts, and cancel checks for that before
		// sending.
		new Thread() {
			@Override
			public void run() {
				strURL = URL;
				m_handler = handler;
				m_context = context;
				m_command = command;

				try {
					HttpGet get = null;
					HttpPost post = null;
					// Kept in a field so cancel can shut down its connection manager from another
					// thread.
					m_client = new DefaultHttpClient();

					if (conetStyle == getStyle) {
						get = new HttpGet(strURL);
						// Only GET advertises gzip and sends X_CHANNEL; POST sends the other
						// identifying headers only.
						get.setHeader("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
						get.setHeader("X_UniqueId", UiUtils.getIMEI(m_context));

						get.setHeader("X_Version", "Android_"
								+ SResources.K_VERSION);
						get.setHeader("X_BasicStr", basicStr);
						get.setHeader("X_Sid", x_sid); // x_sid
						get.setHeader("X_Username", username);
						get.setHeader("X_CHANNEL", SResources.K_CHANNEL);// 渠道
					} else {
						post = new HttpPost(strURL);
						post.setHeader("X_UniqueId", UiUtils.getIMEI(m_context));
						post.setHeader("X_Version", "Android_"
								+ SResources.K_VERSION);
						post.setHeader("X_BasicStr", basicStr);
						post.setHeader("X_Sid", x_sid); // x_sid
						post.setHeader("X_Username", username);
						// The body is written as UTF-8 each time the entity is streamed.
						ContentProducer cp = new ContentProducer() {
							public void writeTo(OutputStream outstream)
									throws IOException {
								Writer writer = new OutputStreamWriter(
										outstream, "UTF-8");
								writer.write(data);
								writer.flush();
								writer.close();
							}
						};
						HttpEntity entity = new EntityTemplate(cp);
						post.setEntity(entity);
					}
					if (m_ProgressDialog != null) {
						m_ProgressDialog.setProgress(30);// 连接网络
					}

					HttpResponse response = null;
					if (conetStyle == getStyle) {
						response = m_client.execute(get);
					} else {
						response = m_client.execute(post);
					}
					if (m_ProgressDialog != null) {
						m_ProgressDialog.setProgress(50);// 请求服务
					}
					// Any status other than 200, including other 2xx codes, is handled as failure.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						if (m_ProgressDialog != null) {
							m_ProgressDialog.dismiss();
						}
						if (m_iscanceled) {
							return;
						}

						// Error message: what -20, arg1 the command, and obj a text starting with
						// erro!; the exception path uses the same codes with an exception! prefix.
						Message mg = Message.obtain();
						mg.obj = "erro!网络有误，请确认网络设置正确或稍后重试";
						mg.what = -20;
						mg.arg1 = m_command;
						m_handler.sendMessage(mg);
						if (conetStyle == getStyle) {
							get.abort();
						} else {
							post.abort();
						}
						return;
					}
					if (m_ProgressDialog != null) {
						m_ProgressDialog.setProgress(70);// 读取响应
					}
					InputStream is = response.getEntity().getContent();

					Message mg = null;
					// 获取位置服务
					ArrayList<String> loclist = UiUtils.getHeaderVelue(
							response.getAllHeaders(), SResources.HEADER_GEO);
					String strGeo = "";
					if (null != loclist && loclist.size() >= 1) {
						strGeo = loclist.get(0);
					}
					// A geo header shorter than 3 characters is ignored. Otherwise it is
					// Base64-decoded as UTF-8 and must split on ':' into exactly four parts: city
					// name, city id, latitude and longitude. Three or five parts store nothing.
					if (null != strGeo && strGeo.length() >= 3) {
						String strGeo1 = new String(Base64.decode(strGeo),
								"UTF-8");
						String[] loc = strGeo1.split(":");
						if (null != loc && loc.length == 4) {
							String cityname = loc[0] == null ? "" : loc[0];
							String cityid = loc[1] == null ? "" : loc[1];
							String latitude = loc[2] == null ? "" : loc[2];
							String longitude = loc[3] == null ? "" : loc[3];
							// Values go into a per-user preferences file named from the
							// LOGIN_SETTING string, an underscore, and the current user name.
							SharedPreferences csp = context
									.getSharedPreferences(
											context.getString(R.string.LOGIN_SETTING)
													+ "_"
													+ UiUtils
															.getCurUserName(context),
											Context.MODE_PRIVATE);
							SharedPreferences.Editor cureditor = csp.edit();
							cureditor.putString(
									context.getString(R.string.cityname),
									cityname);
							cureditor.putString(
									context.getString(R.string.cityid), cityid);
							cureditor.putString(
									context.getString(R.string.longtitude), longitude);
							cureditor.putString(
									context.getString(R.string.latitude),
									latitude);
							cureditor.commit();
						}
					}

					ArrayList<String> ifGizpList = UiUtils.getHeaderVelue(
							response.getAllHeaders(), "Content-Encoding");
					String ifGizp = "";
					if (null != ifGizpList && ifGizpList.size() >= 1) {
						ifGizp = ifGizpList.get(0);
					}
					// The match is case-insensitive and can be anywhere in the first
					// Content-Encoding value, so GZIP or x-gzip both select decompression.
					boolean gizp = false;
					if (null != ifGizp && ifGizp.toLowerCase().indexOf("gzip") !=-1) {
						gizp = true;
					}

					// The whole raw body is buffered in memory before any decompression.
					if (null != is) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buf = new byte[128];
						int ch = -1;
						while ((ch = is.read(buf)) != -1) {
							baos.write(buf, 0, ch);
						}
						String s = "";
						if (gizp) {
							ByteArrayInputStream byteStream = new ByteArrayInputStream(
									baos.toByteArray());

							InputStream inStream = new GZIPInputStream(
									byteStream);
							ByteArrayOutputStream bout = new ByteArrayOutputStream(
									1024);
							int read = 0;
							byte[] tembuf = new byte[1024];
							while ((read = inStream.read(tembuf, 0,
									tembuf.length)) > 0) {
								bout.write(tembuf, 0, read);
							}
							// The bytes are decoded with the platform default charset, not UTF-8
							// as for the request body.
							s = new String(bout.toByteArray());
						} else {
							s = new String(baos.toByteArray());
						}

						mg = Message.obtain();
						mg.obj = s;

						mg.what = m_command;

						// When headers are requested, sending is held back until x_sid has been
						// updated, so only one message goes out either way.
						if (!m_isReturnHeader) {
							m_handler.sendMessage(mg);
						}
					}

					// x_sid changes only if the header is present; otherwise the previous value is
					// kept.
					ArrayList<String> headlist = UiUtils.getHeaderVelue(
							response.getAllHeaders(), SResources.HEADER_SID);
					if (null != headlist && headlist.size() >= 1) {
						x_sid = headlist.get(0);
					}

					// In header mode obj becomes an Object[2]: index 0 holds the Header array and
					// index 1 holds the body string.
					if (m_isReturnHeader) {
						Object[] retobj = new Object[2];
						if (mg.obj != null) {
							retobj[1] = mg.obj;
						}
						retobj[0] = response.getAllHeaders();

						mg.obj = retobj;

						m_handler.sendMessage(mg);
					}
					if (m_ProgressDialog != null) {
						m_ProgressDialog.setProgress(100);// 请求成功
					}
					m_client.getConnectionManager().shutdown();
					if (m_ProgressDialog != null
							&& m_ProgressDialog.isShowing()) {
						m_ProgressDialog.dismiss();
					}
				} catch (Exception e) {

					if (m_ProgressDialog != null) {
						m_ProgressDialog.dismiss();
					}
					if (m_iscanceled) {
						return;
					}

					Message mg = Message.obtain();

					mg.obj = "exception!网络有误，请确认网络设置正确或稍后重试";

					mg.what = -20;
					mg.arg1 = m_command;
					m_handler.sendMessage(mg);

					e.printStackTrace();
				}
			}
		}.start();
	}

	/*
	 * 取消连接
	 */
	public void cancel() {
		// Once progress reaches 70 the response is already being read, so cancel does nothing; a
		// second call is ignored as well.
		if (m_ProgressDialog.getProgress() >= 70 || m_iscanceled) {
			return;
		}
		m_iscanceled = true;
		if (m_client != null) {
			// Shutting down the connection manager makes a pending execute or read throw; the
			// worker's catch then returns quietly because m_iscanceled is set.
			m_client.getConnectionManager().shutdown();
		}

		if (m_handler != null) {
			// Cancel message: what -21, arg1 the command, and obj a fixed cancelled text.
			Message mg = Message.obtain();
			mg.obj = "已取消";
			mg.what = -21;
			mg.arg1 = m_command;
			m_handler.sendMessage(mg);
		}

	}

	/**
	 * Written by the worker thread at the start of run and read by cancel on the calling thread.
	 */
	String strURL = null;
	Handler m_handler = null;
	Context m_context = null;
	int m_command = -1;
}
