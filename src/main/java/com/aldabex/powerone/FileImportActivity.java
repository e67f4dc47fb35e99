/*
 * Handles a file opened with this app by importing the template it contains. In builds whose
 * product string is not "Pro", it only offers an upgrade. Otherwise it prepares the database and
 * may start a background exchange-rate refresh. It then reads the intent's content URI as UTF-8
 * text, parses it as a JSON array and stores the first template. It opens that template's screen,
 * or shows an error dialog whose OK button opens the calculator. Both routes launch through
 * startActivity, which clears the crash flag first.
 */
package com.aldabex.powerone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.controllers.TemplateController;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.utils.GlobalVariableUtils;
import com.aldabex.powerone.utils.TemplateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileImportActivity extends Activity {

	private static final String LOG_TAG = "FileImportActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// Only the exact product string "Pro" reaches the import path; every other value ends in
		// the upgrade dialog.
		if (!getText(R.string.template_product).toString().equals("Pro")) {
			offerUpgrade();
		} else {
			DatabaseHelper helper = DatabaseHelper.getInstance(this);
			
			// Open the database if necessary
			try {
				// A false return from prepareDatabase is what this code treats as a first run.
				boolean firstRun = !helper.prepareDatabase();
				Log.v(LOG_TAG, "First run: " + firstRun);
				
				// On first run, use the feet/inch keypad if it is the configured default
				if (firstRun) {
					String defaultKeypad = getResources().getString(R.string.calc_default_keypad);
					if (defaultKeypad.equals("FeetInch")) {
						Log.v(LOG_TAG, "Setting default keypad to feet/inch");
						PowerOnePreferences.setKeyboardPreference(this, 500);
					}
				}
			}
			catch (IOException ex) {
				Log.e(LOG_TAG, "Failed to initialize database", ex);
			}
			
			if (useDataService()) {
				Log.v(LOG_TAG, "Updating global variables");
				final GlobalVariableUtils utils = GlobalVariableUtils.getInstance(this);
				// Nothing waits for this task, so the import below starts at once, whether or not
				// the rate refresh has finished.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						utils.updateExchangeRates(null);
						return null;
					}
				}.execute();
			} 
			
			Log.v(LOG_TAG, "Importing file: " + getIntent().getDataString());
			try {
				String contents = getFileContents();
				Log.v(LOG_TAG, contents);
				// If the array is empty, getJSONObject(0) throws, and the catch below turns that
				// into the error dialog; elements after the first are ignored.
				JSONArray templates = new JSONArray(contents);
				JSONObject template = templates.getJSONObject(0);
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
				String permalink = template.getString("permalink");
				// The second argument is true only when no template with this permalink is stored
				// yet. The template is then read back by permalink, so the screen receives the
				// stored copy.
				dbHelper.importTemplate(template, !dbHelper.templateExists(permalink));
				Template importedTemplate = dbHelper.getTemplate(permalink);
				startActivity(this, importedTemplate);
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Failed to import file", ex);
				AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this, true);
				// Since the dialog cannot be cancelled, OK is its only exit, and OK always leads
				// to the calculator.
				builder.setCancelable(false);
				builder.setTitle(R.string.error_title)
					.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(FileImportActivity.this, null);
					}
				});
				builder.setView(DialogUtils.createMessageView(this, getText(R.string.import_failed).toString()));
				builder.create().show();
			}
		}
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so any other resource
	 * text turns the data service off.
	 */
	private boolean useDataService() {
		String val = getResources().getString(R.string.data_service);
		return Boolean.parseBoolean(val);
	}
	
	private void offerUpgrade() {
		AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this, true);
		builder.setCancelable(false);
		builder.setTitle(R.string.upgrade_title)
			.setMessage(R.string.import_upgrade_msg);
		builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(TemplateUtils.getUpgradeUrl(FileImportActivity.this)));
				startActivity(intent);
				// The activity finishes after handing the upgrade link to a viewer, so returning
				// from it does not show this splash again.
				finish();
			}
		});
		builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Declining the upgrade skips the import and opens the calculator.
				startActivity(FileImportActivity.this, null);
			}
		});
		builder.show();
	}
	
	/**
	 * Returns an empty string when the intent has no URI, when the resolver gives no stream, or
	 * when reading fails. Read errors are logged here rather than thrown; only an exception from
	 * close escapes.
	 */
	private String getFileContents() throws FileNotFoundException, IOException {
		StringBuilder sb = new StringBuilder();
		Uri data = getIntent().getData();
		if (data != null) {
			InputStream fis = null;
			try {
				ContentResolver cr = getContentResolver();
				fis = cr.openInputStream(data);
				if (fis != null) {
					// The export writes the file in UTF-8.
					InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
					// Characters are read one at a time until read() returns -1 at the end of the
					// stream.
					for (int ch = reader.read(); ch != -1; ch = reader.read()) {
						sb.append((char)ch);
					}
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Failed to import file", ex);
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * A null template opens CalculatorController with the fixed permalink. Otherwise
	 * TemplateController receives the template and its permalink as extras.
	 */
	private void startActivity(Activity activity, Template template) {
		// Clearing the crash flag before every launch keeps MainActivity's "start over" prompt
		// from appearing on the next start.
		PowerOnePreferences.setCrashFlag(activity, false);
		
		Intent intent = null;
		if (template == null) {
			intent = new Intent(activity, CalculatorController.class);
			intent.putExtra("permalink", "5334e07b8a");
		} else {
			intent = new Intent(activity, TemplateController.class);
			intent.putExtra("permalink", template.getPermalink());
			intent.putExtra("template", template);
		}
		activity.startActivity(intent);
	}
}
