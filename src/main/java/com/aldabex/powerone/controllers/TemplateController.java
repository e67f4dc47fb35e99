/*
 * Runs a template screen: on its first resume it builds a TemplateModel from the template in the
 * launching intent, reloads and compiles it, and creates the TemplateView. User input goes through
 * five dialogs chosen by the id constants. onCreateDialog builds each dialog and wires its confirm
 * action, and onPrepareDialog fills it from a Bundle keyed by the string constants. Each confirm
 * writes the value into the matching row, updates the rows after it and recalculates. A broadcast
 * receiver, live for the whole activity, reloads and recompiles the template when an update lists
 * its permalink. The screen also deletes templates from a list context menu and shares results or
 * the exported template as a file attachment.
 */
package com.aldabex.powerone.controllers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.aldabex.powerone.R;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.dialogs.DateInputDialog;
import com.aldabex.powerone.dialogs.NumericInputDialog;
import com.aldabex.powerone.dialogs.StringInputDialog;
import com.aldabex.powerone.dialogs.TableInputDialog;
import com.aldabex.powerone.models.CalculatorModel;
import com.aldabex.powerone.models.TemplateModel;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.ListValue;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.templates.TemplateRow;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.views.TemplateView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * Controller for templates.
 */
public class TemplateController extends BaseTemplateController
{
   /**
    * Keys for stored data.
    */
   public final static String LIST_VALUES = "list-values";
   /**
    * The code that shows a dialog and the readers here (onPrepareDialog and createListInputDialog)
    * must use these same keys in the argument Bundle.
    */
   public final static String LIST_SELECTION_INT = "list-selection";
   public final static String DISPLAY_VAL_STRING = "display-val";
   public final static String DEFAULT_PRECISION_INT = "default-precision";
   public final static String KEYBOARD_TYPE_INT = "keyboard-type";
   public final static String NUM_COLUMN_INT = "num-columns";
   /**
    * Every dialog carries the variable name of the row it edits, so the row can be looked up again
    * in the model when the user confirms.
    */
   public final static String TEMPLATE_ROW_VARIABLE = "template-rowvar";
   
   /**
    * Template model events.
    */
   public static enum TemplateModelEvent {TEMPLATE_COMPILED, TEMPLATE_RELOADED, TEMPLATE_UPDATED, TEMPLATE_ROW_UPDATED, TEMPLATE_ERROR};
   
   private BroadcastReceiver _broadcastReceiver; // Listens for templates added / updated and handles accordingly
   
   /**
    * Data components.
    */
   private TemplateModel _model; // Data model
   private TemplateView _view; // View
   /**
    * Set while the context menu is built and read when the delete item is chosen, because the item
    * callback does not receive the list position.
    */
   private Template _templateToDelete = null; // Hold the template to be deleted
   
   private static final String TAG = "TemplateController"; // Tag used for logging
   
   /**
    * Dialog identifiers.
    */
   public static final int NUMERIC_INPUT_DIALOG = 1;
   public static final int TABLE_INPUT_DIALOG = 2;
   public static final int DATE_INPUT_DIALOG = 3;
   public static final int LIST_INPUT_DIALOG = 4;
   public static final int STRING_INPUT_DIALOG = 5;
   
   /**
    * Menu key constants.
    */
   private static final int DELETE_ID = Menu.FIRST+2;
   
   /**
    * Used in export
    */
   private static final String[] RESERVED_CHARS = {"|", "\\", "?", "*", "<", "\\", "\"", ":", ">", "+", "[", "]", "/", "'"};
   
   @Override
   protected String getPermalink()
   {
      return _model.getPermalink();
   }
   
   @Override
   protected int getMenu()
   {
      return R.menu.template_menu;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      
      // Setup a BroadcastReceiver to listen for changes to the set of templates
      _broadcastReceiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            // Check if a reload is needed; a screen whose template was deleted has no model
            if (intent.getAction().equals("com.aldabex.powerone.TEMPLATES_UPDATED") && _model != null)
            {
               // Reload the templates if necessary
               String[] permalinks = intent.getExtras().getStringArray("existing-permalinks");
               // A broadcast without this extra gives null, which currentTemplateUpdated treats as
               // no match.
               updateCurrentTemplateIfNecessary(permalinks);
            }
         }
      };
      
      IntentFilter intentFilter = new IntentFilter("com.aldabex.powerone.TEMPLATES_UPDATED");
      // Registered in onCreate and unregistered in onDestroy, so updates are received even while
      // the activity is paused or stopped.
      registerReceiver(_broadcastReceiver, intentFilter);
   }
   
   @Override
   public void onDestroy()
   {
      super.onDestroy();
      
      unregisterReceiver(_broadcastReceiver);
   }
   
   @Override
   public void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
      
      // Replaces the stored intent so later getIntent calls see the new extras; an existing model
      // is kept, because onResume builds one only when _model is null.
      setIntent(intent);
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      
      // Set crash flag
      PowerOnePreferences.setCrashFlag(this, true);
      
      Log.d(TAG, "Initializing template controller");
      
      // The model is kept across pauses, so loading and compiling happen only when no model exists
      // yet.
      if (_model == null)
      {
         // Create the model and initialize with current template
         Log.d(TAG, "Creating new model");
         Template template = null;
         Bundle extras = getIntent().getExtras();
         if (extras != null)
         {
            // Without extras the template stays null and the model is still built and asked to
            // reload it; the load check below decides what happens next.
            template = (Template)extras.get("template");
         }
         
         _model = new TemplateModel(template);
         _model.reloadCurrentTemplate(this);
         // A template that can no longer be loaded leaves _model null, which the broadcast
         // receiver checks, and _view unset, which onPause checks, before the deleted-template
         // dialog is shown.
         if (!_model.isTemplateLoaded())
         {
            _model = null;
            handleDeletedTemplate();
            return;
         }

         // The view exists before compileTemplate runs, and onResume of the view is reached only
         // on the path where a model was loaded.
         _view = new TemplateView(this);
         
         // Compile the template
         _model.compileTemplate();
      }
      
      _view.onResume();
   }
   
   private void handleDeletedTemplate()
   {
      // The dialog cannot be cancelled, so the only way out is OK, which opens
      // CalculatorController with a fixed permalink extra.
      AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this, true);
      builder.setTitle(R.string.template_deleted_title).setMessage(R.string.template_deleted_msg);
      
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
      {
         @Override
         public void onClick(DialogInterface dialog, int which) 
         {
            dialog.dismiss();
            Intent intent = new Intent(TemplateController.this, CalculatorController.class);
            intent.putExtra("permalink", "5334e07b8a");
            startActivity(intent);
         }
      });
      
      builder.setCancelable(false);
      builder.show();
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
      
      // Clear crash flag
      PowerOnePreferences.setCrashFlag(this, false);
      
      // _view is still null when the first resume found the template missing.
      if (_view != null)
      {
         _view.onPause();
      }
   }
         
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
   }
      
   @Override
   public Dialog onCreateDialog(int id, Bundle args)
   {
      // An id not matched below returns null.
      Dialog dialog = null;
      
      // Setup the appropriate dialog based on the "id"
      if (id == NUMERIC_INPUT_DIALOG)
      {
         dialog = createNumericInputDialog(args);
      }
      else if (id == TABLE_INPUT_DIALOG)
      {
         dialog = createTableInputDialog(args);
      }
      else if (id == DATE_INPUT_DIALOG)
      {
         dialog = createDateInputDialog(args);
      }
      else if (id == LIST_INPUT_DIALOG)
      {
         dialog = createListInputDialog(args);
      }
      else if (id == STRING_INPUT_DIALOG)
      {
         dialog = createStringInputDialog(args);
      }
      
      return dialog;
   }
         
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
   {
      super.onCreateContextMenu(menu, view, menuInfo);

      Log.d(TAG, "Creating context menu");
      
      // Removes anything added before this point so the menu holds only what this method adds.
      menu.clear();
      
      if (view.getId() == android.R.id.list) 
      {
         AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
         _templateToDelete = _view.getTemplateAtPosition(mInfo.position);
                  
         // Add the delete context menu option if the template can be deleted
         if (canDelete(_templateToDelete))
         {
            // Two fixed permalinks are never offered for deletion, even when canDelete allows it.
            if (_templateToDelete != null && 
                  !_templateToDelete.getPermalink().equals("5334e07b8a") &&
                  !_templateToDelete.getPermalink().equals("9eb4c9b2e3"))
               menu.add(0, DELETE_ID, 3, R.string.delete);
         }
      }
   }
   
   /**
    * True for every template when the can_delete string resource parses as true
    * (Boolean.parseBoolean ignores case); otherwise true only for permalinks that start with "u".
    */
   private boolean canDelete(Template template)
   {
      String canDelete = getResources().getString(R.string.can_delete);
      return Boolean.parseBoolean(canDelete) || template.getPermalink().startsWith("u");
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item) 
   {
      boolean handled = false;
      
      Log.d(TAG, "Context selected: " + item.getItemId());
      
      switch(item.getItemId()) 
      {
         // When no template is held, this case falls through to the default handler instead of
         // reporting the item as handled.
         case DELETE_ID:
            
            // Delete the template
            if (_templateToDelete != null)
            {
               DatabaseHelper.getInstance(this).deleteTemplate(this, _templateToDelete);
               handled = true;
               break;
            }
            
         default:
             
            // Default handler for other menu items
            handled = super.onContextItemSelected(item);
      }
      
      return handled;
   }
   
   private void updateCurrentTemplateIfNecessary(String[] permalinks)
   {
      // Check if the addition / update requires a reload of the current template
      String permalink = _model.getPermalink();

      // Reloads only when the current permalink is in the broadcast list; for example, current
      // "abc" with list {"xyz","abc"} reloads, while a null or empty list does nothing.
      if (currentTemplateUpdated(permalink, permalinks))
      {
         // Reload the current template in order to display the changes
         _model.reloadCurrentTemplate(this);
         // Recompiling after the reload matches the order onResume uses for a new model.
         _model.compileTemplate();
      }
   }
   
   /**
    * Returns false for a null or empty list or a null current permalink, and otherwise true on the
    * first exact string match.
    */
   private boolean currentTemplateUpdated(String currentPermalink, String[] updatedPermalinks)
   {
      boolean retVal = false;
      
      if ((updatedPermalinks != null) && (updatedPermalinks.length != 0))
      {
         if (currentPermalink != null)
         {
            for (String testPermalink : updatedPermalinks)
            {
               if (testPermalink.equals(currentPermalink))
               {
                  retVal = true;
                  break;
               }
            }
         }
      }
      
      return retVal;
   }
   
   /**
    * The numeric and table dialogs share one confirm flow. OK first asks the dialog to compute its
    * value and leaves it open if that fails. On success it closes the dialog, finds the row named
    * by the variable set in onPrepareDialog, stores the input, updates the rows after it, then
    * recalculates from that row.
    */
   private Dialog createNumericInputDialog(Bundle args)
   {
      final NumericInputDialog dlg = new NumericInputDialog(this);
      dlg.setContentView(R.layout.keypad_dialog);
      dlg.setCanceledOnTouchOutside(false);
      
      View cancelButton = dlg.findViewById(R.id.cancel_button);
      cancelButton.setOnClickListener(new View.OnClickListener() 
      {
          public void onClick(View v) 
          {
              // dismissDialog keeps the created instance, so the next showDialog reuses it and
              // onPrepareDialog refills it with new values.
              dismissDialog(NUMERIC_INPUT_DIALOG);
          }
      });

      View okButton = dlg.findViewById(R.id.ok_button);
      okButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v) 
         {
            if (dlg.computeValue())
            {
               String userInput = dlg.getUserInput();
               dismissDialog(NUMERIC_INPUT_DIALOG);
               String rowVar = dlg.getRowVariable();
               TemplateRow row = getModel().getRowByVariableName(rowVar);
               getModel().updateNumberRowModel(row, userInput);
               getModel().updateTemplateRowsAfterUserInput(TemplateController.this, row);
               getModel().calculateTemplate(TemplateController.this, row);
            }
         }
      });
      
      return dlg;
   }
   
   private Dialog createTableInputDialog(Bundle args)
   {
      final TableInputDialog dlg = new TableInputDialog(this);
      dlg.setContentView(R.layout.table_dialog);
      dlg.setCanceledOnTouchOutside(false);
      
      View cancelButton = dlg.findViewById(R.id.cancel_button);
      cancelButton.setOnClickListener(new View.OnClickListener() 
      {
          public void onClick(View v) 
          {
              dismissDialog(TABLE_INPUT_DIALOG);
          }
      });

      View okButton = dlg.findViewById(R.id.ok_button);
      okButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v) 
         {
            if (dlg.computeValue())
            {
               String userInput = dlg.getUserInput();
               dismissDialog(TABLE_INPUT_DIALOG);
               String rowVar = dlg.getRowVariable();
               TemplateRow row = getModel().getRowByVariableName(rowVar);
               getModel().updateNumberRowModel(row, userInput);
               getModel().updateTemplateRowsAfterUserInput(TemplateController.this, row);
               getModel().calculateTemplate(TemplateController.this, row);
            }
         }
      });
      
      return dlg;
   }
   
   /**
    * Unlike the numeric and table dialogs, OK here has no compute step: the input is always
    * accepted and stored through updateNumberRowModel.
    */
   private Dialog createDateInputDialog(Bundle args)
   {
      final DateInputDialog dlg = new DateInputDialog(this);
      dlg.setContentView(R.layout.date_dialog);
      dlg.setCanceledOnTouchOutside(false);
      
      View cancelButton = dlg.findViewById(R.id.cancel_button);
      cancelButton.setOnClickListener(new View.OnClickListener() 
      {
          public void onClick(View v) 
          {
              dismissDialog(DATE_INPUT_DIALOG);
          }
      });

      View okButton = dlg.findViewById(R.id.ok_button);
      okButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v) 
         {
            String userInput = dlg.getUserInput();
            dismissDialog(DATE_INPUT_DIALOG);
            String rowVar = dlg.getRowVariable();
            TemplateRow row = getModel().getRowByVariableName(rowVar);
            getModel().updateNumberRowModel(row, userInput);
            getModel().updateTemplateRowsAfterUserInput(TemplateController.this, row);
            getModel().calculateTemplate(TemplateController.this, row);
         }
      });
      
      return dlg;
   }

   /**
    * The row variable, the choices and the initial selection are read here, not in
    * onPrepareDialog. Every way of closing therefore calls removeDialog, which drops the cached
    * instance so the next showing is built again from fresh arguments.
    */
   private Dialog createListInputDialog(Bundle args)
   {
      final String rowVariable = args.getString(TEMPLATE_ROW_VARIABLE);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
      {
         public void onClick(DialogInterface dlg, int which)
         {
            removeDialog(LIST_INPUT_DIALOG);
            // One listener serves both item taps and the Cancel button: a tap passes the chosen
            // index (0 or more) as which, while Cancel passes the negative BUTTON_NEGATIVE, so
            // only a tap updates the row.
            if (which != DialogInterface.BUTTON_NEGATIVE)
            {
               TemplateRow row = getModel().getRowByVariableName(rowVariable);
               getModel().updateListRowModel(row, which);
               getModel().updateTemplateRowsAfterUserInput(TemplateController.this, row);
               getModel().calculateTemplate(TemplateController.this, row);
            }
         }
      };
      
      AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this, false);
      
      ListValue[] values = (ListValue[])args.getParcelableArray(LIST_VALUES);
      int selIndex = args.getInt(LIST_SELECTION_INT);
      ListAdapter adapter = new ArrayAdapter<ListValue>(this, R.layout.alert_dialog_list_item, values);
      builder.setSingleChoiceItems(adapter, selIndex, listener);
      builder.setNegativeButton(R.string.cancel, listener);
      // Back-key cancellation also removes the dialog, for the same rebuild reason as the listener
      // above.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
      {
         @Override
         public void onCancel(DialogInterface dialog) 
         {
            removeDialog(LIST_INPUT_DIALOG);
         }
      });
      
      AlertDialog dlg = builder.create();
      dlg.setCanceledOnTouchOutside(false);
      
      return dlg;
   }
   
   /**
    * OK stores the text without any check through updateStringRowModel, then runs the same update
    * and recalculate steps as the other dialogs.
    */
   private Dialog createStringInputDialog(Bundle args)
   {
      final StringInputDialog dlg = new StringInputDialog(this);
      dlg.setContentView(R.layout.string_dialog);
      
      View cancelButton = dlg.findViewById(R.id.cancel_button);
      cancelButton.setOnClickListener(new View.OnClickListener() 
      {
          public void onClick(View v) 
          {
              dismissDialog(STRING_INPUT_DIALOG);
          }
      });

      View okButton = dlg.findViewById(R.id.ok_button);
      okButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v) 
         {
            String userInput = dlg.getUserInput();
            dismissDialog(STRING_INPUT_DIALOG);
            String rowVar = dlg.getRowVariable();
            TemplateRow row = getModel().getRowByVariableName(rowVar);
            getModel().updateStringRowModel(row, userInput);
            getModel().updateTemplateRowsAfterUserInput(TemplateController.this, row);
            getModel().calculateTemplate(TemplateController.this, row);
         }
      });
      
      return dlg;
   }

   @Override
   public void onPrepareDialog(int id, Dialog dialog, Bundle args)
   {
      // Runs before every showing of a dialog, including reused ones, and pushes the Bundle's
      // current values into it. The numeric, table, date and string dialogs therefore show the row
      // now being edited rather than the previous one.
      String rowVar = args.getString(TEMPLATE_ROW_VARIABLE);
      if (id == NUMERIC_INPUT_DIALOG)
      {
         String displayVal = args.getString(DISPLAY_VAL_STRING);
         int defaultPrecision = args.getInt(DEFAULT_PRECISION_INT);
         // Digit grouping is on only when the separator-mode preference equals SEPARATOR_MODE_US,
         // which is also the fallback passed when none is stored.
         int keyboardType = args.getInt(KEYBOARD_TYPE_INT);
         
         // Initialize the values in the input dialog
         boolean useDefaultGrouping = (PowerOnePreferences.getSeparatorModePreference(this, CalculatorModel.SEPARATOR_MODE_US) == CalculatorModel.SEPARATOR_MODE_US);
         
         ((NumericInputDialog)dialog).initialize(rowVar, displayVal, defaultPrecision, useDefaultGrouping, keyboardType);
      }
      else if (id == TABLE_INPUT_DIALOG)
      {
         String displayVal = args.getString(DISPLAY_VAL_STRING);
         int defaultPrecision = args.getInt(DEFAULT_PRECISION_INT);
         int nCol = args.getInt(NUM_COLUMN_INT);
         boolean useDefaultGrouping = (PowerOnePreferences.getSeparatorModePreference(this, CalculatorModel.SEPARATOR_MODE_US) == CalculatorModel.SEPARATOR_MODE_US);
         
         ((TableInputDialog)dialog).setNumColumns(nCol);
         ((TableInputDialog)dialog).initialize(rowVar, displayVal, defaultPrecision, useDefaultGrouping);
      }
      else if (id == DATE_INPUT_DIALOG)
      {
         // The date dialog is given the row's internal date format along with the current value.
         String displayVal = args.getString(DISPLAY_VAL_STRING);
         
         ((DateInputDialog)dialog).initialize(rowVar, displayVal, TemplateRow.INTERNAL_DATE_FORMAT);
      }
      else if (id == LIST_INPUT_DIALOG)
      {
      }
      else if (id == STRING_INPUT_DIALOG)
      {
         String displayVal = args.getString(DISPLAY_VAL_STRING);
         
         ((StringInputDialog)dialog).initialize(rowVar, displayVal);
      }
   }
   
   public TemplateModel getModel()
   {
      return _model;
   }
      
   @Override
   public void clearTemplate()
   {
      // Clears the model's values, then recalculates the whole template so the display reflects
      // the cleared state.
      _model.clearTemplate();
      _model.calculateTemplate(this);
   }
   
   public void restoreSavedValues()
   {
      _model.restoreSavedValues();
   }
   
   public void shareResults(Template template)
   {
      // json stays null unless the template shares its code; the attachment is added only in that
      // case, so a results-only share sends just the text body.
      String json = null;

      try
      {
         if (template.shareCode())
         {
            json = DatabaseHelper.getInstance(this).exportTemplateToJSON(template.getPermalink());
            if (json == null)
            {
               DialogUtils.showError(this, getResources().getString(R.string.error_exporting_template));
               return;
            }
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         // The body is passed through Html.fromHtml, so the header, results and footer strings may
         // carry HTML markup.
         intent.setType("application/octet-stream");
         intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.powerone_results, template.getName()));

         // Build the message body from header, results and footer
         StringBuilder sb = new StringBuilder(getResources().getString(R.string.email_header));
         sb.append(template.getResultsForEmail(this));
         sb.append(getResources().getString(R.string.email_footer));
         intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));

         if (template.shareCode())
            attachExportFile(template, intent, json);

         startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.send_template)));
      }
      catch (JSONException jse)
      {
         Log.e(TAG, "Failed to export template", jse);
         DialogUtils.showError(this, getResources().getString(R.string.error_exporting_template));
      }
      catch (IOException ioe)
      {
         Log.e(TAG, "Failed to export template", ioe);
         DialogUtils.showError(this, getResources().getString(R.string.error_exporting_template));
      }
   }

   /**
    * Always exports the template and attaches the file to a message for a fixed recipient; a null
    * export shows an error and sends nothing.
    */
   public void shareToLibrary(Template template)
   {
      try
      {
         // Export the template to get the file data
         String json = DatabaseHelper.getInstance(this).exportTemplateToJSON(template.getPermalink());

         // Handle error on export
         if (json == null)
         {
            DialogUtils.showError(TemplateController.this, getResources().getString(R.string.error_exporting_template));
            return;
         }

         // Email the template as attachment
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("application/octet-stream");
         intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "library@vendor.example" });
         intent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.library_subject, template.getName()));
         intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.library_body)));

         attachExportFile(template, intent, json);

         startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.send_template)));
      }
      catch (JSONException jse)
      {
         Log.e(TAG, "Failed to export template", jse);
         DialogUtils.showError(this, getResources().getString(R.string.error_exporting_template));
      }
      catch (IOException ioe)
      {
         Log.e(TAG, "Failed to export template", ioe);
         DialogUtils.showError(this, getResources().getString(R.string.error_exporting_template));
      }
   }

   /**
    * Writes the JSON to a file in the app's files directory and puts that file's URI in
    * EXTRA_STREAM, so the chosen app receives it as the attachment.
    */
   private void attachExportFile(Template template, Intent intent, String json) throws JSONException, IOException
   {
      // Create the file
      File exportFile = createExportFile(template.getName(), json);

      // Add the file URI to the intent
      intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportFile));
   }

   @SuppressLint("WorldReadableFiles")
   private File createExportFile(String templateName, String json) throws IOException
   {
      // An existing file with the same name is deleted and rewritten, so two templates whose names
      // sanitise to the same filename leave only the latest export.
      File dir = getFilesDir();
      String filename = getSafeFilename(templateName, ".p1t");
      File file = new File(dir, filename);
      if (file.exists())
         file.delete();
      FileOutputStream fos = openFileOutput(filename, MODE_WORLD_READABLE);
      try
      {
         // getBytes with no argument encodes using the platform default charset.
         fos.write(json.getBytes());
      }
      finally
      {
         fos.close();
      }

      return file;
   }

   /**
    * Each reserved character is replaced one occurrence at a time, searching again from the start
    * after each replacement; for example "Loan: A/B" becomes "Loan_ A_B", then "Loan_ A_B.p1t".
    * Characters not in the list, such as spaces, are kept.
    */
   private String getSafeFilename(String baseName, String extension)
   {
      StringBuilder sb = new StringBuilder(baseName);
      for (int i = 0; i < RESERVED_CHARS.length; ++i)
      {
         int idx = sb.indexOf(RESERVED_CHARS[i]);
         while (idx >= 0)
         {
            sb.replace(idx, idx + 1, "_");
            idx = sb.indexOf(RESERVED_CHARS[i]);
         }
      }

      sb.append(extension);
      return sb.toString();
   }

}
