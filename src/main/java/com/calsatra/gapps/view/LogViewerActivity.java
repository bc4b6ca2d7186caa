/*
 * Shows the text held by Logger in a read-only field, with buttons to reload it, clear it, close
 * the screen, or pass it to AppHelper for emailing. onCreate inflates the layout before wiring the
 * buttons and loading the text, because both steps look up views in that layout. The clear handler
 * also ends with loadLog, so the field shows Logger's current, emptied text.
 */
package com.calsatra.gapps.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.calsatra.gapps.R;
import com.calsatra.gapps.util.AppHelper;
import com.calsatra.gapps.util.Logger;

/**
 * Activity which displays basic log info, and allows an email to be sent.
 */
public class LogViewerActivity extends Activity {
	private static String logTag = "LogViewerActivity";
	private Context context = null;

	private void loadLog() {
		EditText editText = (EditText) findViewById(R.id.edittext_log);
		if (editText != null) {
			// Removing the key listener blocks typing, while setText from code still updates the
			// field.
			editText.setKeyListener(null); // read-only
			editText.setText(Logger.getLogText());
		}
	}

	protected void setupListeners() {
		// reload button
		TextView textView = (TextView) findViewById(R.id.textview_reload);
		// Each lookup is null-checked, so a layout without one of these buttons leaves that action
		// unwired instead of crashing.
		if (textView != null) {
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadLog();
				}
			});
		}
		// clear button
		textView = (TextView) findViewById(R.id.textview_clear);
		if (textView != null) {
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing first and then reloading shows the emptied log straight away.
					Logger.clear();
					loadLog();
				}
			});
		}
		// close button
		textView = (TextView) findViewById(R.id.textview_close);
		if (textView != null) {
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// email button
		textView = (TextView) findViewById(R.id.textview_email);
		if (textView != null) {
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					// finish only schedules the close, so Logger's text is still read here after
					// it.
					AppHelper.sendLogFileToEmail(Logger.getLogText());
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because Android throws when a
		// window feature is requested after content is set.
		context = this;

		// 타이틀 없애기
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_logviewer);

		setupListeners();

		loadLog();
	}
}
