/*
 * Shows the preference screen backed by the named preference file and keeps each list preference's
 * summary equal to the label of its stored value. Summaries are filled once on creation. They are
 * filled again on each change, but only while the screen is in the foreground, because the change
 * listener is registered in onResume and removed in onPause. The result sent back starts as
 * cancelled and becomes OK after the first change, so the caller can tell whether anything was
 * edited.
 */
package com.aldabex.powerone.controllers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.flurry.android.FlurryAgent;
import com.aldabex.powerone.R;

/**
 * Controller for the application preferences.
 */
public class PowerOnePreferencesController extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
   /**
    * The preference manager and every getSharedPreferences call here must use this same name, or
    * summaries and change events would come from a different file.
    */
   private static final String SHARED_PREFERENCES = "powerone_prefs";

   private Intent _resultIntent = new Intent();
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      getPreferenceManager().setSharedPreferencesName(SHARED_PREFERENCES);
      addPreferencesFromResource(R.xml.preferences);
      initializeSummaries();
      // Stays cancelled unless a preference changes, since onSharedPreferenceChanged then replaces
      // it with RESULT_OK.
      setResult(RESULT_CANCELED, _resultIntent);
   }
   
   @Override
   public void onStart() 
   {
      super.onStart();
      FlurryAgent.onStartSession(this, getResources().getString(R.string.tracker_id));
   }
   
   @Override
   public void onStop() 
   {
      super.onStop();
      FlurryAgent.onEndSession(this);
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      
      SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
      prefs.registerOnSharedPreferenceChangeListener(this);
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
      
      SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
      prefs.unregisterOnSharedPreferenceChangeListener(this);
   }
   
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      setListPreferenceSummary(sharedPreferences, key);
      setResult(RESULT_OK, _resultIntent);
   }
   
   private void initializeSummaries()
   {
      SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
      // Only keys that already have a stored value get a summary here; a list preference never
      // saved keeps the summary from the resource.
      for (String key : prefs.getAll().keySet())
      {
         setListPreferenceSummary(prefs, key);
      }
   }

   private void setListPreferenceSummary(SharedPreferences sharedPreferences, String key)
   {
      Preference pref = getPreferenceScreen().findPreference(key);
      if (pref instanceof ListPreference)
      {
         String val = sharedPreferences.getString(key, "");
         ListPreference lp = (ListPreference)getPreferenceScreen().findPreference(key);
         lp.setSummary(getDisplayString(lp, val));
      }
   }

   private CharSequence getDisplayString(ListPreference lp, String val)
   {
      // Counts along the entry values until one equals val and returns the entry label at that
      // position; with entry values {"1","2"} and val "2", idx stops at 1 and entries[1] is
      // returned.
      int idx = 0;
      for (CharSequence s : lp.getEntryValues())
      {
         if (s.equals(val))
            break;
         
         ++idx;
      }
      
      return lp.getEntries()[idx];
   }
}
