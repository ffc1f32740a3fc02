/*
 * Constructing it at once shows a separate list dialog, made by AlertDialog.Builder, with items
 * from select_dialog_items. The click handler reads that array and returns for every choice, and
 * picking an item closes the list.
 */
package com.selriria.avatar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomAlertDialog extends AlertDialog {

	protected CustomAlertDialog(final Context context) {
		super(context);
		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle("更换头像")
				.setItems(R.array.select_dialog_items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								context
										.getResources()
										.getStringArray(
												R.array.select_dialog_items);
								switch (which) {
								default:
									return;
								}
							}
						}).create();
		alert.show();
	}

}
