package com.cydadex.radios.lared.fragment.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.cydadex.radios.lared.R;

/**
 * A dialog with a title, a message and an accept button that closes it. Subclasses fill mTitle and
 * mMessage before the dialog is built, or build their own dialog.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Both are read only when the dialog is built, so subclasses set them in onCreate.
     */
    protected String mTitle;
    protected String mMessage;

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        // With a null listener, the accept button only closes the dialog.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(R.string.accept, null)
                .create();
    }
}
