/*
 * Supplies a static message view from its layout. It is inflated without attaching to the
 * container, because the fragment manager adds the returned view itself.
 */
package com.ixronex.racing.wec.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixronex.racing.wec.R;

/**
 * Tells the user that there is no network connection.
 */
public class NoNetworkMessageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_network_message, container, false);
    }
}
