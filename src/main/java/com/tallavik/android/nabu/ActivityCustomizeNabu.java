/*
 * Lets the user pick which band screens are shown and in what order, using a drag-sortable list of
 * active screen labels and a plain list of inactive ones. onResume rebuilds both lists from the
 * BandSettings menu through parseMenu. Each toggle or drop moves a label between or within the
 * lists and calls saveData, which rebuilds the menu from list positions, stores it locally and
 * starts two background tasks. savingData stays true while one of those tasks runs, so a back
 * press then delays finishing. Both adapters read the shared lists directly, so the lists are
 * changed first and the adapters notified afterwards.
 */
package com.tallavik.android.nabu;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.XMLUtils;
import com.tallavik.android.nabu.xml.models.BandSettings;
import com.tallavik.android.nabu.xml.models.Menu;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.SynapseSDK;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ActivityCustomizeNabu extends BaseActivity {
	ListView lvUnactive;
	/**
	 * Labels of enabled screens in display order; saveData turns position p into menu index p + 1.
	 */
	private ArrayList<String> activeItem;
	/**
	 * Labels of disabled screens; saveData numbers them after all active labels.
	 */
	private ArrayList<String> unActiveItem;
	LayoutInflater inflater;
	BandSettings settings;
	private ActiveListAdapter activeAdapter;
	private UnActiveListAdapter unactiveAdapter;
	/**
	 * Screens are identified by their localized label strings, compared through getString, in the
	 * lists, adapters and save mapping alike.
	 */
	private final int CALORIES = R.string.calories;
	private final int CLOCK = R.string.clock;
	private final int STEP = R.string.step;
	private final int ACTIVEMINUTE = R.string.active_minute;
	private final int DISTANCE = R.string.distance;
	private final int CLIMB = R.string.climb;
	Handler saveHandler = new Handler();
	
	/**
	 * Set and cleared on the UI thread by AsyncTaskSaveSetting only; SaveBandSettings does not
	 * touch it.
	 */
	boolean savingData = false;
	
	/**
	 * Moves the label at this adapter position to the end of the inactive list, refreshes both
	 * lists and saves.
	 */
	public void remove(int IndexWithoutClock) {
		String removedItem = activeItem.remove(IndexWithoutClock);
		unActiveItem.add(removedItem);
		activeAdapter.notifyDataSetChanged();
		unactiveAdapter.notifyDataSetChanged();
		saveData();
	}

	/**
	 * Reverse of remove; the label is appended, so a re-enabled screen always lands last in the
	 * active order.
	 */
	public void add(int IndexWithoutClock) {
		String removedItem = unActiveItem.remove(IndexWithoutClock);
		activeItem.add(removedItem);
		activeAdapter.notifyDataSetChanged();
		unactiveAdapter.notifyDataSetChanged();
		saveData();
	}
	/**
	 * Moves the dragged label by removing it and reinserting at the target, e.g. [A,B,C] with from
	 * 0 and to 2 gives [B,C,A]; saves even when nothing moved.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Logger.e("From " + from);
			Logger.e("To " + to);

			if (from != to) {
				String item = activeItem.remove(from);
				activeItem.add(to, item);
				activeAdapter.notifyDataSetChanged();
			}
			saveData();
		}
	};
	boolean isFloorEnaled = false;

	/**
	 * Only logs; neither list changes on a remove gesture.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			Logger.e("Removed " + which);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_customize_nabu);
		inflater = getLayoutInflater();
		setTitle(R.string.customize_nabu_screen);
		DragSortListView lv = (DragSortListView) findViewById(R.id.lvApp);
		lvUnactive = (ListView) findViewById(R.id.lvUnactive);
		// Without stored settings, defaults are used; they are not written until the first change
		// calls saveData.
		settings = Utility.loadSettings(this);
		if (settings == null) {
			settings = new BandSettings();
			settings.getMenu().setDefaultMenu();
		}
		lv.setDropListener(onDrop);
		lv.setRemoveListener(onRemove);
		activeItem = new ArrayList<String>();
		unActiveItem = new ArrayList<String>();
		activeAdapter = new ActiveListAdapter();
		unactiveAdapter = new UnActiveListAdapter();
		lvUnactive.setAdapter(unactiveAdapter);
		lv.setAdapter(activeAdapter);
	}

	private class ViewHolder {
		public TextView tvAppName;
		public Switch swActive;
		public ImageView imgLogo;
		public ImageView drag_handle;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here discards unsaved list state and reflects any settings changed while the
		// activity was in the background.
		parseMenu();
	}

	private void parseMenu() {
		activeItem.clear();
		unActiveItem.clear();
		Menu menu = settings.getMenu();
		// The loop runs once per declared field of Menu, and the switch maps indexes 0, 1, 4 and 5
		// to a getter and label while skipping 2 and 3.
		Field[] fields = Menu.class.getDeclaredFields();
		SortedMap<Integer, String> sortedorder = new TreeMap<Integer, String>();
		Map<String, String> map = new HashMap<String, String>();
		String name = "";
		for (int i = 0; i < fields.length; i++) {
			switch (i) {
			case 0:
				map = menu.getActive();
				// An empty active map resets the whole menu to defaults, so the getters read in
				// later iterations return default maps.
				if (map.size() == 0)
					menu.setDefaultMenu();
				name = getString(ACTIVEMINUTE);
				break;
			case 1:
				name = getString(CALORIES);
				map = menu.getCalories();
				break;
			case 2:
				continue;
			case 3:
				continue;
			case 4:
				name = getString(DISTANCE);
				map = menu.getDistance();
				break;
			case 5:
				name = getString(STEP);
				map = menu.getSteps();
				break;
			}
			// Keys are position indexes and values are toggles; enabled entries are queued by
			// index, disabled labels join the inactive list once.
			for (String index : map.keySet()) {
				String toggle = map.get(index);
				Logger.e(index, toggle);
				Logger.e(name);
				boolean check = toggle.equals("1") ? true : false;
				// A non-numeric key makes parseInt throw NumberFormatException, which ends
				// parseMenu.
				int sortIndex = Integer.parseInt(index);
				if (check) {
					sortedorder.put(sortIndex, name);
				} else {
					if (!arrayContain(unActiveItem, name))
						unActiveItem.add(name);
				}
			}
		}
		// TreeMap iterates keys in ascending order, so {1: Steps, 2: Distance, 3: Calories} gives
		// [Steps, Distance, Calories]; key 0, the clock slot, is skipped and a label already added
		// is not repeated.
		for(Map.Entry<Integer, String> e:sortedorder.entrySet()){
			if(e.getKey()!= 0 && !arrayContain(activeItem, e.getValue()))
				activeItem.add(e.getValue());
		}
		activeAdapter.notifyDataSetChanged();
		unactiveAdapter.notifyDataSetChanged();
	}

	/**
	 * Linear search by equals.
	 */
	private static boolean arrayContain(List<String> stringList, String name) {
		for (String p : stringList)
			if (p.equals(name))
				return true;
		return false;
	}

	/**
	 * Builds a fresh Menu with the clock fixed at index 0, then numbers every label from 1 in
	 * active-then-inactive order. Example: active [Steps, Calories], inactive [Distance] gives
	 * Steps {"1":"1"}, Calories {"2":"1"}, Distance {"3":"0"}.
	 */
	private void saveData() {
		Map<String, String> Clock = new HashMap<String, String>();
		Map<String, String> Calories = new HashMap<String, String>();
		Map<String, String> Steps = new HashMap<String, String>();
		Map<String, String> Distance = new HashMap<String, String>();
		Map<String, String> Active = new HashMap<String, String>();
		Clock.put("0", "1");
		Logger.e(activeItem.size());
		Logger.e(unActiveItem.size());
		// Ties the saved settings to the device currently selected in the singleton.
		settings.SerialNumber = AppSingleton.getInstance().currentDeviceID;
		Menu m = new Menu();
		List<String> totalItems = new ArrayList<String>();
		totalItems.addAll(activeItem);
		totalItems.addAll(unActiveItem);
		for (int i = 0; i < totalItems.size(); i++) {
			String name = totalItems.get(i);
			int index = i + 1;
			String value;
			// A label counts as enabled only if it is in the active list.
			if (activeItem.contains(name))
				value = Integer.toString(1);
			else
				value = Integer.toString(0);
			if (name.equals(getString(CALORIES))) {
				Calories.put(Integer.toString(index), value);
			} else if (name.equals(getString(STEP))) {
				Steps.put(Integer.toString(index), value);
			} else if (name.equals(getString(DISTANCE))) {
				Distance.put(Integer.toString(index), value);
			} else if (name.equals(getString(ACTIVEMINUTE))) {
				Active.put(Integer.toString(index), value);
			} else if (name.equals(getString(CLIMB))) {
				// climb is not stored in the menu
			}
		}
		m.setClock(Clock);
		m.setCalories(Calories);
		m.setActive(Active);
		m.setDistance(Distance);
		m.setSteps(Steps);
		settings.setMenu(m);
		// The local save must finish before SaveBandSettings starts, because that task reloads
		// settings from storage instead of using this object.
		Utility.saveSettings(this, settings);
		// One task runs the base-class customize-screen save and tracks savingData; the other
		// uploads the settings as XML.
		new AsyncTaskSaveSetting().execute();
		new SaveBandSettings().execute();
	}

	@Override
	public void onBackPressed() {
		// While saving, finish is delayed a fixed second, whether or not the task has completed by
		// then.
		if(savingData){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finish();
					
				}
			}, 1000);
		} else {
			super.onBackPressed();
		}
	}
	/**
	 * Rows are bound by position only; getItem returns null and every id is 0.
	 */
	private class ActiveListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return activeItem.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Captured at bind time, so the switch listener acts on the position this row had when
			// it was last bound.
			final int IndexWithoutClock = position;
			ViewHolder vw;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_customize_nabu,parent, false);
				vw = new ViewHolder();
				vw.tvAppName = (TextView) convertView.findViewById(R.id.tvAppName);
				vw.swActive = (Switch) convertView.findViewById(R.id.swActive);
				vw.imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
				vw.drag_handle = (ImageView) convertView.findViewById(R.id.drag_handle);
				convertView.setTag(vw);
			} else
				vw = (ViewHolder) convertView.getTag();
			// Active rows always show the drag handle so they can be reordered.
			vw.drag_handle.setVisibility(View.VISIBLE);
			if (activeItem.get(IndexWithoutClock).equals(getString(ACTIVEMINUTE)))
				vw.imgLogo.setImageResource(R.drawable.activemins_96);
			else if (activeItem.get(IndexWithoutClock).equals(getString(CALORIES)))
				vw.imgLogo.setImageResource(R.drawable.calories_96);
			else if (activeItem.get(IndexWithoutClock).equals(getString(DISTANCE)))
				vw.imgLogo.setImageResource(R.drawable.distance_96);
			else if (activeItem.get(IndexWithoutClock).equals(getString(STEP)))
				vw.imgLogo.setImageResource(R.drawable.steps_96);
			else if (activeItem.get(IndexWithoutClock).equals(getString(CLOCK)))
				vw.imgLogo.setImageResource(R.drawable.clock_96);
			else if (activeItem.get(IndexWithoutClock).equals(getString(CLIMB)))
				vw.imgLogo.setImageResource(R.drawable.climb_96);
			vw.tvAppName.setText(activeItem.get(IndexWithoutClock));
			// A clock label gets no switch setup here, so it cannot be deactivated from this list.
			if(!activeItem.get(IndexWithoutClock).equals(getString(CLOCK))){
				vw.swActive.setVisibility(View.VISIBLE);
				// Checked is set before the new listener is attached.
				vw.swActive.setChecked(true);
				vw.swActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						Logger.e("Check", IndexWithoutClock);
						// Only an uncheck acts; checking an active row does nothing.
						if (!isChecked)
							remove(IndexWithoutClock);
					}
				});
			}
			return convertView;
		}
	}

	private class UnActiveListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return unActiveItem.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vw;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_customize_nabu,parent, false);
				vw = new ViewHolder();
				vw.tvAppName = (TextView) convertView.findViewById(R.id.tvAppName);
				vw.swActive = (Switch) convertView.findViewById(R.id.swActive);
				vw.imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
				vw.drag_handle = (ImageView) convertView.findViewById(R.id.drag_handle);
				convertView.setTag(vw);
			} else
				vw = (ViewHolder) convertView.getTag();
			vw.drag_handle.setVisibility(View.VISIBLE);
			vw.tvAppName.setText(unActiveItem.get(position));
			if (unActiveItem.get(position).equals(getString(ACTIVEMINUTE)))
				vw.imgLogo.setImageResource(R.drawable.activemins_96);
			else if (unActiveItem.get(position).equals(getString(CALORIES)))
				vw.imgLogo.setImageResource(R.drawable.calories_96);
			else if (unActiveItem.get(position).equals(getString(DISTANCE)))
				vw.imgLogo.setImageResource(R.drawable.distance_96);
			else if (unActiveItem.get(position).equals(getString(STEP)))
				vw.imgLogo.setImageResource(R.drawable.steps_96);
			else if (unActiveItem.get(position).equals(getString(CLOCK))){
				vw.imgLogo.setImageResource(R.drawable.clock_96);
				// A clock label in the inactive list hides its drag handle.
				vw.drag_handle.setVisibility(View.GONE);
			}
			else if (unActiveItem.get(position).equals(getString(CLIMB)))
				vw.imgLogo.setImageResource(R.drawable.climb_96);
			// Inactive rows start unchecked; checking one moves that label to the end of the
			// active list.
			vw.swActive.setChecked(false);
			vw.swActive
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked)
								add(position);
						}
					});
			return convertView;
		}
	}

	/**
	 * In the background, reads the current device id and stored settings, turns them into XML with
	 * XMLUtils, and sends them through SynapseSDK as deviceId + ".xml" under the settings path.
	 * Nothing is sent when no settings are stored. Each of the three SDK exceptions leaves its
	 * message in error, which onPostExecute shows as a long toast on the UI thread.
	 */
	private class SaveBandSettings extends AsyncTask<Void, Void, Void> {
		String error;

		@Override
		protected Void doInBackground(Void... params) {
			// Backslash-separated path; each backslash is escaped in the literal.
			String path = "Devices\\Nabu\\Settings";
			String name = AppSingleton.getInstance().getCurrentDevice(ActivityCustomizeNabu.this).deviceId;
			BandSettings settings = Utility.loadSettings(ActivityCustomizeNabu.this);
			if (settings != null) {
				XMLUtils utils  = new XMLUtils();
				String value = utils.parseXML(settings);
				try {
					Logger.e("Settings", value);
					SynapseSDK.GetInstance().SetSetting(path, name + ".xml", value);
				} catch (CopException e) {
					String errorMessage = e.GetMessage();
					Logger.e("SetSettings Exception", errorMessage);
					error = errorMessage;
					e.printStackTrace();
				} catch (NotLoggedInException e1) {
					error = e1.getMessage();
					e1.printStackTrace();
				} catch (InvalidTokenException e1) {
					error = e1.getMessage();
					e1.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (error != null) {
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Runs the base-class save off the UI thread while onPreExecute and onPostExecute, both on the
	 * UI thread, raise and clear savingData around it.
	 */
	private class AsyncTaskSaveSetting extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			savingData = true;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			saveCutomizeScreenSettings(ActivityCustomizeNabu.this, settings);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			savingData = false;
			super.onPostExecute(result);
		}
	}
}
