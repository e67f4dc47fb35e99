/*
 * Builds and shows Android alert dialogs for errors, plain messages and template sync results.
 * showError and showMessage get a CustomDialogBuilder from createAlertDialogBuilder(context,
 * true). They set a title, icon, OK button, a message view from createMessageView and the message,
 * then create and show the dialog. CustomDialogBuilder keeps setMessage values and writes them
 * into the R.id.message TextView only in its own show(). The template helpers pick singular or
 * plural string resources by count, format them with that count and pass the text to showMessage.
 */
package com.aldabex.powerone.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.aldabex.powerone.R;

import java.util.List;

public final class DialogUtils {
	
	/**
	 * Theme wrapped around the caller's context for both kinds of builder.
	 */
	private static int DEFAULT_THEME = android.R.style.Theme;
	
	/**
	 * Joins the errors with newlines and no trailing newline, so ["a","b"] gives "a\nb" and an
	 * empty list gives "".
	 */
	public static String createErrorMessage(List<String> errors) {
		StringBuilder builtErrors = new StringBuilder();
		for (String err : errors) {
			// The separator goes in only before the second and later items.
			if (builtErrors.length() > 0) {
				builtErrors.append("\n");
			}
			builtErrors.append(err);
		}
		return builtErrors.toString();
	}

	/**
	 * Creates an AlertDialog.Builder themed with the default Android theme.
	 */

	public static AlertDialog.Builder createAlertDialogBuilder(Context context, boolean forMessage) {
	    // The custom builder is always constructed, but for forMessage false it is discarded and a
	    // plain builder on the themed context is returned.
	    CustomDialogBuilder cd = new CustomDialogBuilder(context);
	    AlertDialog.Builder builder = cd;
	    if (forMessage) {
	    	// Replaces the message view already set in the CustomDialogBuilder constructor with a
	    	// fresh inflation of the same layout.
	    	cd.setView(View.inflate(context, R.layout.alert_dialog_message, null));
	    } else {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(context, DEFAULT_THEME));
	    }
	    return builder;
	}
	
	public static void showError(Context context, String message) {
	    AlertDialog.Builder builder = createAlertDialogBuilder(context, true);
	    builder.setTitle(R.string.error_title).setIcon(android.R.drawable.ic_dialog_alert);
	    builder.setPositiveButton(R.string.ok, null);
	    // Replaces the builder's view with one whose TextView already holds the text, so the text
	    // shows even though create() and AlertDialog.show() bypass CustomDialogBuilder.show().
	    builder.setView(createMessageView(context, message));
	    builder.setMessage(message);
	    
	    AlertDialog dlg = builder.create();
	    dlg.show();		
	}
	
	public static void showMessage(Context context, String title, String message) {
	    AlertDialog.Builder builder = createAlertDialogBuilder(context, true);
	    builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_info);
	    builder.setPositiveButton(R.string.ok, null);
	    builder.setView(createMessageView(context, message));
	    builder.setMessage(message);
	    
	    AlertDialog dlg = builder.create();
	    dlg.show();		
	}
	
	// create a message view
	public static View createMessageView(Context context, String message) {
		// Each call inflates a new view, and the layout must contain a TextView with id message.
		View view = View.inflate(context, R.layout.alert_dialog_message, null);
		TextView tv = (TextView)view.findViewById(R.id.message);
		tv.setText(message);
		return view;
	}
	
	// display a message that new templates have been downloaded
	public static void showTemplatesDownloadedMessage(Context context, int nNewTemplates, int nUpdatedTemplates) {
		String title = context.getResources().getString(R.string.templates_downloaded_title);
		StringBuilder msg = new StringBuilder();
		// Updated counts come first, then new ones, joined by a space: 1 updated and 3 new give
		// the formatted singular updated string, a space, then the plural downloaded string
		// formatted with 3. With both counts zero the message is empty.
		if (nUpdatedTemplates > 0) {
			String s = context.getResources().getString(nUpdatedTemplates == 1 ? R.string.templates_updated_msg_singular: R.string.templates_updated_msg_plural);
			msg.append(String.format(s, nUpdatedTemplates));
		}
		if (nNewTemplates > 0) {
			if (msg.length() > 0)
				msg.append(" ");
			String s = context.getResources().getString(nNewTemplates == 1 ? R.string.templates_downloaded_msg_singular : R.string.templates_downloaded_msg_plural);
			msg.append(String.format(s, nNewTemplates));
		}
		showMessage(context, title, msg.toString());
	}
	
	// display a message that templates have been updated
	public static void showTemplatesUpdatedMessage(Context context, int nUpdatedTemplates) {
		String title = context.getResources().getString(R.string.templates_updated_title);
		String msg = null;
		// Zero uses a fixed string that is not formatted with the count.
		if (nUpdatedTemplates == 0) {
			msg = context.getResources().getString(R.string.templates_updated_msg_none);
		} else {
			msg = context.getResources().getString(nUpdatedTemplates == 1 ? R.string.templates_updated_msg_singular: R.string.templates_updated_msg_plural);
			msg = String.format(msg, nUpdatedTemplates);
		}
		showMessage(context, title, msg);
	}
	
	/*
	 * Modified AlertDialog.Builder so setMessage always sets a custom message format
	 */
	public static class CustomDialogBuilder extends AlertDialog.Builder {

		/**
		 * Zero for _messageid means unset, and when both fields are set the resource id wins in
		 * show().
		 */
		private CharSequence _message = null;
		private int _messageid = 0;
		
		public CustomDialogBuilder(Context context) {
			// The theme applies to the dialog, while the message view is inflated from the
			// unwrapped context.
			super(new ContextThemeWrapper(context, DEFAULT_THEME));
			View customMessage = View.inflate(context, R.layout.alert_dialog_message, null);
			setView(customMessage);
		}
		
		@Override
		public AlertDialog.Builder setMessage(CharSequence message) {
			_message = message;
			return this;
		}
		
		@Override
		public AlertDialog.Builder setMessage(int messageid) {
			_messageid = messageid;
			return this;
		}
		
		@Override
		public AlertDialog show() {
			// The text is written after super.show(), because the TextView can only be found in
			// the dialog once it has been built.
			AlertDialog dlg = super.show();
			
			// format the message
			TextView tv = (TextView)dlg.findViewById(R.id.message);
			
			if (_messageid != 0) {
				tv.setText(_messageid);
			} else if (_message != null) {
				tv.setText(_message);			
			}
			
			return dlg;
		}
	}
}
