/*
 * Shows the installed apps in a checkable list, where an unchecked app's package name goes into an
 * ignore set that is written to the database on every change. An AsyncTask loads and sorts the
 * packages off the UI thread. It then sets both the shown list and the full copy that the
 * adapter's Filter searches by label, narrowing to apps not in the ignore set when the
 * selected-only option is on. The adapter draws whatever is in packages, so item clicks, filter
 * results and loads all meet in that one field. Menu options live in boolean fields, and the menu
 * is rebuilt through invalidateOptionsMenu after they change.
 */
package com.tallavik.android.nabu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.tallavik.android.nabu.db.DatabaseHelper;
import com.tallavik.android.nabu.models.IgnoreAppList;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityFilterNotification extends Activity {

    LayoutInflater inflater;
    /**
     * The list the adapter currently draws and that item clicks index into; replaced by every load
     * result and every filter pass.
     */
    List<PackageInfo> packages;
    ListView lvAppList;
    /**
     * System apps are dropped at load time, not in the filter, so a change to this flag needs a
     * fresh load.
     */
    boolean showSystemApp = true;
    /**
     * When true, the filter keeps only matches whose package is not in the ignore set, that is the
     * checked rows.
     */
    boolean showSelectedApp = false;
    /**
     * Picks which bulk action the menu offers; onCreate sets it false when a saved ignore set is
     * non-empty.
     */
    boolean showingAllApps = true;
    ProgressBar pgBar;
    /**
     * Full list from the last load, the source each filter pass searches, so a new query never
     * narrows an earlier result.
     */
    private List<PackageInfo> originalPackageList;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The SearchView is built in code and attached as the item's action view; each text change
        // is kept in filterText so a later refilter, such as the selected-only toggle, reuses the
        // current query.
        MenuItem searchItem = menu.findItem(R.id.mSearch);
        SearchView searchView = new SearchView(this);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterText = newText;
                adapter.getFilter().filter(filterText);
                return false;
            }
        });
        searchItem.setActionView(searchView);

        MenuItem systemApp = menu.findItem(R.id.mSystemApp);
        systemApp.setChecked(showSystemApp);

        MenuItem SelectedApp = menu.findItem(R.id.mSelectedAppsOnly);
        SelectedApp.setChecked(showSelectedApp);

        // Only one bulk action is visible: deselect-all while everything counts as checked,
        // select-all otherwise.
        if (showingAllApps == true) {
            MenuItem selectAllApp = menu.findItem(R.id.mSelectAllApp);
            selectAllApp.setVisible(false);
            MenuItem deselectAllApp = menu.findItem(R.id.mDeselectAllApp);
            deselectAllApp.setVisible(true);
        } else {
            MenuItem selectAllApp = menu.findItem(R.id.mSelectAllApp);
            selectAllApp.setVisible(true);
            MenuItem deselectAllApp = menu.findItem(R.id.mDeselectAllApp);
            deselectAllApp.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.mSystemApp) {
            // Reloads rather than refilters, since getInstalledApps is the only place system
            // packages are dropped.
            showSystemApp = !showSystemApp;
            new AsyncInstallApp().execute();
        } else if(item.getItemId() == R.id.mSelectedAppsOnly) {
            showSelectedApp = !showSelectedApp;
            // Reruns the filter with the current text so the selected-only rule applies at once;
            // with text "" every label contains "", so the list becomes all apps or only the
            // checked ones.
            adapter.getFilter().filter(filterText);
            Logger.e(filterText);
            invalidateOptionsMenu();
        } else if(item.getItemId() == R.id.mDeselectAllApp) {
            showingAllApps = false;
            ret = true;
            this.invalidateOptionsMenu();
            Set<String> uncheckedList = new HashSet<String>();
            // every app of the list, also those a search or selected-only hides
            for (PackageInfo p : originalPackageList != null ? originalPackageList : packages) {
                uncheckedList.add(p.packageName);
            }
            // Every package name saved as ignored, so each row draws unchecked once the adapter
            // redraws.
            saveAppList(uncheckedList);
            adapter.notifyDataSetChanged();
        } else if(item.getItemId() == R.id.mSelectAllApp) {
            showingAllApps = true;
            ret = true;
            this.invalidateOptionsMenu();
            // An empty ignore set means every app draws checked.
            saveAppList(new HashSet<String>());
            adapter.notifyDataSetChanged();
        }
        else {
            ret = super.onMenuItemSelected(featureId, item);
        }
        return ret;
    }

    /**
     * Starts empty; an empty query matches every label in the filter.
     */
    String filterText = "";
    ListAdapter adapter = new ListAdapter();

    /**
     * In-memory copy of the ignore set, loaded in onCreate; item clicks read it and saveAppList
     * replaces and persists it.
     */
    IgnoreAppList ignoreAppList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTitle(R.string.filter_notification);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ignoreAppList = Utility.getIgnoreAppList(this);
        // A non-empty saved ignore set means some app is unchecked, so the menu starts by offering
        // select-all.
        if (ignoreAppList.toSet().size() != 0) {
            showingAllApps = false;
        }

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        packages = new ArrayList<PackageInfo>();
        inflater = getLayoutInflater();
        setContentView(R.layout.a_filter_notification);
        pgBar = (ProgressBar) findViewById(R.id.pgBar);
        lvAppList = (ListView) findViewById(R.id.lvAppList);
        // Attached before any data arrives; packages is an empty list here, so getCount is 0 until
        // the first load finishes.
        lvAppList.setAdapter(adapter);
        super.onCreate(savedInstanceState);
        lvAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, final int POSITION, long arg3) {

                // The click flips the row's own checkbox, and its new state then decides whether
                // the package leaves or joins the set.
                CheckBox chkApp = (CheckBox) view.findViewById(R.id.chkApp);
                // prepare the set of ignored packages for saving
                Set<String> uncheckedList = ignoreAppList.toSet();

                chkApp.setChecked(!chkApp.isChecked());
                boolean isChecked = chkApp.isChecked();
                // checked apps are removed from the ignore list, unchecked ones added
                if (isChecked) {
                    // POSITION indexes packages, the list currently shown, so it names the clicked
                    // row even when a search has narrowed the list.
                    uncheckedList.remove(packages.get(POSITION).packageName);
                } else {
                    uncheckedList.add(packages.get(POSITION).packageName);
                }

                // add or remove checked package immediately and save data
                saveAppList(uncheckedList);
            }
        });

        // First load; the progress bar stays visible until onPostExecute.
        new AsyncInstallApp().execute();
    }

    /**
     * Replaces the in-memory set, then deletes all stored IgnoreAppList rows before saving the
     * current object, so the table ends up holding this one record.
     */
    private void saveAppList(Set<String> uncheckedList) {
        // add or remove checked package immediately and save data
        ignoreAppList.setList(uncheckedList);

        // delete all and save again
        DatabaseHelper db = DatabaseHelper.getInstance(ActivityFilterNotification.this);
        db.deleteAll(new IgnoreAppList());
        db.save(ignoreAppList);
    }

    /**
     * Runs from doInBackground; reads installed packages with no extra flags, drops system ones
     * when getSysPackages is false, and returns the rest sorted by displayed label.
     */
    private ArrayList<PackageInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<PackageInfo> res = new ArrayList<PackageInfo>();
        List<PackageInfo> packs = this.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // FLAG_SYSTEM is bit 0, so the masked value is 1 exactly when the package is a system
            // app; for flags 0x81, 0x81 & 1 = 1 and the package is skipped.
            if (!getSysPackages && (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                continue;
            }
            res.add(p);
        }

        // Sort the packages by label
        Collections.sort(res, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo p1, PackageInfo p2) {
                // Plain String.compareTo, so case counts: "Zoo" sorts before "alarm" because
                // uppercase letters have lower code points. Labels are loaded again for each
                // comparison.
                return p1.applicationInfo.loadLabel(getPackageManager()).toString().compareTo(p2.applicationInfo.loadLabel(getPackageManager()).toString());
            }
        });
        return res;
    }

    boolean arrayContain(Set<String> stringList, String name) {
        return stringList.contains(name);
    }

    /**
     * Holds a row's subviews, stored as the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {

        public ImageView imgIcon;
        public TextView tvAppName;
        public CheckBox chkApp;
        public TextView tvPackageName;
    }

    /**
     * Draws rows from packages; getItem and getItemId return null and 0, so callers work with
     * positions into packages instead.
     */
    private class ListAdapter extends BaseAdapter implements Filterable {

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call, so every search or toggle gets its own instance.
            Filter filter = new Filter() {

                /*
                 * Invoked in a worker thread to filter the data according to the constraint
                 */
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults oReturn = new Filter.FilterResults();
                    ArrayList<PackageInfo> results = new ArrayList<PackageInfo>();
                    // If no load has set the full copy yet, the current list is copied once, so
                    // later passes search that copy and not a previous result.
                    if (originalPackageList == null) {
                        originalPackageList = new ArrayList<PackageInfo>(packages);
                    }
                    if (constraint != null) {
                        if (originalPackageList != null && originalPackageList.size() > 0) {
                            for (final PackageInfo g : originalPackageList) {
                                // Case-insensitive substring match on the label: query "Ma"
                                // matches "Gmail", since "gmail" contains "ma".
                                if (g.applicationInfo.loadLabel(getPackageManager()).toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                    if (!showSelectedApp)
                                        results.add(g);
                                    else {
                                        // In selected-only mode a match is kept only if its
                                        // package is not ignored, that is its row is checked.
                                        if (!arrayContain(ignoreAppList.toSet(), g.packageName)) {
                                            results.add(g);
                                        }
                                    }
                                }
                            }
                        }
                        // Values and count are set only for a non-null constraint.
                        oReturn.values = results;
                        oReturn.count = results.size();
                    }
                    return oReturn;
                }

                /*
                 * Invoked in the UI thread to publish the filtering results in the user interface
                 */
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and swaps the shown list for the filter result; a
                    // count of 0 invalidates the data set, any other count notifies a change.
                    packages = (List<PackageInfo>) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }

        @Override
        public int getCount() {
            return packages.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView with its tagged holder, or inflates and tags a new row, then
            // fills label, package name, icon and checkbox from packages at this position.
            View rowView = null;
            ViewHolder vw;

            if (rowView == null) {
                rowView = convertView;
                if (convertView == null) {
                    rowView = inflater.inflate(R.layout.cell_app_item, parent, false);
                    vw = new ViewHolder();
                    vw.imgIcon = (ImageView) rowView.findViewById(R.id.imgIcon);
                    vw.tvAppName = (TextView) rowView.findViewById(R.id.tvAppName);
                    vw.chkApp = (CheckBox) rowView.findViewById(R.id.chkApp);
                    vw.tvPackageName = (TextView) rowView.findViewById(R.id.tvPackageName);
                    rowView.setTag(vw);
                } else {
                    vw = (ViewHolder) convertView.getTag();
                }

                vw.tvAppName.setText(packages.get(position).applicationInfo.loadLabel(getPackageManager()));
                vw.tvPackageName.setText(packages.get(position).packageName);

                // set the image if available
                Drawable d = packages.get(position).applicationInfo.loadIcon(getPackageManager());

                // loadIcon may return null, and the image view is only set when it doesn't.
                if (d != null) {
                    vw.imgIcon.setImageDrawable(d);
                }

                // checked by default, unchecked if the package is in the ignore list
                vw.chkApp.setChecked(true);
                // Rows start checked and are unchecked only when their package is in the ignore
                // set.
                if (arrayContain(ignoreAppList.toSet(), packages.get(position).packageName)) {
                    vw.chkApp.setChecked(false);
                }
            }
            return rowView;
        }
    }

    /**
     * Loads the package list off the UI thread and shows the progress bar meanwhile.
     */
    private class AsyncInstallApp extends AsyncTask<Void, Void, List<PackageInfo>> {

        @Override
        protected void onPreExecute() {
            pgBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<PackageInfo> doInBackground(Void... params) {
            // Reads showSystemApp when the task runs, so a toggle made just before execute is
            // honoured.
            return getInstalledApps(showSystemApp);
        }

        @Override
        protected void onPostExecute(List<PackageInfo> result) {
            // the list shown changes on the UI thread only, with its adapter told
            packages = result;
            // A separate copy, so the filter's source stays the full load while packages is
            // replaced by filter results; any earlier search result is dropped here.
            originalPackageList = new ArrayList<>(packages);
            pgBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            // Rebuilds the menu so its check marks and bulk action match the fields after the
            // load.
            invalidateOptionsMenu();
        }
    }


}
