/*
 * Lists stored templates in a ListActivity backed by a parcelable TemplateListModel, which is
 * restored across recreation and re-attached to DatabaseHelper. A broadcast receiver, registered
 * only between onResume and onPause, removes an entry on TEMPLATE_DELETED. On TEMPLATES_UPDATED it
 * reloads the model and view and may show a summary dialog. The filter text is saved to
 * preferences on pause and read back when a fresh model is built. A row selection arrives through
 * handleMessage and routes to the calculator, the upgrade page or TemplateController, depending on
 * the permalink.
 */
package com.aldabex.powerone.controllers;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.aldabex.powerone.R;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.models.TemplateListModel;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.utils.TemplateUtils;
import com.aldabex.powerone.views.TemplateListView;

public class TemplateListController extends ListActivity {

	private static final String TAG = "TemplateListController";

	private static final String MODEL_NAME = "templateListModel";

	private TemplateListModel _model;
	private TemplateListView _view;
	private BroadcastReceiver _broadcastReceiver;

	/**
	 * Set when the context menu is built and read when its delete item is chosen.
	 */
	private Template _templateToDelete = null;

	private static final int DELETE_ID = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "Initializing template list controller");

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);

		if (savedInstanceState != null) {
			_model = savedInstanceState.getParcelable(MODEL_NAME);
			// The restored model is given the database helper here before any other use.
			_model.setDatabaseHelper(dbHelper);
		}

		if (_model == null)
			_model = new TemplateListModel(dbHelper, PowerOnePreferences.getFilterText(this, ""));
		_view = new TemplateListView(this);

		registerForContextMenu(getListView());

		View helpButton = findViewById(R.id.template_help);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TemplateListController.this, HelpController.class);
				intent.putExtra("help_type", HelpController.HELP_TYPE_TEMPLATE_LIST);
				intent.putExtra(TemplateLibraryController.EXTRA_FROM_TEMPLATE_LIST, true);
				startActivity(intent);
			}
		});

		// Created once here and registered only while resumed, so broadcasts sent while paused are
		// not seen.
		_broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.aldabex.powerone.TEMPLATE_DELETED")) {
					if (_model != null) {
						String permalink = intent.getExtras().getString("permalink");
						_model.deleteTemplate(permalink);
					}
				}
				else if (intent.getAction().equals("com.aldabex.powerone.TEMPLATES_UPDATED")) {
					// Reloads the items in the same way as onResume, then redraws the view.
					_model.getTemplateItems(true);
					_view.loadTemplateItems();

					String[] newPermalinks = intent.getExtras().getStringArray("new-permalinks");
					String[] existingPermalinks = intent.getExtras().getStringArray("existing-permalinks");
					boolean notifyUser = intent.getExtras().getBoolean("notifyUser");
					// is_update defaults to false when absent, as in the editor's broadcast, which
					// also sets notifyUser false so no dialog appears.
					boolean isUpdate = intent.getExtras().getBoolean("is_update");
					if (notifyUser) {
						if (isUpdate)
							DialogUtils.showTemplatesUpdatedMessage(TemplateListController.this, existingPermalinks.length);
						else
							DialogUtils.showTemplatesDownloadedMessage(TemplateListController.this, newPermalinks.length, existingPermalinks.length);
					}
				}
			}
		};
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

		registerReceiver(_broadcastReceiver, new IntentFilter("com.aldabex.powerone.TEMPLATE_DELETED"));
		// Both filters share one receiver, so the single unregisterReceiver call in onPause
		// removes both.
		registerReceiver(_broadcastReceiver, new IntentFilter("com.aldabex.powerone.TEMPLATES_UPDATED"));

		_model.getTemplateItems(true);
		_view.loadTemplateItems();

		findViewById(android.R.id.list).requestFocus();
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterReceiver(_broadcastReceiver);
		
		// Persisting the filter lets a freshly built model start with the same filter text.
		PowerOnePreferences.setFilterText(this, _model.getFilterText());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_view.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(MODEL_NAME, _model);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Cleared so that the delete entry added below is the only item this method supplies.
		menu.clear();

		AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Remembered for onContextItemSelected, which acts on this template if delete is chosen.
		_templateToDelete = _view.getTemplateAtPosition(mInfo.position);
		// the stock calculator and the upgrade entry can never be deleted
		if (_templateToDelete != null && canDelete(_templateToDelete) && !_templateToDelete.getPermalink().equals("5334e07b8a") &&
			!_templateToDelete.getPermalink().equals("9eb4c9b2e3")) {
			menu.add(0, DELETE_ID, 1, R.string.delete);
		}
	}

	/**
	 * When the can_delete resource parses as "true", every template passes; otherwise only
	 * permalinks starting with "u" pass, so "u123" is deletable and "abc" is not.
	 */
	private boolean canDelete(Template template) {
		String canDelete = getResources().getString(R.string.can_delete);
		return Boolean.parseBoolean(canDelete) || template.getPermalink().startsWith("u");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rc;

		if (item.getItemId() == DELETE_ID && _templateToDelete != null) {
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
			// The list is not changed here; in this class the model drops an entry only when a
			// TEMPLATE_DELETED broadcast arrives.
			databaseHelper.deleteTemplate(this, _templateToDelete);
			rc = true;
		}
		else
			rc = super.onContextItemSelected(item);

		return rc;
	}

	public TemplateListModel getModel() {
		return _model;
	}
	
	public enum TemplateListModelEvent {
		LIST_UPDATE
	}

	public enum TemplateListMessage {
		TEMPLATE_SELECTED
	}

	/**
	 * Always returns false, whatever the message.
	 */
	public boolean handleMessage(TemplateListMessage msgid, Object param) {
		switch (msgid) {
		case TEMPLATE_SELECTED:
			changeTemplate((Template)param);
			break;
		default:
			break;
		}

		return false;
	}

	private void changeTemplate(Template template) {
		Intent intent;

		// Two reserved permalinks open the calculator screen or the upgrade URL instead of the
		// template viewer.
		if (template.getPermalink().equals("5334e07b8a")) {
			intent = new Intent(this, CalculatorController.class);
		}
		else if (template.getPermalink().equals("9eb4c9b2e3")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(TemplateUtils.getUpgradeUrl(this)));
		}
		else {
			intent = new Intent(this, TemplateController.class);
			intent.putExtra("template", template);
		}

		// Every route, including the upgrade view intent, carries the permalink extra.
		intent.putExtra("permalink", template.getPermalink());
		startActivity(intent);
	}
}
