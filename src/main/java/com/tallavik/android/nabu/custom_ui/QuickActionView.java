package com.tallavik.android.nabu.custom_ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/** A small popup holding the given view, at an anchor view; a tap on a registered child goes to the listener and closes it. */
public class QuickActionView {
	PopupWindow popup;
	View content;
	QuickActionViewListener listener;

	public interface QuickActionViewListener {
		void onClick(View v);
	}

	public QuickActionView(Context context, View content, QuickActionViewListener listener) {
		this.content = content;
		this.listener = listener;
		// Focusable, so a tap outside or Back closes it without calling the listener.
		popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	/**
	 * viewId must name a child of content, or findViewById gives null and this throws. Register
	 * each child before show.
	 */
	public void registerListener(int viewId) {
		content.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				listener.onClick(v);
			}
		});
	}

	public void show(View anchor) {
		popup.showAsDropDown(anchor);
	}
}
