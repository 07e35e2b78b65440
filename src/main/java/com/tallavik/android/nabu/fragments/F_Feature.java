/*
 * Shows a fixed screen whose layout resource id is passed to newInstance, stored in the arguments
 * under "layoutID" and read back in onCreate, so one fragment class can display any static layout
 * with no behavior of its own.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class F_Feature extends Fragment {
    int layoutID;
    public static F_Feature newInstance(int value) {
        F_Feature fragment = new F_Feature();
        Bundle b = new Bundle();
        b.putInt("layoutID",value);
        fragment.setArguments(b);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        layoutID = getArguments().getInt("layoutID");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutID, container, false);
    }

}
