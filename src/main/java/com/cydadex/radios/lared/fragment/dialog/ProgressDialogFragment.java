/*
 * A non-cancelable dialog with a custom progress layout and a message: newInstance puts the text
 * in the arguments, onCreate copies it to mMessage, and onCreateDialog sets it in the layout
 * instead of using the base alert.
 */
package com.cydadex.radios.lared.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.cydadex.radios.lared.R;

/**
 * A progress bar with a message, shown while a request runs; only the caller closes it.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogFragment newInstance(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, message);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessage = requireArguments().getString(ARG_MESSAGE);
        // Back presses and outside touches cannot close it, so dismissal is left to the code that
        // showed it.
        setCancelable(false);
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_dialog_progress, null);
        ((TextView) view.findViewById(R.id.progress_message)).setText(mMessage);
        return new AlertDialog.Builder(requireActivity()).setView(view).create();
    }
}
