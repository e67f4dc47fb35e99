/*
 * Edits one template held by the controller's model: a name, a category, a shareable flag and
 * three text bodies (equation, description and examples), each in its own editor behind a tab
 * button. The constructor binds the views and copies the model into them with initializeData. Only
 * after that does it attach the listeners that mark the controller dirty on any edit; updateModel
 * later copies the fields back into the model. The stored form of the text differs from the edited
 * form: replaceCharacters expands escapes on the way in, and restoreCharacters re-escapes them on
 * the way out. In read-only mode the fields are disabled, the category picker is not attached and
 * saving is switched off.
 */
package com.aldabex.powerone.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.TemplateEditorController;
import com.aldabex.powerone.controls.TemplateEditText;
import com.aldabex.powerone.models.TemplateEditorModel;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.utils.TemplateUtils;

public class TemplateEditorView extends Handler
  {
  private static final String TAG = "TemplateEditorView";
  
  private TemplateEditorController _controller;
  private EditText _name;
  private TextView _category;
  private CheckBox _shareable;
  private TemplateEditText _equation;
  private TemplateEditText _description;
  private TemplateEditText _examples;
  private RadioButton _equationButton;
  private RadioButton _descriptionButton;
  private RadioButton _examplesButton;

  public TemplateEditorView(TemplateEditorController controller)
    {
    _controller = controller;
    
    // Must come first, since every findViewById below reads from this layout.
    _controller.setContentView(R.layout.template_editor_view);

    _name = (EditText) _controller.findViewById(R.id.template_name);
    _category = (TextView) _controller.findViewById(R.id.template_category);
    _shareable = (CheckBox) _controller.findViewById(R.id.template_shareable);
    _equation = (TemplateEditText) _controller.findViewById(R.id.template_equation);
    _description = (TemplateEditText) _controller.findViewById(R.id.template_description);
    _examples = (TemplateEditText) _controller.findViewById(R.id.template_examples);

    _equationButton = (RadioButton) _controller.findViewById(R.id.template_equation_tab); 
    _descriptionButton = (RadioButton) _controller.findViewById(R.id.template_description_tab);
    _examplesButton = (RadioButton) _controller.findViewById(R.id.template_examples_tab);

    // A tab click only swaps which editor is visible; all three editors keep their text.
    setupTabSwitcher(_equationButton, _equation);
    setupTabSwitcher(_descriptionButton, _description);
    setupTabSwitcher(_examplesButton, _examples);

    // Runs before setDirtyListeners, so filling the fields with setText does not fire the text
    // watcher and mark the template dirty.
    initializeData(_controller.getModel());
    
    setDirtyListeners();

    // Read-only templates keep their category fixed: with no listeners attached, neither a tap nor
    // gaining focus opens the picker.
    if (!_controller.getModel().isReadOnly()) {
      _category.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            selectCategory();
          }});

      // Gaining focus also opens the picker, so moving focus onto the field acts like a tap.
      _category.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) selectCategory();
          }});
    }

    View saveButton = _controller.findViewById(R.id.save_button);
    if (_controller.getModel().isReadOnly()) {
      saveButton.setEnabled(false);
    }
    else {
      saveButton.setEnabled(true);
      saveButton.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            _controller.saveAndExit();
         }});
    }

    View helpButton = _controller.findViewById(R.id.help_button);
    helpButton.setOnClickListener(
      new View.OnClickListener() {
        public void onClick(View v) {
          _controller.showHelp();
       }});

    showEditor(_equation);
    }

  /**
   * Copies the editors back into the model, re-escaping the three text bodies; the name is stored
   * exactly as typed. The category is not written here, because updateCategory already stores each
   * choice in the model.
   */
  public void updateModel(TemplateEditorModel model)
    {
    model.setName(_name.getText().toString());
    model.setDescription(restoreCharacters(_description.getText().toString()));
    model.setEquation(restoreCharacters(_equation.getText().toString()));
    model.setExamples(restoreCharacters(_examples.getText().toString()));
    model.setShareable(_shareable.isChecked());
    }
  
  /**
   * Supplies the fixed category choices for the picker: twelve rows, where position p stands for
   * category p+1, so position 0 is category 1 and position 11 is category 12. Each row is a new
   * TextView showing the category's name and icon, and convertView is not reused. The list never
   * changes, so observers are not kept.
   */
  public class CategoryListAdapter implements ListAdapter
    {
    public int getCount()
      {
      return 12;
      }

    public Object getItem(int position)
      {
      return position+1;
      }

    public long getItemId(int position)
      {
      return position+1;
      }

    public int getItemViewType(int position)
      {
      return 0;
      }

    public View getView(int position, View convertView, ViewGroup parent)
      {
      TextView view = new TextView(parent.getContext());
      view.setText(TemplateUtils.getCategoryNameId(position+1));
      view.setCompoundDrawablesWithIntrinsicBounds(TemplateUtils.getCategoryIconId(position+1, ""), 0, 0, 0);
      return view;
      }

    public int getViewTypeCount()
      {
      return 1;
      }

    public boolean hasStableIds()
      {
      return true;
      }

    public boolean isEmpty()
      {
      return false;
      }

    public void registerDataSetObserver(DataSetObserver observer)
      {
      // Ignored, shouldn't need to generate events in this case
      }

    public void unregisterDataSetObserver(DataSetObserver observer)
      {
      // Ignored, shouldn't need to generate events in this case
      }

    public boolean areAllItemsEnabled()
      {
      return true;
      }

    public boolean isEnabled(int position)
      {
      return true;
      }
    }

  /**
   * A null button is skipped, so a layout may leave out a tab.
   */
  private void setupTabSwitcher(RadioButton button, final EditText editor)
    {
    if (button != null)
      {
      button.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            showEditor(editor);
          }});
      }
    }
  
  /**
   * INVISIBLE rather than GONE, so the hidden editors keep their space in the layout.
   */
  private void showEditor(View v)
    {
    _equation.setVisibility(View.INVISIBLE);
    _description.setVisibility(View.INVISIBLE);
    _examples.setVisibility(View.INVISIBLE);
    v.setVisibility(View.VISIBLE);
    }

  
  private void initializeData(TemplateEditorModel model)
    {
    Log.d(TAG, "Initializing template " + model.getName() + " readOnly=" + model.isReadOnly());
    // Read first, because updateCategory below always sets dirty to true.
    boolean dirty = model.isDirty();
    
    _name.setText(model.getName());
    // A temporary number; updateCategory below replaces it with the category's name and icon.
    _category.setText("" + model.getCategory());
    _shareable.setChecked(model.isShareable());
    _equation.setText(replaceCharacters(model.getEquation()));
    _description.setText(replaceCharacters(model.getDescription()));
    _examples.setText(replaceCharacters(model.getExamples()));
    
    _name.setEnabled(!model.isReadOnly());
    _category.setEnabled(!model.isReadOnly());
    _shareable.setEnabled(!model.isReadOnly());
    _equation.setEditable(!model.isReadOnly());
    _description.setEditable(!model.isReadOnly());
    _examples.setEditable(!model.isReadOnly());
    
    // This also writes the category to the model and sets dirty; the setDirty after it puts back
    // the model's own flag, so edits restored after a re-creation still ask to be saved.
    updateCategory(model.getCategory());

    _controller.setDirty(dirty);
    }

  /**
   * Turns stored text into editable text. Escaped \r and \n become line breaks, CRLF becomes LF,
   * and escaped quotes become plain quotes. U+2028 and U+2029 are dropped, and ^2/^3 become
   * &sup2;/&sup3;. For example, a stored a\nb^2 becomes "a", newline, "b&sup2;". Escapes are
   * expanded before the CRLF step, so an escaped \r\n pair ends as one line break.
   */
  private String replaceCharacters(String value)
    {
    return value.replace("\\r", "\r")
                .replace("\\n", "\n")
                .replace("\r\n", "\n")
                .replace("\\\"", "\"")
                .replace("\u2028", "")
                .replace("\u2029", "")
                .replace("^2", "&sup2;")
                .replace("^3", "&sup3;");
    }
  
  /**
   * Reverses replaceCharacters for saving. Every line break, whether CRLF, LFCR, a lone CR or a
   * lone LF, becomes the two characters backslash and n. Quotes get a backslash, and &sup2;/&sup3;
   * turn back into ^2/^3. The pairs are replaced first, so "a\r\nb" yields a\nb with one escape
   * instead of two. For example, the edited "a", newline, "b&sup2;" becomes a\nb^2.
   */
  private String restoreCharacters(String value)
    {
    value = value.replace("\r\n", "\\n");
    value = value.replace("\n\r", "\\n");
    return value.replace("\r", "\\n")
                .replace("\n", "\\n")
                .replace("\"", "\\\"")
                .replace("&sup2;", "^2")
                .replace("&sup3;", "^3");
    }
  
  /**
   * One watcher is shared by all four text fields. Any change, including one made by setText in
   * code, marks the controller dirty.
   */
  private void setDirtyListeners()
    {
    TextWatcher textWatcher = new TextWatcher()
        {
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
          {
          // Ignored, don't care about the before state
          }

        public void onTextChanged(CharSequence s, int start, int before, int count)
          {
          _controller.setDirty(true);
          }

        public void afterTextChanged(Editable s)
          {
          // Ignored, generating event on text changed
          }
        };
        
    _name.addTextChangedListener(textWatcher);
    _equation.addTextChangedListener(textWatcher);
    _description.addTextChangedListener(textWatcher);
    _examples.addTextChangedListener(textWatcher);

    // Toggling shareable also marks the template dirty; because this is attached after
    // initializeData, the setChecked call there does not.
    CompoundButton.OnCheckedChangeListener dirtyCheckbox = new CompoundButton.OnCheckedChangeListener()
      {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
        _controller.setDirty(true);
        }
      };

    _shareable.setOnCheckedChangeListener(dirtyCheckbox);
    }
  
  /**
   * Opens a single-choice dialog with the current category checked at index category-1. Picking
   * row which stores category which+1 and closes the dialog. For example, with category 3 the
   * dialog checks row 2, and picking row 5 stores category 6.
   */
  private void selectCategory()
    {
    AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(_controller, false);
    builder.setSingleChoiceItems(new CategoryListAdapter(), _controller.getModel().getCategory()-1,
      new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface dialog, int which)
          {
          updateCategory(which+1);
          dialog.dismiss();
          }
        });
    builder.show();
    }
  
  /**
   * Every call marks the template dirty, including the call from initializeData.
   */
  private void updateCategory(int category)
    {
    _controller.getModel().setCategory(category);
    _controller.setDirty(true);
    updateCategoryView(category);
    }

  /**
   * TemplateUtils maps the category number to icon and name resource ids; the empty string is
   * passed through to the icon lookup as given.
   */
  private void updateCategoryView(int category)
    {
    _category.setCompoundDrawablesWithIntrinsicBounds(TemplateUtils.getCategoryIconId(category, ""), 0, 0, 0);
    _category.setText(TemplateUtils.getCategoryNameId(category));
    }
  }
