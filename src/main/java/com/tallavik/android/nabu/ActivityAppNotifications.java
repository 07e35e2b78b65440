/*
 * Lists app notification sources in two switch sections, enabled (checked) and disabled
 * (unchecked), built from parallel name and icon lists. Toggling a switch moves that entry's name
 * and icon from one pair of lists to the end of the other. Both sections are then rebuilt from
 * scratch. Each switch's view id is its index within its own list, and the new checked state tells
 * which list that index belongs to.
 */
package com.tallavik.android.nabu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityAppNotifications extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	LayoutInflater inflater;
	LinearLayout llDisabledNotifications, llEnabledNotifications;
	/**
	 * Each name list is kept index-aligned with its icon list, so position i in enableList uses
	 * enableIconList.get(i).
	 */
	private ArrayList<String> disableList,enableList;
	private ArrayList<View> disableViews, enableViews;
	private ArrayList<Integer> enableIconList, disableIconList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.a_app_notifications);
		
		inflater = getLayoutInflater();
		llDisabledNotifications = (LinearLayout) findViewById(R.id.llDisabledNotifications);
		llEnabledNotifications = (LinearLayout) findViewById(R.id.llEnabledNotifications);

		// dummy data
		
		enableList = new ArrayList<String>();
		disableViews = new ArrayList<View>();
		enableViews = new ArrayList<View>();
		disableList= new ArrayList<String>();
		enableIconList = new ArrayList<Integer>();
		disableIconList = new ArrayList<Integer>();

		enableList.add("Twitter");
		enableList.add("WeChat");
		enableList.add("Fitness for Nabu");
		enableIconList.add(R.drawable.twitter_96);
		enableIconList.add(R.drawable.wechat_96);
		enableIconList.add(R.drawable.fitnessfornabu_96);
		disableList.add("Facebook");
		disableList.add("SMS");
		disableIconList.add(R.drawable.facebook_96);
		disableIconList.add(R.drawable.sms_96);

		// The lists must be filled before the sections are inflated below.
		super.onCreate(savedInstanceState);
		inflateDisableList();
		inflateEnableList();
		setTitle(R.string.app_notifications);
	}
	private void inflateEnableList()
	{
		llEnabledNotifications.removeAllViews();
		
		for (int i = 0; i < enableList.size(); i++)
		{
			String enableText = enableList.get(i);
			// Every cell, enabled or disabled, uses the same toggle layout. Only the initial
			// switch state differs.
			View v = inflater.inflate(R.layout.cell_toggle_setting, null);
			TextView tv = (TextView) v.findViewById(R.id.tvToggleText);
			ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
			Switch sw = (Switch) v.findViewById(R.id.swToggle);
			
			imgIcon.setImageResource(enableIconList.get(i));
			// The state is set before the listener is attached, so building the cell does not fire
			// onCheckedChanged.
			sw.setChecked(true);
			sw.setOnCheckedChangeListener(this);
			// The id is the index into enableList. The same ids 0..n-1 also appear in the disabled
			// section.
			sw.setId(i);
			tv.setText(enableText);
			
			v.setTag(Integer.valueOf(i));
			llEnabledNotifications.addView(v);
			enableViews.add(v);
		}
	}
	
	private void inflateDisableList()
	{
		llDisabledNotifications.removeAllViews();
		for (int i=0;i < disableList.size(); i++)
		{
			String enableText = disableList.get(i);
			View v = inflater.inflate(R.layout.cell_toggle_setting, null);
			TextView tv = (TextView) v.findViewById(R.id.tvToggleText);
			Switch sw = (Switch) v.findViewById(R.id.swToggle);
			ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
			
			imgIcon.setImageResource(disableIconList.get(i));
			sw.setChecked(false);
			sw.setOnCheckedChangeListener(this);
			sw.setId(i);
			tv.setText(enableText);
			
			v.setTag(Integer.valueOf(i));
			llDisabledNotifications.addView(v);
			disableViews.add(v);
		}
		
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switch id is an index into whichever list the item was in before the toggle.
		int id = buttonView.getId();
		// Checking a switch means it was in the disabled section. For example, checking SMS (id 1)
		// gives disabled [Facebook] and enabled [Twitter, WeChat, Fitness for Nabu, SMS].
		if (isChecked)
		{
			String changedItem = disableList.get(id);
			enableList.add(changedItem);
			disableList.remove(id);
			// keep the icon lists parallel to the name lists
			enableIconList.add(disableIconList.get(id));
			disableIconList.remove(id);
		}else
		{
			String changedItem = enableList.get(id);
			disableList.add(changedItem);
			enableList.remove(id);
			disableIconList.add(enableIconList.get(id));
			enableIconList.remove(id);
			
		}
		// Rebuilding both sections reassigns ids to match the new list positions.
		inflateDisableList();
		inflateEnableList();
	}
}
