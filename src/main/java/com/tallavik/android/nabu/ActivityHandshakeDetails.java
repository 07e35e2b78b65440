/*
 * Shows the current user's sharing switches for Facebook and Twitter. onCreate sends a query for
 * the user from SynapseSDK and sets the two switches when the reply arrives. onStop sends their
 * states back. The isLoaded flag is set only on a successful reply and gates that save. A failed
 * or unfinished query therefore sends nothing.
 */
package com.tallavik.android.nabu;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.tallavik.android.nabu.listeners.NabuAddSettingCallback;
import com.tallavik.android.nabu.listeners.NabuQuerySettingCallback;
import com.tallavik.android.nabu.models.SnsAppList;
import com.tallavik.android.nabu.models.SnsApplication;
import com.tallavik.android.nabu.processors.NabuAddSettingProcessor;
import com.tallavik.android.nabu.processors.NabuQuerySettingProcessor;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.synapsesdk.SynapseSDK;

import java.util.ArrayList;
import java.util.List;

public class ActivityHandshakeDetails extends BaseActivity {
    Switch swFacebook, swTwitter, swFitnessforNabu, swTagforNabu, swWeChat;

    /**
     * Defaults kept when the reply has no entry for that app; a status of 1 means on.
     */
    SnsApplication facebook = new SnsApplication();
    SnsApplication twitter = new SnsApplication();
    ProgressBar pgBar;
    List<SnsApplication> snsList;
    boolean isLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.a_handshake_details);
        setTitle(R.string.title_activity_social_settings);
        snsList = new ArrayList<SnsApplication>();
        swFacebook = (Switch) findViewById(R.id.swFacebook);
        swTwitter = (Switch) findViewById(R.id.swTwitter);
        swWeChat = (Switch) findViewById(R.id.swWeChat);
        swFitnessforNabu = (Switch) findViewById(R.id.swFitness);
        swTagforNabu = (Switch) findViewById(R.id.swTag);

        pgBar = (ProgressBar) findViewById(R.id.pgBar);
        // Visible until the query answers; both callbacks hide it.
        pgBar.setVisibility(View.VISIBLE);
        super.onCreate(savedInstanceState);

        NabuQuerySettingProcessor processor = new NabuQuerySettingProcessor(this);
        processor.request(this, SynapseSDK.GetInstance().GetCurrentUser().GetId(),
                new NabuQuerySettingCallback() {
                    @Override
                    public void onRequestSuccess(SnsAppList value) {
                        pgBar.setVisibility(View.GONE);
                        Logger.e("On response");
                        pgBar.setVisibility(View.GONE);
                        // Entries are matched by exact appId; entries for other apps are skipped,
                        // and if an app appears twice the last entry wins.
                        for (SnsApplication sns : value.appList) {
                            if (sns.appId.equals("facebook"))
                                facebook = sns;
                            else if (sns.appId.equals("twitter"))
                                twitter = sns;
                        }
                        swFacebook.setChecked(facebook.status == 1);
                        swTwitter.setChecked(twitter.status == 1);
                        // Set only on success, so after a failed query onStop does not save.
                        isLoaded = true;
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {
                        pgBar.setVisibility(View.GONE);
                        Logger.e("Error Resp" + errorMessage);
                    }
                });
    }

    @Override
    protected void onStop() {
        // The list is rebuilt from the switches on each stop, status 1 for on and 0 for off.
        NabuAddSettingProcessor process = new NabuAddSettingProcessor(this);
        // Cleared first so repeated stops never send duplicate entries.
        snsList.clear();
        facebook = new SnsApplication("facebook", swFacebook.isChecked() ? 1 : 0);
        snsList.add(facebook);
        twitter = new SnsApplication("twitter", swTwitter.isChecked() ? 1 : 0);
        snsList.add(twitter);

        // switches not yet loaded show off: saving them would overwrite the user's sharing
        if (isLoaded)
            process.request(this, SynapseSDK.GetInstance().GetCurrentUser().GetId(),
                snsList, new NabuAddSettingCallback() {

                    @Override
                    public void onRequestSuccess(Boolean value) {
                        Logger.e("request success");
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {
                        Logger.e("request fail");
                    }
                });
        super.onStop();
    }
}
