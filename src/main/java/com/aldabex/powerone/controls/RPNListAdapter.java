package com.aldabex.powerone.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one NoIMEEditText per stack line. Only the last line can be enabled, and only while the
 * caret position is zero or more.
 */
public class RPNListAdapter implements ListAdapter {

	private ICaretChangeListener _caretChangeListener;
	private IHardwareKeyboardListener _hardwareKeyboardListener;
	private String[] _listItems;
	private int _caretPosition;
	/**
	 * Views are cached by position and never removed, so the cache grows to the longest list seen.
	 * convertView is never used.
	 */
	private SparseArray<EditText> _layouts;
	private List<DataSetObserver> _observers;
	private LayoutInflater _layoutInflater;
	private int _resourceId;
	
	public RPNListAdapter(Context context, int resourceId) {
		_listItems = null;
		// -1 means no line has a caret.
		_caretPosition = -1;
		_layouts = new SparseArray<EditText>();
		_observers = new ArrayList<DataSetObserver>();
		_layoutInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		_resourceId = resourceId;
	}
	
	/**
	 * Sets a class that listens for when the cursor location changes.
	 * @param listener The class that will listen for when the cursor location changes.
	 */
	public void setCaretChangeListener(ICaretChangeListener listener) {
		_caretChangeListener = listener;
	}
	
	public void setHardwareKeyboardListener(IHardwareKeyboardListener listener) {
		_hardwareKeyboardListener = listener;
	}
	
	/**
	 * Sets the strings the adapter should currently display.
	 * @param items A string array of the items that should be displayed.
	 * @param caretPosition The current position of the caret.
	 */
	public void setListItems(String[] items, int caretPosition) {
		// This must run before _listItems is replaced, because it uses the old length to find the
		// old last line. Otherwise that row would keep forwarding caret moves and keys after
		// another row becomes the last one.
		clearListeners();
		
		_listItems = items;
		_caretPosition = caretPosition;
		
		notifyObservers();
	}
	
	/**
	 * Sets the location of the caret on the current line.
	 * @param caretPosition The position of the caret on the current line. -1 indicates that the current line does not have a caret.
	 */
	public void setCaretPosition(int caretPosition) {
		// Observers are not notified. The caret is applied only when getView next runs for the
		// last line.
		_caretPosition = caretPosition;
	}
	
	private void notifyObservers() {
		for(DataSetObserver observer : _observers) {
			observer.onChanged();
		}
	}

	/**
	 * Gets the number of lines in the editor.
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return (_listItems == null ? 0 : _listItems.length);
	}

	/**
	 * Gets the text of the line at the given position, or null if there is no such item in the list.
	 * @param position The position of the item in the adapter.
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of throwing.
		return _listItems != null && position < _listItems.length ? _listItems[position] : null;
	}

	/**
	 * Gets the id of the line at the given position in the adapter.
	 * @param position The position of the item in the adapter.
	 * @return The id of the item, which is the same as its position
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Gets the view type for the given position in the adapter. All views have the same type, so 0 is always returned.
	 * @param position The position of the view in the adapter.
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * Gets a view representing the line at the given position.
	 * @param position The position of the view in the adapter.
	 * @param convertView The object to use to hold this line.
	 * @param parent The parent ViewGroup.
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		if(_layouts.indexOfKey(position) < 0) {
			// The inflated layout must be a NoIMEEditText, or the casts below fail.
			_layouts.put(position, (EditText) _layoutInflater.inflate(_resourceId, null));    
		}
		EditText view = _layouts.get(position);
		view.setText(_listItems[position]);
		
		// Example: with 3 items and caret 2, row 2 is enabled, focused and gets the listeners with
		// the cursor at 2. Rows 0 and 1 are disabled and their listeners are removed.
		if(position == _listItems.length - 1 && _caretPosition >= 0) {
			view.setEnabled(true);
			view.setCursorVisible(true);
			// The caret must not exceed the line's text length, or setSelection throws.
			view.setSelection(_caretPosition);
			view.requestFocus();
			((NoIMEEditText) view).setCaretChangeListener(_caretChangeListener);
			((NoIMEEditText) view).setHardwareKeyboardListener(_hardwareKeyboardListener);
		} else {
			view.setEnabled(false);
			view.setCursorVisible(false);
			((NoIMEEditText) view).setCaretChangeListener(null);
			((NoIMEEditText) view).setHardwareKeyboardListener(null);
		}
		return view;
	}

	private void clearListeners() {
		// An empty or unset list has no row to detach.
		if(_listItems == null || _listItems.length == 0)
			return;
		
		int idx = _listItems.length - 1;
		EditText editText = _layouts.get(idx);
		if(editText != null) {
			((NoIMEEditText) editText).setCaretChangeListener(null);
			((NoIMEEditText) editText).setHardwareKeyboardListener(null);
		}
	}
	
	/**
	 * Gets the number of view types in this adapter.
	 * @return The number of view types in this adapter, which is always 1, since all items have the same type.
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Gets a boolean indicating if ids are stable between replacements of views.
	 * @return Always true, since ids are always the same as the position, so will always be stable.
	 * @see android.widget.BaseAdapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Gets a boolean indicating if the adapter is empty.
	 * @return True if this adapter contains no views.
	 * @see android.widget.BaseAdapter#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return _listItems == null || _listItems.length == 0;
	}

	/**
	 * Registers an observer that is called when the view model changes.
	 * @param observer The observer to call when the view model changes.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		_observers.add(observer);
	}

	/**
	 * Unregisters an observer that is no longer required to be called when the view model changes.
	 * @param observer The observer to unregister.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		_observers.remove(observer);
	}

	/**
	 * Gets a boolean indicating if all views in this adapter are enabled.
	 * @return Always false, since only the current line can be enabled.
	 * @see android.widget.BaseAdapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Gets a boolean indicating if the item at the given position is enabled.
	 * @param position The position of the item in the adapter.
	 * @return True if the item is enabled.
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// This matches getView: only the last line, and only while a caret is set.
		return _listItems != null && position >= _listItems.length - 1 && _caretPosition >= 0;
	}
}
