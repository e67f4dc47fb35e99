/*
 * Shows templates in a list that can be filtered and reordered by drag and drop. The adapter's own
 * list holds the shown items, starting as a copy of the list passed in, while _allItems holds the
 * full list. getFilter hands _allItems to TemplateListFilter, which refills the shown list.
 * Starting a drag hides the dragged row, and a drop moves the item in both lists and saves the
 * full order to the database.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldabex.powerone.R;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.TemplateUtils;

import java.util.ArrayList;
import java.util.List;

public class TemplateListAdapter extends ArrayAdapter<Template>
	implements IDragAndDropListener {
	
	/**
	 * The same list object the caller passed, not a copy, so moves and removals here also change
	 * the caller's list.
	 */
	private List<Template> _allItems;
	private TemplateListFilter _filter;
	/**
	 * -1 means no drag is in progress; getView hides the row at this index.
	 */
	private int _dragItemIndex = -1;
	
	public TemplateListAdapter(Context context, int textViewResourceId,
			                   List<Template> items) {
		super(context, textViewResourceId, new ArrayList<Template>(items));
		_allItems = items;
		_filter = new TemplateListFilter(this);
	}
	
	/**
	 * Replaces only the full list; the shown list changes on the next filter run.
	 */
	public void resetList(List<Template> items) {
		_allItems = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.template_list_row, null);
        }
        Template item = super.getItem(position);
        if (item != null) {
        	ImageView iconView = (ImageView) v.findViewById(R.id.template_category_icon);
        	iconView.setImageResource(TemplateUtils.getCategoryIconId(item.getCategory(), item.getPermalink()));
        	
			TextView nameView = (TextView) v.findViewById(R.id.template_name);
			nameView.setText(item.toString());
		}
        // Visibility is set on every call because a recycled row may still be hidden from an
        // earlier drag.
        v.setVisibility(position == _dragItemIndex ? View.INVISIBLE : View.VISIBLE);
        return v;
	}

	@Override
	public Filter getFilter() {
		// The filter is given the current full list each time, so a list set by resetList is
		// picked up.
		_filter.setItems(_allItems);
		return _filter;
	}
	
	@Override
	public void onStartDrag(int itemIndex) {
		_dragItemIndex = itemIndex;
	}
	
	@Override
	public void onDrop(int srcItemIndex, int destItemIndex) {
		// A destination of -1, or the same position, leaves the order as it was; the drag index is
		// still cleared below.
		if (destItemIndex != -1 && srcItemIndex != destItemIndex) {
			Template src = super.getItem(srcItemIndex);
			super.remove(src);
			super.insert(src, destItemIndex);
			// The shown list may be filtered, so the item goes next to the same neighbour in the
			// full list: after the one above it, or before the one below it at the top.
			_allItems.remove(src);
			// Example: full list A,B,C,D shown filtered as A,C,D. Dragging D to index 1 shows
			// A,D,C; D is removed from the full list, leaving A,B,C, then put at indexOf(A)+1 = 1,
			// giving A,D,B,C.
			_allItems.add(destItemIndex == 0 ? _allItems.indexOf(super.getItem(1))
					: _allItems.indexOf(super.getItem(destItemIndex - 1)) + 1, src);
			
			// The saved order is that of the full list, not the filtered one.
			saveTemplatePositions();
		}
        _dragItemIndex = -1;
	}

	private void saveTemplatePositions() {
		DatabaseHelper dbh = DatabaseHelper.getInstance(getContext());
		dbh.repositionTemplates(getContext(), _allItems);
	}

	@Override
	public void remove(Template template) {
		// Removing from both lists keeps a later filter run from bringing the template back.
		super.remove(template);
		_allItems.remove(template);
	}
}
