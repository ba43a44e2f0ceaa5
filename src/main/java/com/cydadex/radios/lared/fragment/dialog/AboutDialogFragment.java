/*
 * Reuses the base alert dialog, titled with the app name and showing the version string passed to
 * newInstance as its message.
 */
package com.cydadex.radios.lared.fragment.dialog;

import android.os.Bundle;

import com.cydadex.radios.lared.R;

/**
 * The about dialog: the app's name and the version text it is given.
 */
public class AboutDialogFragment extends BaseDialogFragment {

    private static final String ARG_VERSION = "version";

    public static AboutDialogFragment newInstance(String version) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_VERSION, version);
        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are filled in onCreate, before the base class builds the dialog from them.
        mTitle = getString(R.string.app_name);
        mMessage = requireArguments().getString(ARG_VERSION);
    }
}
