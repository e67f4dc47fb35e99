/*
 * Lets the user create or edit a template, keeping a parcelable TemplateEditorModel that survives
 * recreation through the saved-instance bundle. The model is built lazily in onResume from the
 * launching intent's "template" extra, or left empty when that extra is absent. The view copies
 * its fields back into the model on pause and before saving. Saving checks the name, equation and
 * compiled source, stores the template through DatabaseHelper and broadcasts TEMPLATES_UPDATED so
 * list screens reload. A brand-new template is then opened in TemplateController before the editor
 * finishes.
 */
package com.aldabex.powerone.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.aldabex.powerone.R;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.engine.Engine;
import com.aldabex.powerone.models.TemplateEditorModel;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.views.TemplateEditorView;

import java.security.NoSuchAlgorithmException;

public class TemplateEditorController extends Activity {
	private static final String TAG = "TemplateEditorController";
	private static final String MODEL_NAME = "templateEditorModel";

	private TemplateEditorModel _model = null;
	private TemplateEditorView _view = null;
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Later getIntent calls see this newest intent, but onResume only reads it when no model
		// exists yet, so an existing model is not replaced.
		setIntent(intent);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored model makes onResume skip building one from the intent, so unsaved edits
		// survive recreation.
		if (savedInstanceState != null)
			_model = savedInstanceState.getParcelable(MODEL_NAME);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(MODEL_NAME, _model);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "Initializing template editor controller");

		// The model is created once and kept across later resumes.
		if (_model == null) {
			Log.d(TAG, "Creating new model");

			Template template = null;
			Bundle extras = getIntent().getExtras();
			if (extras != null)
				template = (Template)extras.get("template");
			_model = (template == null) ? new TemplateEditorModel() : new TemplateEditorModel(template);
		}

		if (_view == null)
			_view = new TemplateEditorView(this);
	}
	
	@Override
    public void onPause() {
        super.onPause();
        
		// Copies the view's current field values into the model so the model holds the edits
		// before it is saved into the bundle or checked for dirtiness.
		_view.updateModel(_model);
    }

    @Override
	public void onBackPressed () {
		// Prompts only when the template is editable and changed; read-only or unchanged templates
		// take the default back behaviour.
		if (!_model.isReadOnly() && _model.isDirty()) {
			AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(TemplateEditorController.this, true);
			builder.setTitle(R.string.template_modified_title);
			builder.setMessage(R.string.template_modified_prompt);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// saveAndExit finishes only when validation passes, so an invalid template
					// leaves the editor open with an error dialog shown.
					saveAndExit();
				}
			});

			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			builder.show();
		}
		else {
			super.onBackPressed();
		}
	}

    /**
     * Validates first and does nothing more on failure; on success it stores the template,
     * broadcasts the update, opens a new template in the viewer, then finishes.
     */
    public void saveAndExit() {
    	_view.updateModel(_model);
    	if (templateIsValid(_model)) {
    		try {
    			DatabaseHelper helper = DatabaseHelper.getInstance(this);
    			// The returned permalink identifies the stored template for both the broadcast and
    			// the reload below.
    			String permalink = helper.saveTemplate(PowerOnePreferences.getAppUUID(this), _model);

        		Intent intent = new Intent("com.aldabex.powerone.TEMPLATES_UPDATED");
        		// With an empty new-permalinks array and notifyUser false, the list's receiver
        		// reloads without showing any message.
        		intent.putExtra("existing-permalinks", new String [] { permalink });
        		intent.putExtra("new-permalinks", new String [0]);
        		intent.putExtra("notifyUser", false);
        		Log.d(TAG, "Sending broadcast com.aldabex.powerone.TEMPLATES_UPDATED");
        		sendBroadcast(intent);

    			if (_model.isNew()) {
    				// Reloads the stored copy by permalink so the viewer receives the saved record
    				// rather than the editor model.
    				Template template = helper.getTemplate(permalink);

    				Intent ti = new Intent(this, TemplateController.class);
    				ti.putExtra("template", template);
    				ti.putExtra("permalink", template.getPermalink());
    				startActivity(ti);
    			}

    		}
    		catch (NoSuchAlgorithmException x) {
    			Log.e(TAG, "failed to save template", x);
    		}

    		finish();
    	}
    }
    
	/**
	 * Checks run in order and the first failure shows its error and returns false; for example, an
	 * empty name shows name_required and the equation is never examined.
	 */
	private boolean templateIsValid(TemplateEditorModel aModel) {
		boolean rc = false;

		if (aModel.getName().length() == 0)
			DialogUtils.showError(this, getResources().getString(R.string.name_required));
		else if (aModel.getEquation().length() == 0)
			DialogUtils.showError(this, getResources().getString(R.string.equation_required));
		else {
			// compile the template to check for syntax errors

    		Engine engine = Engine.getInstance();
			String source = Template.replaceSourceCharacters(aModel.getEquation(), false);
			String compiled = engine.compile_template(source);
			// Compile errors come back as a returned string starting with "Syntax error:", and
			// that string is shown to the user as is.
			if (compiled.startsWith("Syntax error:"))
				DialogUtils.showError(this, compiled);
			else
				rc = true;
		}

		return rc;
	}

	public void showHelp() {
		Intent intent = new Intent(this, HelpController.class);
		intent.putExtra("help_type", HelpController.HELP_TYPE_TEMPLATE_EDITOR);
		intent.putExtra("url", "http://www.calc-vendor.example/help/create?dm=m");
		startActivity(intent);
	}

	public TemplateEditorModel getModel() {
		return _model;
	}

	/**
	 * Delegates to the model, so it needs onResume to have created one first.
	 */
	public void setDirty(boolean value) {
		_model.setDirty(value);
	}
}
