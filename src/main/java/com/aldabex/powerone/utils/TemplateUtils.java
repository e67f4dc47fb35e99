/*
 * Static lookups that map template category numbers, chapter permalinks and list-decimal settings
 * to drawable ids, string ids and comparable integers, and choose the upgrade URL from a string
 * resource.
 */
package com.aldabex.powerone.utils;

import android.content.Context;

import com.aldabex.powerone.R;
import com.aldabex.powerone.templates.TemplateData;

public class TemplateUtils {
		
	/**
	 * Chapter permalink that gets the exclamation icon ahead of any category icon.
	 */
	public static final String UPGRADE_PERMALINK = "9eb4c9b2e3";
	
	// gets the icon id for a list of templates
	
	public static int getCategoryIconId(int categoryId, String chapter) {
		int result;
		
		// look for known permalinks
		
		if (chapter.equals(UPGRADE_PERMALINK)) {
			result = R.drawable.icon_more_exclaim;
		} else if (chapter.equals("5334e07b8a")) {
			result = R.drawable.icon_more_calculator;
		} else {
			// Only categories 1 to 11 have their own icon; 0, negatives and larger numbers get the
			// "other" icon.
			switch (categoryId) {
			case 1: result = R.drawable.icon_more_business; break;
			case 2: result = R.drawable.icon_more_finance; break;
			case 3: result = R.drawable.icon_more_investing; break;
			case 4: result = R.drawable.icon_more_real_estate; break;
			case 5: result = R.drawable.icon_more_construction; break;
			case 6: result = R.drawable.icon_more_math; break;
			case 7: result = R.drawable.icon_more_science; break;
			case 8: result = R.drawable.icon_more_fitness; break;
			case 9: result = R.drawable.icon_more_medical; break;
			case 10: result = R.drawable.icon_more_conversion; break;
			case 11: result = R.drawable.icon_more_engineering; break;
			default: result = R.drawable.icon_more_other; break;
			}
		}
		
		return result;
	}
	
	// gets the category name id for a list of templates
	
	public static int getCategoryNameId(int categoryId) {
		int result = 0;
		
		// Uses the same numbering as getCategoryIconId, and the default means it never returns 0.
		switch (categoryId) {
		case 1: result = R.string.category_business; break;
		case 2: result = R.string.category_finance; break;
		case 3: result = R.string.category_investing; break;
		case 4: result = R.string.category_real_estate; break;
		case 5: result = R.string.category_construction; break;
		case 6: result = R.string.category_mathematics; break;
		case 7: result = R.string.category_science; break;
		case 8: result = R.string.category_fitness; break;
		case 9: result = R.string.category_medical; break;
		case 10: result = R.string.category_conversions; break;
		case 11: result = R.string.category_engineering; break;
		default: result = R.string.category_other; break;
		}
		
		return result;
	}
		
	// turns a list decimal setting into an integer for comparison

	public static int listDecSettingToInt(TemplateData.ListDecSetting dec) {

		// Float ranks lowest at 1 and SettingN maps to N + 2, so Setting3 gives 5; any value not
		// listed stays 0, and dec must not be null.
		int dps = 0;
		
		switch (dec) {
		case Float: dps = 1; break;
		case Setting0: dps = 2; break;
		case Setting1: dps = 3; break;
		case Setting2: dps = 4; break;
		case Setting3: dps = 5; break;
		case Setting4: dps = 6; break;
		case Setting5: dps = 7; break;
		case Setting6: dps = 8; break;
		case Setting7: dps = 9; break;
		case Setting8: dps = 10; break;
		case Setting9: dps = 11; break;
		case Setting10: dps = 12; break;
		}
		
		return dps;
	}
	
	/*
	 * Returns the Upgrade Url for this app; the science page is used
	 * when the upgrade target is "science".
	 */
	
	public static String getUpgradeUrl(Context context) {
		// The resource text is compared to "science" ignoring case.
		String scienceOnly = context.getText(R.string.upgrade_to).toString();
		if (scienceOnly.equalsIgnoreCase("science"))
			return "http://www.vendor.example/products/android_upgrade_science?dm=m";
		else
			return "http://www.vendor.example/products/android_upgrade?dm=m";
	}
}
