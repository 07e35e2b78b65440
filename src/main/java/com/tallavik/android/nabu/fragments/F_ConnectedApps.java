/*
 * Shows the signed-in user's connected accounts as a list. Two entries get their connection state
 * from a server settings query, one entry appears only when a locally authorized client exists,
 * and a fixed set of third-party entries shows icons only. onResume calls loadSNS, whose callback
 * rebuilds the shared connectedApps label list and realAppSize, calls loadThirdPartyApp, then
 * refreshes ListAdapter, which renders rows from that list and the SnsApplication fields. Connect
 * buttons pass an auth URL to the host activity through F_ConnectedAppsListener; disconnect
 * buttons send a settings update or a token revoke, then reload.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavik.android.nabu.ActivityConnectedAccount;
import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.listeners.NabuAddSettingCallback;
import com.tallavik.android.nabu.listeners.NabuQuerySettingCallback;
import com.tallavik.android.nabu.listeners.RevokeTokenRequestCallback;
import com.tallavik.android.nabu.models.SnsAppList;
import com.tallavik.android.nabu.models.SnsApplication;
import com.tallavik.android.nabu.processors.NabuAddSettingProcessor;
import com.tallavik.android.nabu.processors.NabuQuerySettingProcessor;
import com.tallavik.android.nabu.processors.RevokeTokenProcessor;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.SynapseSDK;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class F_ConnectedApps extends Fragment {
    ListView lvConnectedApps;
    ListAdapter adapter;
    ProgressBar pgBar;

    /**
     * Display labels in row order; the adapter, the item click handler and the icon offset all
     * index into this list by position, so the order in which labels are appended matters.
     */
    ArrayList<String> connectedApps;

    SnsApplication facebook;
    SnsApplication twitter;
    SnsApplication googleMaps;
    SnsApplication ice;
    SnsApplication mapMyFitness;
    SnsApplication paypal;
    SnsApplication razer_comms;
    SnsApplication runkeeper;
    SnsApplication square;
    SnsApplication wechat;
    SnsApplication whatsapp;
    SnsApplication zombierun;
    SnsApplication fitness;

    /**
     * Host activity cast to the callback interface; it is null between onDetach and the next
     * onAttach.
     */
    F_ConnectedAppsListener activity;
    LayoutInflater inflater;

    /**
     * Number of labels placed before the fixed third-party block, used to turn a row position into
     * an iconArray index.
     */
    int realAppSize = 0;

    /**
     * Implemented by the host activity to open the auth flow for one SnsApplication, given the
     * start URL and the URLs that mark success or failure.
     */
    public static interface F_ConnectedAppsListener{
        public void onConnectClick(String url, String successUrl, String failUrl, SnsApplication sns);
    }

    /**
     * Order must match the order labels are appended in loadThirdPartyApp, because getView picks
     * the icon by offset from realAppSize.
     */
    int[] iconArray = new int[]{
            R.drawable.google_maps,
            R.drawable.ice,
            R.drawable.mapmyfitness,
            R.drawable.paypal,
            R.drawable.razer_comms,
            R.drawable.run_keeper,
            R.drawable.square,
            R.drawable.wechat_96,
            R.drawable.whats_app,
            R.drawable.zombie_run
    };

    @Override
    public void onAttach(Activity aActivity) {
        // Throws ClassCastException if the host activity does not implement
        // F_ConnectedAppsListener.
        activity = (F_ConnectedAppsListener) aActivity;
        super.onAttach(aActivity);
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_connectedapps, container, false);
        lvConnectedApps = (ListView) view.findViewById(R.id.lvConnectedApps);
        pgBar = (ProgressBar) view.findViewById(R.id.pgBar);
        // Kept so the adapter can inflate row layouts later.
        this.inflater = inflater;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Spinner stays visible until loadSNS gets a reply.
        pgBar.setVisibility(View.VISIBLE);
        // Only the facebook, twitter and fitness rows open ActivityConnectedAccount, with the
        // matching SnsApplication as the "SNS" extra; the other rows ignore the tap.
        lvConnectedApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ActivityConnectedAccount.class);
                if(connectedApps.get(position).equalsIgnoreCase("facebook")){
                    intent.putExtra("SNS", facebook);
                }else if(connectedApps.get(position).equalsIgnoreCase("twitter")){
                    intent.putExtra("SNS", twitter);
                }else if(connectedApps.get(position).equalsIgnoreCase("fitness")){
                    intent.putExtra("SNS", fitness);
                }else{
                    return;
                }
                startActivity(intent);
            }
        });
        // Created here because onActivityCreated runs before onResume, whose loadData and
        // notifyDataSetChanged depend on the list and adapter.
        connectedApps = new ArrayList<>();
        adapter = new ListAdapter();
        lvConnectedApps.setAdapter(adapter);
    }

    String fitnessClientId =                "test";

    /**
     * Appends the optional fitness entry and the fixed third-party labels after whatever labels
     * are already in the list, bumping realAppSize when fitness is added.
     */
    private void loadThirdPartyApp(){
        if(getActivity() != null) {
            if (Utility.isClientAuthorize(getActivity(), fitnessClientId)) {
                connectedApps.add("Fitness");
                // Inside this branch the repeated authorization check gives status 1 if it returns
                // the same result as the outer check.
                fitness = new SnsApplication("fitness", Utility.isClientAuthorize(getActivity(), fitnessClientId) ? 1 : 0);
                realAppSize++;
            }
        }
        googleMaps = new SnsApplication("GoogleMaps", 0);
        ice = new SnsApplication("ICE", 0);
        mapMyFitness = new SnsApplication("MapMyFitness", 0);
        paypal = new SnsApplication("PayPal", 0);
        razer_comms = new SnsApplication("RazerComms", 0);
        runkeeper = new SnsApplication("Runkeeper", 0);
        square = new SnsApplication("Square", 0);
        wechat = new SnsApplication("WeChat", 0);
        whatsapp = new SnsApplication("Whatsapp", 0);
        zombierun = new SnsApplication("ZombieRun", 0);

        // Same order as iconArray, so position minus realAppSize picks the right icon.
        connectedApps.add("GoogleMaps");
        connectedApps.add("ICE");
        connectedApps.add("MapMyFitness");
        connectedApps.add("PayPal");
        connectedApps.add("RazerComms");
        connectedApps.add("Runkeeper");
        connectedApps.add("Square");
        connectedApps.add("WeChat");
        connectedApps.add("Whatsapp");
        connectedApps.add("ZombieRun");
    }

    /**
     * Asks the server for the user's SNS settings and rebuilds the list from the reply; with no
     * current user nothing is requested and the list is left as it was.
     */
    private void loadSNS(){
        if(SynapseSDK.GetInstance().GetCurrentUser() != null) {
            NabuQuerySettingProcessor processor = new NabuQuerySettingProcessor(getActivity());
            processor.request(getActivity(), SynapseSDK.GetInstance().GetCurrentUser().GetId(), new NabuQuerySettingCallback() {
                @Override
                public void onRequestSuccess(SnsAppList value) {
                    // Cleared because every resume and every reload appends the labels again.
                    connectedApps.clear();
                    //generate SNS data
                    pgBar.setVisibility(View.GONE);
                    Logger.e("On response");
                    // appId is matched case-sensitively here, while getView compares labels
                    // without case, so the capitalised labels added below still match.
                    for (SnsApplication sns : value.appList) {
                        if (sns.appId.equals("facebook")) {
                            facebook = sns;
                        } else if (sns.appId.equals("twitter")) {
                            twitter = sns;
                        }
                    }

                    // When the reply lacks an entry, a status-0 placeholder is used so getView
                    // shows the connect button; a value found on an earlier load is kept instead.
                    if (facebook == null) {
                        facebook = new SnsApplication("facebook", 0);
                    }

                    if (twitter == null) {
                        twitter = new SnsApplication("twitter", 0);
                    }
                    connectedApps.add("Facebook");
                    connectedApps.add("Twitter");
                    // Set before loadThirdPartyApp, which may raise it to 3. Example: with fitness
                    // authorized, positions 0 to 2 are the first three labels and position 3 maps
                    // to iconArray[0].
                    realAppSize = 2;
                    loadThirdPartyApp();


                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onRequestFailed(String errorMessage) {
                    Logger.e("Error Resp " + errorMessage);
                    connectedApps.clear();
                    // On failure only the third-party block is shown, so realAppSize starts at 0
                    // and position 0 maps to iconArray[0], or to the fitness row if that is added
                    // first.
                    realAppSize = 0;
                    loadThirdPartyApp();
                    adapter.notifyDataSetChanged();
                    Utility.showErrorMessage(getActivity(), errorMessage);
                    pgBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private void loadData(){
        loadSNS();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning from ActivityConnectedAccount or the auth flow
        // re-queries the server.
        loadData();
        // Redraws the current list right away; the rebuilt list arrives later through the async
        // callback.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Row count and content come straight from connectedApps; getItem and getItemId are unused
     * placeholders because click handling reads the list by position.
     */
    private class ListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return connectedApps.size();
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
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // View holder pattern: child views are looked up once per inflated row and reused
            // through the tag.
            if(view == null){
                view = inflater.inflate(R.layout.cell_connectedapps, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imgLogo = (ImageView) view.findViewById(R.id.imgIcon);
                viewHolder.tvText = (TextView) view.findViewById(R.id.tvText);
                viewHolder.btnConnect = (Button) view.findViewById(R.id.btnConnect);
                viewHolder.imgArrow = (ImageView) view.findViewById(R.id.imgArrow);
                viewHolder.btnDisconnect = (Button) view.findViewById(R.id.btnDisconnect);


                view.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) view.getTag();
            }

            // Both buttons are reset first because a recycled row may still show the buttons of a
            // different row.
            viewHolder.btnConnect.setVisibility(View.GONE);
            viewHolder.btnDisconnect.setVisibility(View.GONE);


            if(connectedApps.get(position).equalsIgnoreCase("facebook") || connectedApps.get(position).equalsIgnoreCase("twitter")){
                try {
                    if(connectedApps.get(position).equalsIgnoreCase("facebook")){
                        viewHolder.imgLogo.setImageResource(R.drawable.facebook_96);
                        // Status 1 means connected, so the disconnect button is shown; any other
                        // value shows connect.
                        if(facebook.status == 1){
                            viewHolder.btnConnect.setVisibility(View.GONE);
                            viewHolder.btnDisconnect.setVisibility(View.VISIBLE);
                        }else{
                            viewHolder.btnConnect.setVisibility(View.VISIBLE);
                            viewHolder.btnDisconnect.setVisibility(View.GONE);
                        }
                    }else if(connectedApps.get(position).equalsIgnoreCase("twitter")){
                        viewHolder.imgLogo.setImageResource(R.drawable.twitter_96);
                        if(twitter.status == 1){
                            viewHolder.btnConnect.setVisibility(View.GONE);
                            viewHolder.btnDisconnect.setVisibility(View.VISIBLE);
                        }else{
                            viewHolder.btnConnect.setVisibility(View.VISIBLE);
                            viewHolder.btnDisconnect.setVisibility(View.GONE);
                        }
                    }

                    viewHolder.imgArrow.setVisibility(View.GONE);

                    viewHolder.btnConnect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String baseUrl = "";
                                // The URL is chosen by position 0 or 1, matching the order in
                                // which the success callback appends the two labels.
                                if(position == 0){
                                    // The user id and the URL-encoded session token are sent as
                                    // query parameters; the host activity loads the URL and
                                    // watches for the success URL.
                                    baseUrl = "https://auth.service.example/auth/facebook?uuid="+SynapseSDK.GetInstance().GetCurrentUser().GetId()+"&token=" + URLEncoder.encode(SynapseSDK.GetInstance().GetCurrentUser().GetToken(), "UTF-8");
                                    String successUrl = "https://auth.service.example/auth/facebook/callback";
                                    String failUrl = "=====";
                                    activity.onConnectClick(baseUrl, successUrl, failUrl, facebook);
                                }else if(position == 1){
                                    baseUrl = "https://auth.service.example/auth/twitter?uuid="+SynapseSDK.GetInstance().GetCurrentUser().GetId()+"&token=" + URLEncoder.encode(SynapseSDK.GetInstance().GetCurrentUser().GetToken(), "UTF-8");
                                    String failUrl = "=====";
                                    String successUrl =  "https://auth.service.example/auth/twitter/callback";
                                    activity.onConnectClick(baseUrl, successUrl, failUrl, twitter);
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });

                viewHolder.btnDisconnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NabuAddSettingProcessor process = new NabuAddSettingProcessor(getActivity());
                        List<SnsApplication> snsList = new ArrayList<SnsApplication>();
                        SnsApplication application;
                        // Position 0 maps to facebook and every other position to twitter, since
                        // only the first two rows reach this branch.
                        if (position == 0) {
                            application = facebook;
                        } else {
                            application = twitter;
                        }
                        // Status is changed before sending so the single-item list carries the
                        // disconnect; the failure callback puts it back to 1.
                        application.status = 0;
                        snsList.add(application);
                        pgBar.setVisibility(View.VISIBLE);
                        process.request(getActivity(), SynapseSDK.GetInstance().GetCurrentUser().GetId(), snsList, new NabuAddSettingCallback() {
                            @Override
                            public void onRequestSuccess(Boolean value) {
                                pgBar.setVisibility(View.GONE);
                                // After a successful update, the settings are fetched again so the
                                // row shows the server's state.
                                loadData();
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onRequestFailed(String errorMessage) {
                                application.status = 1;
                                pgBar.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                Logger.e("request fail");
                            }
                        });
                        pgBar.setVisibility(View.VISIBLE);
                    }
                });
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else{
                if(connectedApps.get(position).equalsIgnoreCase("fitness")){
                    viewHolder.imgLogo.setImageResource(R.drawable.fitnessfornabu_96);

                    viewHolder.btnDisconnect.setVisibility(View.VISIBLE);

                    viewHolder.btnDisconnect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Refresh token stored under the client id key; the revoke result is
                            // only logged and does not block the reload.
                            String refreshToken = SharedPrefHelper.getStringData(getActivity(), fitnessClientId);

                            RevokeTokenProcessor processor = new RevokeTokenProcessor(getActivity());
                            processor.request(getActivity(), refreshToken, new RevokeTokenRequestCallback() {
                                @Override
                                public void onRequestSuccess(Boolean value) {
                                    Logger.e("Revoke token success", Boolean.toString(value));
                                }

                                @Override
                                public void onRequestFailed(String errorMessage) {
                                    Logger.e("Revoke token failed", errorMessage);
                                }
                            });
                            loadData();
                            adapter.notifyDataSetChanged();
                            // Clears the stored token so this value is not revoked again.
                            SharedPrefHelper.saveData(getActivity(), fitnessClientId, "");
                        }
                    });

                    viewHolder.btnConnect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadData();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }else{
                    // Example: with realAppSize 2, position 2 gives iconArray[0] and position 11
                    // gives iconArray[9], the last icon.
                    viewHolder.imgLogo.setImageResource(iconArray[position - realAppSize]);
                    viewHolder.btnDisconnect.setVisibility(View.GONE);
                    viewHolder.btnConnect.setVisibility(View.GONE);
                }


            }

            // The row text is the label as appended, e.g. "Facebook" or "GoogleMaps".
            viewHolder.tvText.setText(connectedApps.get(position));


            return view;
        }
    }

    /**
     * Per-row cache of child views, attached with setTag and read back with getTag when a row view
     * is recycled.
     */
    private class ViewHolder{
        public ImageView imgLogo;
        public TextView tvText;
        public ImageView imgArrow;
        public Button btnConnect;
        public Button btnDisconnect;
    }
}
