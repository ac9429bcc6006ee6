/*
 * Wraps the dialog_progress layout in a dialog and forwards the max and progress calls to the
 * ProgressBar with id progressbar inside it.
 */
package txke.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import txke.activity.R;

/**
 * 进度条对话框。
 */
public class ProgressDialogView extends Dialog {
	private Context m_context;
	private ProgressBar m_progressBar;

	public ProgressDialogView(Context context) {
		super(context);
		m_context = context;
		View progressview = LayoutInflater.from(m_context).inflate(
				R.layout.dialog_progress, null);
		setContentView(progressview);
		// The bar is found in the inflated view, so the layout must contain a ProgressBar with id
		// progressbar.
		m_progressBar = (ProgressBar) progressview
				.findViewById(R.id.progressbar);
	}

	public void setProgress(int progress) {
		m_progressBar.setProgress(progress);
	}

	public void setMax(int max) {
		m_progressBar.setMax(max);
	}

	public int getProgress() {
		return m_progressBar.getProgress();
	}
}
