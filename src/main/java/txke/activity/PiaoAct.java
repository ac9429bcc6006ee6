/*
 * Builds a three-tab screen in which each tab hosts its own activity: Piao_txkeAct, Piao_blogAct
 * and Message_mainAct. When the extra "tab" equals SResources.PRODUCT_piaoblog, the blog tab is
 * added first, so it is the tab shown on open, and the extra "link" is passed on to it. Otherwise
 * the tabs keep their usual order. Once the tabs exist, every indicator is resized and its title
 * centred.
 */
package txke.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import txke.resource.SResources;

public class PiaoAct extends TabActivity {
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TabHost tabhost = getTabHost();
		TabWidget tabWidget = tabhost.getTabWidget();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String link = null;
		String from = null;
		if (bundle != null){
			from = bundle.getString("tab");
		}
		// bundle cannot be null inside this branch, because from is only ever read from it.
		if (from != null && from.equals(SResources.PRODUCT_piaoblog)){
			Intent piaoblogIntent = new Intent();
			Bundle pBundle = new Bundle();
			link = bundle.getString("link");
			if (link != null && link.length() > 0)
				pBundle.putString("link", link);
			piaoblogIntent.putExtras(pBundle);
			piaoblogIntent.setClass(this, Piao_blogAct.class);
			// The tags stay "tab1" to "tab3" whatever the order, so only the tab indices change.
			addTab2(tabhost, piaoblogIntent);
			addTab1(tabhost);
			addTab3(tabhost);
		}
		else {
			addTab1(tabhost);
			addTab2(tabhost, null);
			addTab3(tabhost);
		}
		
		tabhost.setBackgroundColor(-0x69E9B96A);
		int h = 40;
		int w = 30;
		// This runs after all addTab calls, so each of the three indicators already exists. The
		// height and width are layout params in pixels.
		for (int j = 0; j < tabWidget.getChildCount(); j++){
			tabWidget.getChildAt(j).getLayoutParams().height = h;
			tabWidget.getChildAt(j).getLayoutParams().width = w;
			TextView tv = (TextView)tabWidget.getChildAt(j).findViewById(android.R.id.title);
			tv.setPadding(0, 2, 0, 4);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(this.getResources().getColorStateList(android.R.color.tab_indicator_text));
		}
	}

	void addTab1(TabHost tabhost){
		tabhost.addTab(tabhost.newTabSpec("tab1")
				.setIndicator("天涯同路人")
				.setContent(new Intent(this, Piao_txkeAct.class)));
	}
	void addTab2(TabHost tabhost, Intent intent){
		if (intent != null)
			tabhost.addTab(tabhost.newTabSpec("tab2")
					.setIndicator("旅途漂博")
					.setContent(intent));
		else
			tabhost.addTab(tabhost.newTabSpec("tab2")
					.setIndicator("旅途漂博")
					.setContent(new Intent(this, Piao_blogAct.class)));
	}
	void addTab3(TabHost tabhost){
		tabhost.addTab(tabhost.newTabSpec("tab3")
				.setIndicator("私信中心")
				.setContent(new Intent(this, Message_mainAct.class)));	
	}
	
}
