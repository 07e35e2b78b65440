/*
 * Builds the list and its popup once in the constructor; show only positions it under the anchor
 * and can be called again. The click handler dismisses the popup before calling the listener, so
 * the listener sees it closed.
 */
package com.tallavik.android.nabu.custom_ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tallavik.android.nabu.R;

/** A drop-down list of choices, each a text with its icon, under an anchor view; a tap picks one and closes it. */
public class CustomPopupWindow {
	PopupWindow popup;

	public interface CustomPopupWindowListener {
		void onItemClick(int position);
	}

	/**
	 * icons needs an entry for every position of items, or drawing that row throws; width is in
	 * pixels and the height wraps the list.
	 */
	public CustomPopupWindow(Context context, String[] items, final int[] icons, int width, final CustomPopupWindowListener listener) {
		ListView list = new ListView(context);
		list.setId(R.id.lvPopup);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// simple_list_item_1 is a single TextView, so the cast holds; the icon is set on
				// each call because rows are recycled.
				TextView item = (TextView) super.getView(position, convertView, parent);
				item.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
				return item;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				listener.onItemClick(position);
			}
		});
		// The last argument makes the popup focusable, so it takes key events such as Back while
		// shown.
		popup = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void show(View anchor) {
		popup.showAsDropDown(anchor);
	}
}
