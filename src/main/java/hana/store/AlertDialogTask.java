/*
 * Builds and shows a non-cancelable alert with a title, a message and an OK button. It is posted
 * through runOnUiThread because Android dialogs must be created on the UI thread.
 */
package hana.store;

import android.app.AlertDialog;

class AlertDialogTask implements Runnable		{
	final StoreActivity activity;
	final String title;
	final String message;
	AlertDialogTask(StoreActivity activity, String title, String message) { 
		this.activity = activity;
 		this.title = title;
 		this.message = message;
 	}
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DismissListener(this));
		AlertDialog dlg = builder.create();
		dlg.show();
	}
}
