/*
 * Builds a host screen in code: a vertical column holding a text field, a button that echoes the
 * field into its own label, a three-page pager, a web view and a date picker. The widgets are
 * public fields so tests can reach them directly.
 */
package com.peltetia.example;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Example host app screen: plain widgets that the SDK records. The host writes no SDK code; its
 * manifest names MXApplicationManager as the application.
 */
public class MXExampleHostActivity extends Activity {

	public EditText editText;
	public Button button;
	public ViewPager viewPager;
	public WebView webView;
	public DatePicker datePicker;
	/**
	 * Stays null until the picker reports a change.
	 */
	public String date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme is in place when the window is built.
		setTheme(android.R.style.Theme_Material_Light_NoActionBar);
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		editText = new EditText(this);
		editText.setHint("Name");
		button = new Button(this);
		button.setText("Send");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the field at click time, so typing Ada and clicking gives Sent: Ada.
				button.setText("Sent: " + editText.getText());
			}
		});
		viewPager = new ViewPager(this);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its own view, as instantiateItem returns.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(MXExampleHostActivity.this);
				// Positions start at zero, so the pages read Page 1 to Page 3.
				page.setText("Page " + (position + 1));
				page.setTextSize(32);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		webView = new WebView(this);
		datePicker = new DatePicker(this, null, 0, android.R.style.Widget_DatePicker);
		datePicker.init(2024, 0, 1, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				// The month from the picker is zero-based, hence the +1. Parts are not
				// zero-padded, so day 7 of the third month gives year-3-7.
				date = year + "-" + (month + 1) + "-" + day;
			}
		});
		root.addView(editText);
		root.addView(button);
		// The pager and web view get an explicit height of 90 pixels; the other children use the
		// layout's default parameters.
		root.addView(viewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 90));
		root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 90));
		root.addView(datePicker);
		setContentView(root);
	}
}
