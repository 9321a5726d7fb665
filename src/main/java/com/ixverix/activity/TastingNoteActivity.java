/*
 * Edits one tasting note received in the "tastingNote" extra and returns the text under the same
 * key with RESULT_OK. Both the back key and any action-bar item save and finish, so leaving the
 * screen either way returns the current text.
 */
package com.ixverix.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppURLs;

import io.fabric.sdk.android.Fabric;

public class TastingNoteActivity extends BaseActivity {

	private EditText mTastingNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppConstants.mCurrentActivity=this;
		if(AppURLs.CRASHLYTICS) Fabric.with(this, new Crashlytics());

		setContentView(R.layout.s_tasting_note);

		mTastingNote = (EditText) findViewById(R.id.s_tasting_note_text);
		String notes = getIntent().getStringExtra("tastingNote");
		if (notes != null) {
			mTastingNote.setText(notes);
			// Places the cursor after the existing text.
			mTastingNote.setSelection(notes.length());
		}

		ActionBar ab = getActionBar();
		ab.setTitle(Html.fromHtml("<font color='#ffffff'> Tasting Notes </font>"));
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so it saves instead of finishing without a result; other keys keep
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Save and exit
			saveNoteAndFinish();
			return true;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item, including Home, saves and closes.
		saveNoteAndFinish();
		return true;
	}

	private void saveNoteAndFinish() {
		// Save the note
		Intent returnIntent = new Intent();
		returnIntent.putExtra("tastingNote", mTastingNote.getText().toString());
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
