/*
 * Background task that syncs the template library with a server. doInBackground takes [Context,
 * uuid, Boolean notify, Boolean getDownloads] and fetches either new templates or updates to
 * installed ones. Both paths POST a multipart form with the uuid as "email" and a temp JSON file
 * as "uploaded". They then import the response's NewTemplates array through DatabaseHelper, record
 * the sync time in preferences and broadcast TEMPLATES_UPDATED_INTENT with new and existing
 * permalinks. The download path also posts the imported permalinks back under "ClearDownloads";
 * any exception ends the task with only a log entry.
 */
package com.aldabex.powerone.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.preferences.PowerOnePreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLibrary extends AsyncTask<Object, Void, Void> {

	private static final String TAG = "SyncLibrary";
	private static final String DOWNLOAD_URL = "http://www.vendor.example/sync/upload"; // Android template library URL
	private static final String UPDATE_URL = "http://www.vendor.example/sync/upload?tfl=1"; // Android template library URL
	
	/**
	 * Extra keys carried by the TEMPLATES_UPDATED_INTENT broadcast.
	 */
	public static final String NEW_PERMALINKS_EXTRA = "new-permalinks";
	public static final String EXISTING_PERMALINKS_EXTRA = "existing-permalinks";
	public static final String NOTIFY_USER_EXTRA = "notifyUser";
	public static final String NOTIFY_UPDATE_EXTRA = "is_update";
	public static final String TEMPLATES_UPDATED_INTENT = "com.aldabex.powerone.TEMPLATES_UPDATED";
		
	@Override
	protected Void doInBackground(Object... params) {
		
		// grab any parameters
		try {
			// Wrong types or too few params throw here and are caught and logged below, so nothing
			// is imported.
			Context context = (Context)params[0];
			String uuid = params[1].toString();
			boolean notifyWhenDone = (Boolean)params[2];
			boolean getDownloads = (Boolean)params[3];
			
			if (getDownloads) {
				getDownloads(context, uuid, notifyWhenDone);
			} else {
				getUpdates(context, uuid, notifyWhenDone);
			}			
			
		} catch (Exception ex) {
			Log.e(TAG, "Failed to download library data", ex);
		}
		
		return null;
	}
	
	private void getDownloads(Context context, String uuid, boolean notifyWhenDone) throws JSONException, ClientProtocolException, IOException {

		String result = downloadData(context, DOWNLOAD_URL, uuid);
		List<String> newPermalinks = new ArrayList<String>();
		List<String> existingPermalinks = new ArrayList<String>();
		importTemplates(context, result, newPermalinks, existingPermalinks);
		// Recorded only after the import succeeds, since any earlier exception skips this line.
		PowerOnePreferences.setLastTemplateUpdateTime(context, new Date().getTime());

		// clear template list
		if (newPermalinks.size() > 0 || existingPermalinks.size() > 0) {
			DatabaseHelper.getInstance(context).clearTemplateListCache();
			broadcastTemplatesUpdated(context, newPermalinks, existingPermalinks, notifyWhenDone, false);
			// Failures here are logged inside the method and do not undo the import or broadcast.
			notifyServerWithDownloadedTemplates(context, DOWNLOAD_URL, uuid, newPermalinks, existingPermalinks);
		}
	}
	
	private void getUpdates(Context context, String uuid, boolean notifyWhenDone) throws JSONException, ClientProtocolException, IOException {

		String result = updateData(context, UPDATE_URL, uuid);
		List<String> newPermalinks = new ArrayList<String>();
		List<String> existingPermalinks = new ArrayList<String>();
		importTemplates(context, result, newPermalinks, existingPermalinks);		
		PowerOnePreferences.setLastTemplateUpdateTime(context, new Date().getTime());

		broadcastTemplatesUpdated(context, newPermalinks, existingPermalinks, notifyWhenDone, true);
	}
	
	// get all the current versions of templates in JSON format
	
	private String updateData(Context context, String url, String uuid) throws JSONException, ClientProtocolException, IOException {
		// Sent as {"GetUpdates": [...]} so the server can compare installed versions.
		JSONArray updates = DatabaseHelper.getInstance(context).getTemplateUpdates();
	
		// send MP form data to server
	        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        multipartEntity.addPart("email", new StringBody(uuid));
	        
	        // add JSON array of updates
	        File tempFile = createTempFile(context, "GetUpdates", updates);
	        multipartEntity.addPart("uploaded", new FileBody(tempFile));
	       
	        // get response from server
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(url);
	        httppost.setEntity(multipartEntity);
	        HttpResponse response;
	        // The temp file is deleted whether execute succeeds or throws; the response is read
	        // afterwards because the body has already been sent.
	        try {
	        	response = httpclient.execute(httppost);
	        } finally {
	        	tempFile.delete();
	        }
	        
		// A body that is not the expected JSON makes importTemplates throw JSONException.
		return EntityUtils.toString(response.getEntity());
	}
		
	// download new templates from server
	
	private String downloadData(Context context, String url, String uuid) throws JSONException, ClientProtocolException, IOException {

		// send MP form data to server
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntity.addPart("email", new StringBody(uuid));
        
        // add an empty JSON array
        File tempFile = createTempFile(context, "GetDownloads", new JSONArray());
        multipartEntity.addPart("uploaded", new FileBody(tempFile));
       
        // get response from server
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        httppost.setEntity(multipartEntity);
        HttpResponse response;
        try {
        	response = httpclient.execute(httppost);
        } finally {
        	tempFile.delete();
        }
	        
		return EntityUtils.toString(response.getEntity());
	}

	// create a temp file with a JSON array
	
	private File createTempFile(Context context, String name, JSONArray templateUpdates) throws JSONException, IOException {
		
		// create JSON wrapper
		JSONObject wrapper = new JSONObject();
		// For name "ClearDownloads" and ["p1","p2"] the file holds {"ClearDownloads":["p1","p2"]}.
		wrapper.put(name, templateUpdates);
		return createTempFile(context, wrapper.toString());			
	}
	
	// create a temp file with a string
	
	private File createTempFile(Context context, String data) throws IOException {
		
		File dir = context.getCacheDir();
		// The suffix has no dot, so names look like "lib" + digits + "json", placed in the app
		// cache directory.
		File file = File.createTempFile("lib", "json", dir);
        FileWriter writer = new FileWriter(file);
        writer.append(data);
        writer.close();
		
        return file;
	}
	
	// imports updates to the template library
	// NB: split out newTemplates and other templates (updatedTemplates)
	
	private void importTemplates(Context context, String str, List<String> newTemplates, 
								 List<String> updatedTemplates) throws JSONException {

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		
		// create JSON object
		JSONObject jsobj = new JSONObject(str);
		// The response must be an object with a NewTemplates array; otherwise JSONException aborts
		// before the sync time is saved.
		JSONArray jsarray = jsobj.getJSONArray("NewTemplates");
		
		for (int i = 0; i < jsarray.length(); i++) {
			JSONObject template = jsarray.getJSONObject(i);
			String permalink = template.getString("permalink");
			
			// Existence is checked before importing, so a permalink listed twice counts as new the
			// first time and existing the second.
			boolean isNew = !dbHelper.templateExists(permalink);
			dbHelper.importTemplate(template, isNew);
			if (isNew)
				newTemplates.add(permalink); // track template permalinks
			else
				updatedTemplates.add(permalink); // track template permalinks
		}
	}
	
	/*
	 * Broadcast intent to notify activities that templates have been updated
	 */
	
	private void broadcastTemplatesUpdated(Context context, List<String> newPermalinks, List<String> existingPermalinks, 
			   							   boolean notifyWhenDone, boolean isUpdate) {
		Intent intent = new Intent(TEMPLATES_UPDATED_INTENT);
		// Lists become String arrays because intent extras cannot carry List<String> directly.
		intent.putExtra(NEW_PERMALINKS_EXTRA, newPermalinks.toArray(new String[newPermalinks.size()]));
		intent.putExtra(EXISTING_PERMALINKS_EXTRA, existingPermalinks.toArray(new String[existingPermalinks.size()]));
		intent.putExtra(NOTIFY_USER_EXTRA, notifyWhenDone);
		intent.putExtra(NOTIFY_UPDATE_EXTRA, isUpdate);
	
		Log.d(TAG, "Sending broadcast " + TEMPLATES_UPDATED_INTENT);
		context.sendBroadcast(intent);
	}
		
	/*
	 * Notify server of successful download of a new library
	 */
	
	private void notifyServerWithDownloadedTemplates(Context context, String url, String uuid, List<String> newPermalinks, List<String> existingPermalinks) {
		try {

			// get JSON array of permalinks
			JSONArray permalinkArray = this.getJSONArray(newPermalinks, existingPermalinks);

		    // send MP form data to server
	        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        multipartEntity.addPart("email", new StringBody(uuid));
	        
	        // add JSON array of downloaded permalinks
	        File tempFile = createTempFile(context, "ClearDownloads", permalinkArray);
	        multipartEntity.addPart("uploaded", new FileBody(tempFile));
	       
	        // send to server
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(url);
	        httppost.setEntity(multipartEntity);
	        try {
	        	// The response is ignored; only sending the permalinks matters.
	        	httpclient.execute(httppost);
	        } finally {
	        	tempFile.delete();
	        }
	        
		} catch (Exception ex) {
			Log.e(TAG, "Failed to notify server of download success", ex);
		}
	}
		
	// get json array including both sets of permalinks
	
	private JSONArray getJSONArray(List<String> newPermalinks, List<String> existingPermalinks) {
		// New permalinks come first, then existing: new [a] and existing [b] give ["a","b"].
		JSONArray result = new JSONArray();
				
		// add permalinks to array
		this.addToJSONArray(result, newPermalinks);
		this.addToJSONArray(result, existingPermalinks);

		return result;
	}
	
	private void addToJSONArray(JSONArray jsarray, List<String> values) {
		// A null list adds nothing.
		if (values != null) {
			for (String s : values) {
				jsarray.put(s);
			}
		}		
	}
}
