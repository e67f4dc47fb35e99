/*
 * Displays a compiled template as rows of tappable entries inside the controller activity and
 * keeps those rows in step with the template model. The view registers itself as a model change
 * listener, so model events arrive as messages in handleMessage. A compile event builds the row
 * layouts, loads global data and may run a first calculation, while update events refresh values
 * and equals buttons through a map from row to layout. Tapping a row or its equals button hands
 * work back to the controller as an input dialog or a row calculation, whose results come back as
 * further model events.
 */
package com.aldabex.powerone.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.TemplateController;
import com.aldabex.powerone.controllers.TemplateEditorController;
import com.aldabex.powerone.controls.TemplateSelectionControl;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.engine.Engine;
import com.aldabex.powerone.templates.ListValue;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.templates.TemplateData;
import com.aldabex.powerone.templates.TemplateRow;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.utils.GlobalVariableUtils;
import com.aldabex.powerone.utils.IExchangeRatesLoaded;
import com.aldabex.powerone.utils.TemplateUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a Handler so the model can deliver change events as Message objects, and so
 * refreshGlobalData can post work back to this handler's own thread.
 */
public class TemplateView extends Handler {
    private static final String TAG = "TemplateView";
    
    /**
     * The controller is used both as the Activity that owns the layout and as the route to the
     * model, so every view lookup and dialog goes through it.
     */
    private TemplateController _controller;
    
    private TemplateSelectionControl _templateSelectorControl;
    
    /**
     * Maps each displayed row to its inflated layout; it is rebuilt from scratch by each
     * loadTemplate call and stays null until the first compile event, so update events rely on a
     * prior compile.
     */
    private Map<TemplateRow, ViewGroup> _rowLayouts;
        
    /**
     * Clearing the model's listeners before adding this one stops views built earlier from
     * receiving events for layouts that are no longer shown.
     */
    public TemplateView(TemplateController controller) {
        controller.getModel().removeAllChangeListeners();
        controller.getModel().addChangeListener(this);
        _controller = controller;
        // The assignment compiles only because TemplateController is an Activity, which is what
        // lets it host the content view here.
        Activity activity = _controller;
        // The content view must be set before findViewById, otherwise the selector lookup below
        // would find nothing.
        activity.setContentView(R.layout.template_view);
        
        _templateSelectorControl = (TemplateSelectionControl) activity.findViewById(R.id.template_keypad);
    }
    
    public void setController(TemplateController controller) {
        _controller = controller;
    }
    
    /**
     * Returns null when the layout has no selector control, so callers must handle a missing
     * template.
     */
    public Template getTemplateAtPosition(int pos) {
        return _templateSelectorControl != null ? _templateSelectorControl.getTemplateAtPosition(pos) : null;
    }
    
    public void onResume() {
        // The selector is set up with the shared database helper on resume and torn down on pause,
        // so the two calls are expected to alternate with the activity lifecycle.
        if (_templateSelectorControl != null)
            _templateSelectorControl.setupControl(DatabaseHelper.getInstance(_controller));
    }
    
    public void onPause() {
        if (_templateSelectorControl != null)
            _templateSelectorControl.teardownControl();
    }
    
    @Override
    public void handleMessage(Message msg) {
        // Event kinds are matched by enum ordinal, so the model must send msg.what as the ordinal
        // of a TemplateModelEvent value and put the matching payload type in msg.obj.
        if (msg.what == TemplateController.TemplateModelEvent.TEMPLATE_COMPILED.ordinal()) {
            // Declared final so the anonymous Runnable below can capture it.
            final Template template = (Template) msg.obj;
                  
            // Building the layout touches views, so the whole compile handling is moved to the UI
            // thread; the order matters because updateView needs the row layouts that loadTemplate
            // records.
            _controller.runOnUiThread(new Runnable() {
                        public void run() {
                            // Load and display the template
                            loadTemplate(template);
                            
                            // Load any global variables
                            boolean globalsLoaded = loadGlobalData(template);
                                                 
                            // Update the display
                            updateView(template.getRows());
                            
                            // Perform an initial calculation of the template
                            if (globalsLoaded)
                                  _controller.getModel().calculateTemplate(_controller);
        
                        }
            });
        }
              
        else if (msg.what == TemplateController.TemplateModelEvent.TEMPLATE_UPDATED.ordinal()) {
            // The unchecked cast assumes the model sends a list of rows for this event; only rows
            // that have a layout are refreshed.
            List<TemplateRow> updatedRows = (List<TemplateRow>) msg.obj;
            updateView(updatedRows);
        }
        
        else if (msg.what == TemplateController.TemplateModelEvent.TEMPLATE_ROW_UPDATED.ordinal()) {
            // A single-row update expects a row that loadTemplate gave a layout, since updateView
            // looks it up directly in the map.
            TemplateRow updatedRow = (TemplateRow) msg.obj;
            updateView(updatedRow);
        }
        
        else if (msg.what == TemplateController.TemplateModelEvent.TEMPLATE_ERROR.ordinal()) {
            // The payload is a list of error strings that are merged into a single dialog message.
            List<String> errors = (List<String>) msg.obj;
            showError(errors);
            
            // Error during computation - Restore the last valid state of the model
            _controller.restoreSavedValues();
        }
    }

    /**
     * DialogUtils turns the list into one text, and the dialog is shown on the controller
     * activity.
     */
    private void showError(List<String> errors) {
        String msg = DialogUtils.createErrorMessage(errors);
        
        DialogUtils.showError(_controller, msg);
    }
    
    /**
     * Rebuilds the whole screen for one template: header, header buttons, then sections of rows
     * separated by separator rows, recording each row layout for later updates.
     */
    private void loadTemplate(final Template template) {
        Log.v(TAG, template.toString());
        
        // Display the template name as the title and add the icon
        TextView tv = (TextView) _controller.findViewById(R.id.template_view_name);
        tv.setText(template.getName());
        
        int drawableID = TemplateUtils.getCategoryIconId(template.getCategory(), "");
        // The icon goes on the left of the title text; only the left drawable slot is set.
        tv.setCompoundDrawablesWithIntrinsicBounds(drawableID, 0, 0, 0);
        
        View refreshButton = _controller.findViewById(R.id.refresh_button);
                
        // The refresh button only appears for templates with global data, since refreshing fetches
        // those values again.
        if (template.hasGlobals()) {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    refreshGlobalData(template);
                }
            });
        } else {
            refreshButton.setVisibility(View.INVISIBLE);
            // INVISIBLE alone keeps the button's space, so the width is also set to zero to
            // collapse it.
            refreshButton.getLayoutParams().width = 0;
        }
        
        View editButton = _controller.findViewById(R.id.edit_button);
        
        // Editing is offered when the template is editable or shares its code; otherwise the
        // button is hidden and collapsed like the refresh button.
        if (template.isEditable() || template.shareCode()) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editTemplate(template);
                }
            });
        } else {
            editButton.setVisibility(View.INVISIBLE);
            editButton.getLayoutParams().width = 0;
        }
        
        // The share button is always wired up; shareTemplate decides which share options to offer.
        View shareButton = _controller.findViewById(R.id.email_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareTemplate(template);
            }
        });
        
        // Grab a handle for our inflater
        LayoutInflater layoutInflater = _controller.getLayoutInflater();
        
        // Find the container element (where we start adding the rows)
        ViewGroup container = (ViewGroup) _controller.findViewById(R.id.template_container);
      
        // Initialize the current section and its separator
        ViewGroup currentSection = null;
        // Holds the separator seen most recently; it is only added to the screen once a section
        // with at least one row follows it.
        View currentSeparator = null;
      
        // Remove any rows if this is a "refresh"
        container.removeAllViews();
         
        // Keep track of first row in section
        boolean firstSectionRow = false;
        
        // Save off the last row layout
        ViewGroup lastRow = null;
        // Remembers whether the last added row was editable so its bottom background can match its
        // style.
        boolean lastRowEditable = false;
        
        // Get all the rows in the template
        List<TemplateRow> rows = template.getRows();
        
        // A fresh map replaces the old one, so layouts from any earlier build are no longer
        // referenced.
        _rowLayouts = new HashMap<TemplateRow,ViewGroup>(rows.size());
        
        // Build up the UI!
        for (TemplateRow row : rows) {
            // After a separator closes a section, the last row added so far gets the bottom
            // background so the closed section ends with a rounded edge.
            if (currentSection == null && lastRow != null)
                lastRow.setBackgroundResource(lastRowEditable ? R.drawable.template_row_editable_bottom : R.drawable.template_row_uneditable_bottom);
                
            // Separator rows never become row layouts; they only close the current section and
            // start a new heading.
            if (row.getColumnType() == TemplateRow.ColumnType.Separator) {
                // We have to create a new section - Go and add the last section (if it had rows) to the main view
                if (currentSection != null && currentSection.getChildCount() > 0) {
                    if (currentSeparator != null)
                        container.addView(currentSeparator);
                    container.addView(currentSection);
                }
                
                // Setting the section to null makes the next non-separator row start a new section
                // and mark itself as the first row.
                currentSection = null;
                   
                currentSeparator = createSeparator(layoutInflater, row);                                         
            } else {
                // Start a new section if there is none yet
                if (currentSection == null) {
                    currentSection = createSection(layoutInflater);
                    // The first row in a section gets the top background in createRow.
                    firstSectionRow = true;
                }
                TemplateRow.ColumnType ctype = row.getColumnType();
                // A row whose label equals this exact string is handled as a Separator in the
                // switch below, so it gets no layout and is not added or tracked.
                if (row.getLabel().equals("const~`^#"))
                    ctype = TemplateRow.ColumnType.Separator;
                    
                // Stays null for row types that produce no layout; such rows are skipped below.
                ViewGroup rowLayout = null;
                switch (ctype) {
                    case List:
                        rowLayout = createListRow(layoutInflater, currentSection, row, firstSectionRow);
                        break;
                    case Table:
                        rowLayout = createTableRow(layoutInflater, currentSection, row, firstSectionRow);
                        break;
                    case Date:
                        rowLayout = createDateRow(layoutInflater, currentSection, row, firstSectionRow);
                        break;
                    case AmortizationTable:
                        rowLayout = createAmortTableRow(layoutInflater, currentSection, row, firstSectionRow);
                        break;
                    case Graph:
                        rowLayout = createGraphRow(layoutInflater, currentSection, row, firstSectionRow);
                        break;
                    case String:
                        rowLayout = createStringRow(layoutInflater, currentSection, row, firstSectionRow);
                        break;
                    case Equation:
                        rowLayout = createEquationRow(layoutInflater, currentSection, row, firstSectionRow);
                        break;
                    case Number:
                        rowLayout = createNumberRow(layoutInflater, currentSection, row, firstSectionRow);
                        break;
                    case Separator:
                        break;
                    default:
                        // Unknown column types are logged and produce no layout.
                        Log.e(TAG, "Unhandled row type " + row.getColumnType());
                        break;
                }
                
                // Add row to current section and retain reference to layout for updates
                if (rowLayout != null) {
                    currentSection.addView(rowLayout);
                    // Clearing the flag after the first added row means a row without a layout
                    // does not use up the top background.
                    firstSectionRow = false;
                    lastRow = rowLayout;
                    lastRowEditable = row.isEditable();
                    
                    _rowLayouts.put(row, rowLayout);
                }
            }
        }
        
        // Add the last section (if it had rows) to the main view
        if (currentSection != null && currentSection.getChildCount() > 0) {
            // A template that starts with rows before any separator has no heading, so its first
            // section is added without one.
            if (currentSeparator != null)
                container.addView(currentSeparator);
            
            container.addView(currentSection);  
        }
        
        // Add the style for the last row
        if (lastRow != null)
            lastRow.setBackgroundResource(lastRowEditable ? R.drawable.template_row_editable_bottom : R.drawable.template_row_uneditable_bottom);
    }
    
    /**
     * Returns true only when the template has globals and they loaded; a template without globals
     * returns false, so callers skip the initial calculation for it.
     */
    private boolean loadGlobalData(Template template) {
        boolean globalsLoaded = false;
        
        if (template.hasGlobals()) {
            // A failed load shows the resource string about needing an internet connection and
            // leaves globalsLoaded false.
            if (!template.loadGlobalData()) {
                String msg = _controller.getResources().getString(R.string.template_requires_internet);
            
                DialogUtils.showError(_controller, msg);
            } else {
                // All global variables (if there are any) are now set to UNKNOWN
                template.setAllGlobalVariablesUnknown();
                globalsLoaded = true;
            }
        }
        
        return globalsLoaded;
    }
    
    /**
     * Fetches fresh exchange rates, then reloads the template's global data and recalculates when
     * that succeeds, the same steps a compile event runs.
     */
    private void refreshGlobalData(final Template template) {
        GlobalVariableUtils.getInstance(_controller).updateExchangeRates(new IExchangeRatesLoaded() {
            public void exchangeRatesLoaded() {
                // Force the code below to run on the UI thread
                post(new Runnable() {
                    public void run() {
                        boolean globalsLoaded = loadGlobalData(template);

                        if (globalsLoaded)
                            _controller.getModel().calculateTemplate(_controller);
                    }
                });      
            }
        });
    }
    
    private void editTemplate(final Template template) {
        // Opens the editor activity for this template, passed as an extra under the key
        // "template".
        Intent intent = new Intent(_controller, TemplateEditorController.class);
        intent.putExtra("template", template);
        
        _controller.startActivity(intent);
    }
    
    private void shareTemplate(final Template template) {
        // Editable templates offer a choice from the share_choices array; any other template goes
        // straight to sharing results.
        if (template.isEditable()) {
            AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(_controller, false);
            builder.setItems(R.array.share_choices, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 shares the results; any other item shares the template to the
                    // library.
                    if (which == 0)
                        _controller.shareResults(template);
                    else
                        _controller.shareToLibrary(template);
                }
            });
            
            builder.show();
        } else {
            _controller.shareResults(template);
        }   
    }
    
    //--------------------------------------------------------------------
    //
    // Object creation for view layout 
    //
    //--------------------------------------------------------------------
    private ViewGroup createSection(LayoutInflater inflater) {
       // Inflated without a parent, so the section is only attached when the loop adds it to the
       // container.
       return (ViewGroup) inflater.inflate(R.layout.template_view_section, null);
    }
    
    /**
     * Separator labels are reduced to plain text, so HTML tags in the label do not show.
     */
    private TextView createSeparator(LayoutInflater inflater, TemplateRow row) {
       TextView view = (TextView) inflater.inflate(R.layout.template_view_separator, null);
       
       // Remove any HTML markup and set as text
       String label = Html.fromHtml(row.getLabel()).toString();
       view.setText(label);
       
       return view;
    }
    
    /**
     * List, table, date, string, equation and number rows all share the same row layout built by
     * createRow.
     */
    private ViewGroup createListRow(LayoutInflater inflater, ViewGroup parent, TemplateRow row, boolean firstRow) {
       return createRow(inflater, parent, row, firstRow);
    }
    
    private ViewGroup createTableRow(LayoutInflater inflater, ViewGroup parent, TemplateRow row, boolean firstRow) {
       return createRow(inflater, parent, row, firstRow);
    }
    
    private ViewGroup createDateRow(LayoutInflater inflater, ViewGroup parent, TemplateRow row, boolean firstRow) {
       return createRow(inflater, parent, row, firstRow);
    }
    
    private ViewGroup createAmortTableRow(LayoutInflater inflater, ViewGroup parent, TemplateRow row, boolean firstRow) {
       return null;
    }
    
    private ViewGroup createGraphRow(LayoutInflater inflater, ViewGroup parent, TemplateRow row, boolean firstRow) {
       return null;
    }
    
    private ViewGroup createStringRow(LayoutInflater inflater, ViewGroup parent, TemplateRow row, boolean firstRow) {
       return createRow(inflater, parent, row, firstRow);
    }
    
    private ViewGroup createEquationRow(LayoutInflater inflater, ViewGroup parent, TemplateRow row, boolean firstRow) {
       return createRow(inflater, parent, row, firstRow);
    }

    private ViewGroup createNumberRow(LayoutInflater inflater, ViewGroup parent, final TemplateRow row, boolean firstRow) {
       return createRow(inflater, parent, row, firstRow);
    }
    
    private ViewGroup createRow(LayoutInflater inflater, ViewGroup parent, final TemplateRow row, boolean firstRow) {
       // Inflating with the parent but attachToRoot false applies the section's layout parameters
       // without adding the row; the loop adds it only when it is not null.
       ViewGroup rowLayout = (ViewGroup) inflater.inflate(R.layout.template_view_row, parent, false);
       TextView label = (TextView) rowLayout.findViewById(R.id.row_label);
       // Unlike separators, row labels keep the HTML styling produced by Html.fromHtml.
       label.setText(Html.fromHtml(row.getLabel()));
       
       // Editable rows open an input dialog when tapped; non-editable table rows instead show
       // their value in a read-only dialog, and other rows get no tap handler.
       if (row.isEditable()) {
           rowLayout.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   getUserSelectionForRow(row);
               }
            });
       } else if (row.getColumnType() == TemplateRow.ColumnType.Table) {
           rowLayout.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   showTableRowData(row);
               }
            });
       }
       
       TextView pct = (TextView) rowLayout.findViewById(R.id.percent_label);
       // The percent sign is shown when the raw label ends with "%", e.g. "Rate %"; the check runs
       // on the label before HTML handling.
       pct.setVisibility(row.getLabel().endsWith("%") ? View.VISIBLE : View.INVISIBLE);
                      
       View equal = rowLayout.findViewById(R.id.equals_button);
       // Only calculated rows show the equals button; updateCalculateButton later swaps its
       // background according to whether the row value is known.
       if (row.isCalculated()) {
    	   equal.setVisibility(View.VISIBLE);
    	   equal.setOnTouchListener(new View.OnTouchListener() {
               @Override
               public boolean onTouch(View v, MotionEvent event) {
            	   boolean consumed = true;
            	   
            	   // Only the finger-up event triggers a calculation and is consumed; other
            	   // actions return false so the view's own handling still sees them.
            	   if (event.getAction() == MotionEvent.ACTION_UP)
                       calculateForRow(row);
            	   else
            		   consumed = false;
                   
                   return consumed;
               }
           });
       } else {
    	   equal.setVisibility(View.INVISIBLE);
       }
       
       // The first row of a section gets the top background and later rows the middle one, each in
       // the editable or non-editable style; the loop later gives the section's last row the
       // bottom background.
       if (firstRow)
           rowLayout.setBackgroundResource(row.isEditable() ? R.drawable.template_row_editable_top : R.drawable.template_row_uneditable_top);
       else
           rowLayout.setBackgroundResource(row.isEditable() ? R.drawable.template_row_editable : R.drawable.template_row_uneditable);
       
       return rowLayout;
    }
        /**
         * Formats the table value with the current precision and shows it in a dialog closed only
         * by its Done button, because setCancelable(false) disables back-press dismissal.
         */
        private void showTableRowData(TemplateRow row) {
        if (row.getColumnType() == TemplateRow.ColumnType.Table) {
            // Generate row value string
            String value = row.getFormattedValue(_controller, Engine.getInstance(), getNumberPrecision(row), false);
            
            // Create the dialog
            AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(_controller, true);
            builder.setCancelable(false);
            builder.setTitle(row.getLabel()).setMessage(value);
            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }
    


    /**
     * Chooses the input dialog for an editable row by column type; number and table dialogs also
     * receive the decimal precision, and other types do nothing.
     */
    private void getUserSelectionForRow(TemplateRow row) {
        // Determine which input method to use based on the row type
        switch (row.getColumnType()) {
            case List:
                getUserSelectionForListRow(row);
                break;
            case Table:
                getUserInputForTableRow(row, getNumberPrecision(row));
                break;
            case Date:
                getUserInputForDateRow(row);
                break;
            case String:
                getUserInputForStringRow(row);
                break;
            case Number:
                getUserInputForNumberRow(row, getNumberPrecision(row));
                break;
            default:
                break;
        }
    }
    
    /**
     * A Default setting keeps the row's own precision; any other setting overrides every row, e.g.
     * a row with precision 2 uses the override's converted value instead.
     */
    private int getNumberPrecision(TemplateRow row) {
        // Check for an override of the default decimal precision
        TemplateData.ListDecSetting setting = _controller.getModel().getDecSettingOverride();
        return (setting == TemplateData.ListDecSetting.Default) ? row.getPrecision(): TemplateUtils.listDecSettingToInt(setting);
    }

    /**
     * Computable variables are marked known before calculating this row, so the calculation can
     * use them as inputs.
     */
    private void calculateForRow(TemplateRow row) {
        // Make all variables known that are computable
        _controller.getModel().setAllComputableVariablesKnown();
        
        _controller.getModel().calculateTemplateRow(_controller, row);
    }
    
    /**
     * Each input dialog receives its arguments in a Bundle through the activity's showDialog with
     * a dialog id; "template-rowvar" names the row variable the result belongs to.
     */
    private void getUserSelectionForListRow(final TemplateRow row) {
        final Bundle bundle = new Bundle();
                
        bundle.putString("template-rowvar", row.getVariable());
        
        // The list values are copied into a ListValue array because the bundle stores parcelables
        // as an array; the selected index is passed alongside.
        bundle.putParcelableArray("list-values", row.getListValues().toArray(new ListValue[row.getListValues().size()]));
        
        bundle.putInt("list-selection", row.getListSelectedIndex());
        
        // List selection dialog
        _controller.showDialog(TemplateController.LIST_INPUT_DIALOG, bundle);
    }
    
    private void getUserInputForNumberRow(final TemplateRow row, int defaultPrecision) {
        final Bundle bundle = new Bundle();
        
        bundle.putString("template-rowvar", row.getVariable());
        
        String val = row.getCurValue();
        // An empty or null current value falls back to the row default, e.g. a current value of ""
        // with a default of "100" shows "100".
        if (val == null || val.length() == 0) {
            val = row.getDefaultValue();
        }
        bundle.putString("display-val", val);
        
        bundle.putInt("default-precision", defaultPrecision);
        
        // The keyboard type comes from the row's sub type
        bundle.putInt("keyboard-type", row.getSubType());
        
        // Number input dialog
        _controller.showDialog(TemplateController.NUMERIC_INPUT_DIALOG, bundle);
    }
    
    private void getUserInputForTableRow(final TemplateRow row, int defaultPrecision) {
        final Bundle bundle = new Bundle();
        
        bundle.putString("template-rowvar", row.getVariable());
        
        bundle.putInt("default-precision", defaultPrecision);
                
        // Same fallback as the number row: a null or empty current value is replaced by the
        // default before the dialog shows it.
        String val = row.getCurValue();
        if (val == null || val.length() == 0) {
            val = row.getDefaultValue();
        }

        bundle.putString("display-val", val);
        
        // The column count tells the table dialog how to lay out the entered values.
        bundle.putInt("num-columns", row.getNumCols());
        
        // Table input dialog
        _controller.showDialog(TemplateController.TABLE_INPUT_DIALOG, bundle);
    }
    
    private void getUserInputForDateRow(final TemplateRow row) {
        final Bundle bundle = new Bundle();
        
        bundle.putString("template-rowvar", row.getVariable());
        
        // Date and string rows pass the current value as it is, with no default fallback, so it
        // may be null.
        bundle.putString("display-val", row.getCurValue());
        
        // Date input dialog
        _controller.showDialog(TemplateController.DATE_INPUT_DIALOG, bundle);
    }
    
    private void getUserInputForStringRow(final TemplateRow row) {
        final Bundle bundle = new Bundle();
        
        bundle.putString("template-rowvar", row.getVariable());
        
        bundle.putString("display-val", row.getCurValue());
        
        // String input dialog
        _controller.showDialog(TemplateController.STRING_INPUT_DIALOG, bundle);
    }
    
    /**
     * Values are refreshed before the equals buttons, both only for rows that have a layout in the
     * map.
     */
    private void updateView(List<TemplateRow> rows) {
        updateAllRowValues(rows);
        updateAllCalculateButtons(rows);
    }
    
    private void updateView(TemplateRow row) {
          // Expects a row that loadTemplate gave a layout; rows without a layout are not in the
          // map.
          ViewGroup rowLayout = _rowLayouts.get(row);
          
          updateRowValue(rowLayout, row);
          updateCalculateButton(rowLayout, row);
    }
    
    private void updateAllRowValues(List<TemplateRow> rows) {
        for (TemplateRow row : rows) {
            if (_rowLayouts.containsKey(row)) {
                ViewGroup rowLayout = _rowLayouts.get(row);
                
                updateRowValue(rowLayout, row);
            }
        }
    }
    
    private void updateRowValue(ViewGroup rowLayout, TemplateRow row) { 
        // Update the value of the row
        TextView val = (TextView) rowLayout.findViewById(R.id.row_value);
        // The value view is only updated when found, and the text comes from the model so its
        // formatting rules and precision apply.
        if (val != null) {
            String formattedVal = _controller.getModel().getFormattedRowValue(_controller, row);

            val.setText(formattedVal);
        }
    }
    
    private void updateAllCalculateButtons(List<TemplateRow> rows) {
        for (TemplateRow row : rows) {
            if (_rowLayouts.containsKey(row)) {
                ViewGroup rowLayout = _rowLayouts.get(row);
                
                updateCalculateButton(rowLayout, row);
            }
        }
    }
    
    /**
     * Only calculated rows have a visible equals button to update.
     */
    private void updateCalculateButton(ViewGroup rowLayout, TemplateRow row) {
        // Update the status of the calculate button (if there is one)
        if (row.isCalculated()) {
            // The cast assumes the equals_button view in the row layout is a Button.
            Button equalButton = (Button) rowLayout.findViewById(R.id.equals_button);
            Log.v(TAG, "Setting calculate button enabled: " + !row.isKnown());
            // A known value shows the disabled background and an unknown value the enabled one, so
            // the button looks active only when there is something left to calculate.
            if (row.isKnown())
                equalButton.setBackgroundResource(R.drawable.round_button_disabled);
            else
                equalButton.setBackgroundResource(R.drawable.round_button_enabled);          
        }
    }
}
