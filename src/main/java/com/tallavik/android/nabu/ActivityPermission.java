/*
 * Shows every permission an installed package requests, each with its system description, in one
 * text view. The package name comes from the "pname" extra, with a fixed package used when the
 * extra is empty.
 */
package com.tallavik.android.nabu;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallavik.android.nabu.utilities.Logger;

public class ActivityPermission extends BaseActivity {
    LinearLayout llPermission;
    TextView tvPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.a_permission);
        tvPermission = (TextView)findViewById(R.id.tvPermission);
        String packageName = getIntent().getStringExtra("pname");
        try {
            // the one caller names no package and shows Facebook's
            usegetPackageInfo(TextUtils.isEmpty(packageName) ? "com.facebook.katana" : packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * An empty name, or a package that is not installed, throws NameNotFoundException. onCreate
     * catches it and leaves the text view unchanged.
     */
    public void usegetPackageInfo(String packName) throws PackageManager.NameNotFoundException {

        if (TextUtils.isEmpty(packName))
            throw new PackageManager.NameNotFoundException();

        PackageInfo pkgInfo = getPackageManager().getPackageInfo(packName,
                PackageManager.GET_PERMISSIONS);

        String[] permissions = pkgInfo.requestedPermissions;
        String reqPermText = "";

        // A null requestedPermissions array gives empty text. A permission whose info cannot be
        // loaded is logged and skipped, so the rest still show. Two permissions A and B give
        // "A\n<descA>\n\nB\n<descB>\n\n".
        for (int i = 0; permissions != null && i < permissions.length; i++) {
            try {
                String permission = permissions[i];
                PermissionInfo pi = getPackageManager().getPermissionInfo(permission,
                        PackageManager.GET_META_DATA);

                reqPermText += permission + "\n" + pi.loadDescription(
                        getPackageManager()) + "\n\n";
            } catch (Exception ex) {
                Logger.e(ex.getMessage());
            }
        }
        tvPermission.setText(reqPermText);
    }
}
