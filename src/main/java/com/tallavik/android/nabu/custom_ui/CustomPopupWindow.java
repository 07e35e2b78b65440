package com.tallavik.android.nabu.custom_ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A drop-down list of choices, each a text with its icon, under an anchor view; a tap picks one and closes it. */
public class CustomPopupWindow {
	PopupWindow popup;

	public interface CustomPopupWindowListener {
		void onItemClick(int position);
	}

	public CustomPopupWindow(Context context, String[] items, int[] icons, int width, final CustomPopupWindowListener listener) {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		popup = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (int i = 0; i < items.length; i++) {
			final int position = i;
			TextView item = new TextView(context);
			item.setText(items[i]);
			item.setCompoundDrawablesWithIntrinsicBounds(icons[i], 0, 0, 0);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					listener.onItemClick(position);
				}
			});
			list.addView(item);
		}
	}

	public void show(View anchor) {
		popup.showAsDropDown(anchor);
	}
}
