/*
 * A non-cancelable dialog that loads its own layout in show, because an AlertDialog applies
 * setContentView only once it is shown. Its image button closes it and shows a cancel toast.
 */
package com.example.strawberry.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.example.strawberry.R;

public class SimpleProgressDialog extends AlertDialog {
	private Context context;
	public SimpleProgressDialog(Context context) {
		super(context);
		this.context = context;
		// Back and outside touches are ignored, so only the button or code can close it.
		setCancelable(false);
	}

	@Override
	public void dismiss() {
		// Returns early when the dialog is not showing, so calling dismiss twice does nothing.
		if (!isShowing()) {
			return;
		}
		if (this != null) {
			super.dismiss();
		}
	}

	@Override
	public void show() {
		super.show();
		setContentView(R.layout.itemdialog);
		ImageButton dismissBtn = (ImageButton) findViewById(R.id.progressdismiss);
		dismissBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				Toast.makeText(context, "操作已取消", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
