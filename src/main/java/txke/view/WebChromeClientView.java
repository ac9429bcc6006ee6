/*
 * Shows a progress dialog while a WebView loads a page and dismisses it when loading is done, or
 * at half progress for pages matched by the UiUtils check.
 */
package txke.view;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import txke.tools.UiUtils;

/**
 * 
 * 显示网页加载进度对话框的客户端。
 * 
 */
public class WebChromeClientView extends WebChromeClient {
	private static final int MAX_PROGRESS = 100;
	private ProgressDialogView m_progressDialog;
	/**
	 * Set from each progress callback, so the cancel listener can stop the load only after the
	 * first callback has arrived.
	 */
	private WebView m_webview;

	public WebChromeClientView(Context context) {
		m_progressDialog = new ProgressDialogView(context);
		m_progressDialog.setTitle("正在连接...");
		m_progressDialog.setMax(MAX_PROGRESS);
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (m_webview != null) {
					m_webview.stopLoading();
				}
			}
		});
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		m_webview = view;
		// The dialog opens only while the WebView is on screen. Progress is still recorded when it
		// is hidden.
		if (m_webview != null && m_webview.isShown()) {
			if (m_progressDialog != null && !m_progressDialog.isShowing()) {
				m_progressDialog.show();
			}
		}

		m_progressDialog.setProgress(progress);
		String url = "";
		if (view != null) {
			url = view.getUrl();
		}

		if (UiUtils.isTaobaoHtml(url)) {
			// For matched pages, the dialog closes once progress reaches 50 rather than waiting
			// for 100.
			if (progress >= MAX_PROGRESS / 2) {
				m_progressDialog.dismiss();
			}
		} else {
			if (progress >= MAX_PROGRESS) {
				m_progressDialog.dismiss();
			}
		}
	}
}
