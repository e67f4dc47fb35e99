/*
 * Hosts the template library screen drawn by TemplateLibraryView and starts a library sync with
 * SyncLibrary whenever the user leaves it. When it was opened with EXTRA_FROM_TEMPLATE_LIST set to
 * true, leaving also starts TemplateListController.
 */
package com.aldabex.powerone.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;
import com.aldabex.powerone.R;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.utils.SyncLibrary;
import com.aldabex.powerone.views.TemplateLibraryView;

public class TemplateLibraryController extends Activity {

	public static final String EXTRA_FROM_TEMPLATE_LIST = "from-template-list";

	private TemplateLibraryView _view = null;
	private boolean _fromTemplateList;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _view = new TemplateLibraryView(this);
        
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the flag stays false, so leaving never reopens the list.
        if (extras != null)
        	_fromTemplateList = extras.getBoolean(EXTRA_FROM_TEMPLATE_LIST);
    }
    
    @Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getResources().getString(R.string.tracker_id));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
    @Override
    public void onResume() {
		super.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
	public void onBackPressed () {
		// Back does not take the default path; it always syncs and finishes through
		// finishActivity.
		finishActivity();
	}
    
	public void finishActivity() {
		// Starts the sync with the app UUID and two true flags before the activity finishes.
		synchronizeLibrary();
		
    	if (_fromTemplateList) {
    		Intent intent = new Intent(this, TemplateListController.class);
    		startActivity(intent);
    	}
			
		finish();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The view gets first chance at the back key; when it handles it, super.onKeyDown is
    	// skipped, so onBackPressed and its sync and finish do not run.
    	if (keyCode == KeyEvent.KEYCODE_BACK && _view.handleBackButton())
    		return false;
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    public void synchronizeLibrary() {
		SyncLibrary syncLibrary = new SyncLibrary();
		syncLibrary.execute(this, PowerOnePreferences.getAppUUID(this), true, true);
    }
}
