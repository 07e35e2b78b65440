/*
 * Lists supported apps fetched by SupportedAppListProcessor and lets the user install or open each
 * one. onCreateView inflates the layout and sets up the TabHost. onActivityCreated attaches the
 * shared ListAdapter, adds the Popular and A–Z tabs and starts the request, and the success
 * callback fills two lists that the tabs swap into the adapter. onResume takes a snapshot of the
 * installed applications, which getView checks to label each row's button Open or Install.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.listeners.SupportedAppListRequestCallback;
import com.tallavik.android.nabu.models.NabuApplication;
import com.tallavik.android.nabu.processors.SupportedAppListProcessor;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.volley.MyVolley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class F_AppMarketplace extends Fragment implements
        OnTabChangeListener {

    /**
     * There is one adapter for lvList, and switching tabs only changes which list it points at.
     */
    ListAdapter adapter;

    /**
     * This is refreshed in each onResume so rows reflect apps installed or removed while the user
     * was away, and it is read by isPackageContain.
     */
    List<ApplicationInfo> installedPackages;

    LayoutInflater inflater;
    ImageLoader imgLoader;

    ListView lvList;

    /**
     * Both lists hold the same filtered entries: popularList keeps the order the server sent, and
     * azList is sorted after loading.
     */
    List<NabuApplication> popularList = new ArrayList<NabuApplication>();
    List<NabuApplication> azList = new ArrayList<NabuApplication>();


    public TabHost tabs;

    public F_AppMarketplace() {
        // This is the shared Volley image loader that getView uses to fetch row icons.
        imgLoader = MyVolley.getImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.f_appmarketplace, container, false);
        lvList = (ListView) v.findViewById(R.id.lvList);
        // The inflater is kept for createTabView and getView, which inflate tab indicators and
        // rows later.
        this.inflater = inflater;

        tabs = (TabHost) v.findViewById(R.id.tabhost);

        // setup must run before any tab is added, because this TabHost is found by id rather than
        // supplied by a TabActivity.
        tabs.setup();
        tabs.setOnTabChangedListener(this);
        return v;
    }

	/* begin custom tabs */

    public View createTabView(final Context context, final String text) {
        // Builds a custom indicator view with the given label. It depends on inflater and tabs, so
        // it works only after onCreateView.
        final View view = inflater.inflate(R.layout.tab_indicator_holo,
                tabs.getTabWidget(), false);
        final TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The adapter is created before loadTab because onTabChanged, which adding tabs can
        // trigger, calls setList on it.
        adapter = new ListAdapter();
        lvList.setAdapter(adapter);
        loadTab();
        loadMarket();
        super.onActivityCreated(savedInstanceState);
    }

    private void loadMarket() {
        SupportedAppListProcessor appListProcessor = new SupportedAppListProcessor(getActivity());

        appListProcessor.request(getActivity(), new SupportedAppListRequestCallback() {

            @Override
            public void onRequestSuccess(List<NabuApplication> value) {
                Logger.e("ApiSuccess");
                for (NabuApplication app : value) {
                    // Only entries whose store field matches this literal store name are kept.
                    // Each kept entry goes into both lists, and the adapter is pointed at
                    // popularList.
                    if (app.store.equals("Google Play")) {
                        popularList.add(app);
                        azList.add(app);
                        adapter.setList(popularList);
                    }
                }
                adapter.notifyDataSetChanged();
                // Sorts azList in place by NabuApplication's natural ordering. popularList is a
                // separate list, so its server order is untouched.
                Collections.sort(azList);
            }

            @Override
            public void onRequestFailed(String errorMessage) {
                // On failure both lists stay as they were, and the error text is shown to the
                // user.
                Utility.showErrorMessage(getActivity(), errorMessage);
            }
        });
    }

    @Override
    public void onTabChanged(String tabId) {
        // Tab tags are the localized label strings set in loadTab, so any tag other than the
        // popular one selects the A–Z list.
        if (tabId.equals(getString(R.string.popular))) {
            adapter.setList(popularList);
        } else {
            adapter.setList(azList);
        }
    }

    @Override
    public void onResume() {
        // GET_META_DATA also fills each ApplicationInfo's metaData, but only packageName is read
        // here.
        installedPackages = getActivity().getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);
        super.onResume();
    }

    private void loadTab() {
        TabSpec spec = tabs.newTabSpec(getActivity()
                .getString(R.string.popular));
        // The tab content is an empty zero-size view, so the tabs act only as a switch for the
        // shared list.
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                View v = new View(getActivity().getApplicationContext());
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        });
        spec.setIndicator(createTabView(tabs.getContext(), getActivity()
                .getString(R.string.popular)));
        tabs.addTab(spec);

        TabSpec azSpec = tabs.newTabSpec(getActivity().getString(R.string.a_z));
        azSpec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                View v = new View(getActivity().getApplicationContext());
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        });
        azSpec.setIndicator(createTabView(tabs.getContext(), getActivity()
                .getString(R.string.a_z)));
        tabs.addTab(azSpec);
    }

    /**
     * Does a linear scan of the installed list. It returns false for a null or empty name without
     * touching installedPackages.
     */
    private boolean isPackageContain(String pname) {
        if (!TextUtils.isEmpty(pname)) {
            for (ApplicationInfo appInfo : installedPackages) {
                if (pname.equals(appInfo.packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private class ListAdapter extends BaseAdapter {

        List<NabuApplication> innerList = new ArrayList<NabuApplication>();

        /**
         * Stores the given list itself rather than a copy, so later changes to popularList or
         * azList show on the next refresh.
         */
        public void setList(List<NabuApplication> list) {
            innerList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return innerList.size();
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
            // Uses the ViewHolder pattern: child lookups happen once per inflated row, and
            // recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_market_item,
                        parent, false);

                vw = new ViewHolder();
                vw.tvDesc = (TextView) convertView.findViewById(R.id.tvDesc);

                vw.tvName = (TextView) convertView.findViewById(R.id.tvName);
                vw.btnInstall = (Button) convertView
                        .findViewById(R.id.btnInstall);
                vw.imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
                convertView.setTag(vw);
            } else {
                vw = (ViewHolder) convertView.getTag();
            }
            // The button is hidden when either the package name or the download URL is empty. It
            // is set visible otherwise, because a recycled row may have hidden it earlier.
            if (TextUtils.isEmpty(innerList.get(position).packageName)
                    || TextUtils.isEmpty(innerList.get(position).downloadUrl)) {
                vw.btnInstall.setVisibility(View.GONE);
            } else {
                vw.btnInstall.setVisibility(View.VISIBLE);
            }
            // Place a install button
            // Check installed package
            if (isPackageContain(innerList.get(position).packageName)) {
                // Make it to open button
                vw.btnInstall.setText(R.string.open);
                // Listeners are replaced on every bind because a recycled row may have shown
                // another app before. The package name is read from innerList when the click
                // happens.
                vw.btnInstall.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent LaunchIntent = getActivity()
                                .getPackageManager()
                                .getLaunchIntentForPackage(
                                        innerList.get(position).packageName);
                        // getLaunchIntentForPackage returns null when the package has no launcher
                        // entry, and in that case the tap does nothing.
                        if (LaunchIntent != null)
                            startActivity(LaunchIntent);
                    }
                });
            } else {
                vw.btnInstall.setText(R.string.install);
                vw.btnInstall.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        String url = "market://details?id="
                                + innerList.get(position).packageName;
                        Uri uri = Uri.parse(url);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            }

            vw.tvName.setText(innerList.get(position).name);
            vw.tvDesc.setText(innerList.get(position).description);
            imgLoader
                    .get(innerList.get(position).iconUrl, ImageLoader
                            .getImageListener(vw.imgLogo, 0, R.drawable.not_found));
            return convertView;
        }

    }

    /**
     * Caches a row's child views so getView need not call findViewById again for recycled rows.
     */
    private class ViewHolder {
        public TextView tvName, tvDesc;
        public Button btnInstall;
        public ImageView imgLogo;
    }

}
