/*
 * Filters templates for TemplateListAdapter. performFiltering builds a new list of the templates
 * whose name, description or examples contain the typed text, ignoring case, and publishResults
 * refills the adapter with that list. setItems has to be called before filtering, and the
 * adapter's getFilter does this.
 */
package com.aldabex.powerone.controls;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.aldabex.powerone.templates.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class TemplateListFilter extends Filter {
	
	private ArrayAdapter<Template> _adapter;
	private List<Template> _allTemplates;

	public TemplateListFilter(ArrayAdapter<Template> adapter) {
		_adapter = adapter;
	}
	
	public void setItems(List<Template> allTemplates) {
		_allTemplates = allTemplates;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		constraint = constraint.toString().toLowerCase(Locale.US);
		FilterResults result = new FilterResults();
		
		ArrayList<Template> filteredItems = new ArrayList<Template>();
		for(int i = 0; i < _allTemplates.size(); ++i) {
			Template t = _allTemplates.get(i);
			// The calculator template is always kept in the list
			if (isCalculator(t) || hasFilterText(t, constraint.toString()))
				filteredItems.add(t);
		}
		result.count = filteredItems.size();
		result.values = filteredItems;
		return result;
	}

	/**
	 * Compares the permalink with a fixed value, ignoring case; a matching template passes every
	 * filter.
	 */
	private boolean isCalculator(Template t) {
		return t.getPermalink().equalsIgnoreCase("5334e07b8a");
	}

	private boolean hasFilterText(Template t, String text) {
		// Null or empty text matches every template, so clearing the search shows the full list
		// again.
		return (text == null || text.length() == 0 ||
				hasTextCaseInsensitive(t.getName(), text) ||
				hasTextCaseInsensitive(t.getDescription(), text) ||
				hasTextCaseInsensitive(t.getExamples(), text));
	}

	/**
	 * LITERAL makes characters such as . or * in the typed text match themselves instead of acting
	 * as regex syntax, so "1.5" matches only that text.
	 */
	private boolean hasTextCaseInsensitive(String value, String textToFind) {
		    return Pattern.compile(textToFind,
		            Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(value).find();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// The shown list is replaced by the results; _allTemplates itself is never changed here.
		_adapter.clear();
		for(Template t : (List<Template>) results.values)
			_adapter.add(t);
		_adapter.notifyDataSetChanged();
	}
}
