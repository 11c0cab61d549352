/*
 * OK-button handler for the AlertDialogTask alert; tapping it just dismisses the dialog.
 */
package hana.store;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
  	final AlertDialogTask dialog;
  	DismissListener(AlertDialogTask dialog) {
  		this.dialog = dialog;
  	}
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    	dialogInterface.dismiss();
    }
}
