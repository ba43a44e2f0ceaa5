/*
 * Builds alert dialogs whose buttons depend on an integer type and whose clicks go to a listener
 * chosen by interface. The factories put type, title and an optional message in the arguments and
 * set two static flags; onCreate reads the arguments back, and onCreateDialog adds buttons, the
 * back-key rule and the message before showing the dialog. Because the flags are static, their
 * values at dialog creation count, not those left by the factory that made this instance.
 */
package com.cydadex.radios.lared.fragment.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.cydadex.radios.lared.R;

public class SimpleDialogFragment extends BaseDialogFragment {

    /**
     * Static state shared by every instance; the last factory call decides back-key and
     * outside-touch behaviour for all dialogs shown after it. Only the factory taking cancelable
     * sets it false; every other factory sets it back to true.
     */
    static boolean dismissDialog = true;
    /**
     * Static like dismissDialog, so the last factory call decides whether the message is shown;
     * the title-only factories clear it and all others set it.
     */
    private static boolean hasMessage;
    protected AlertDialog.Builder mBuilder;
    private AppCompatDialog mDialog;
    private DialogListener mListener;
    private int mType;

    public static SimpleDialogFragment newInstance(final int nType, String title) {
        hasMessage = false;
        dismissDialog = true;
        Bundle bundle = new Bundle();
        bundle.putInt("key_type_dialog", nType);
        bundle.putString("key_title_dialog", title);
        SimpleDialogFragment simpleDialogFragment = new SimpleDialogFragment();
        simpleDialogFragment.setArguments(bundle);
        return simpleDialogFragment;
    }

    public static SimpleDialogFragment newInstance(final int nType, String title, String message) {
        hasMessage = true;
        dismissDialog = true;
        Bundle bundle = new Bundle();
        bundle.putInt("key_type_dialog", nType);
        bundle.putString("key_title_dialog", title);
        bundle.putString("key_message_dialog", message);
        SimpleDialogFragment simpleDialogFragment = new SimpleDialogFragment();
        simpleDialogFragment.setArguments(bundle);
        return simpleDialogFragment;
    }

    /**
     * The listener lives only in this field, outside the arguments bundle.
     */
    public static SimpleDialogFragment newInstance(final int nType, String title, OkCancelListener listener) {
        hasMessage = false;
        dismissDialog = true;
        Bundle bundle = new Bundle();
        bundle.putInt("key_type_dialog", nType);
        bundle.putString("key_title_dialog", title);
        SimpleDialogFragment simpleDialogFragment = new SimpleDialogFragment();
        simpleDialogFragment.mListener = listener;
        simpleDialogFragment.setArguments(bundle);
        return simpleDialogFragment;
    }

    public static SimpleDialogFragment newInstance(final int nType, String title, String message, DialogListener listener) {
        dismissDialog = true;
        return getDialog(nType, listener, title, message);
    }

    public static SimpleDialogFragment newInstance(final int nType, String title, String message, DialogListener listener, boolean cancelable) {
        // cancelable is stored as dismissDialog; false blocks the back key and outside touches from
        // closing the dialog.
        dismissDialog = cancelable;
        return getDialog(nType, listener, title, message);
    }

    /**
     * Both string resources are resolved with the given context up front; note the order is
     * message id, then title id.
     */
    public static SimpleDialogFragment newInstance(final int nType, final Context context, final int nMessage, final int nTitle, final DialogListener listener) {
        dismissDialog = true;
        return getDialog(nType, listener, context.getResources().getString(nTitle), context.getResources().getString(nMessage));
    }

    /**
     * Always sets hasMessage, so the factories using it show a message line even when the message
     * passed is null.
     */
    private static SimpleDialogFragment getDialog(int nType, DialogListener listener, String title, String message) {
        hasMessage = true;
        Bundle bundle = new Bundle();
        bundle.putInt("key_type_dialog", nType);
        bundle.putString("key_message_dialog", message);
        bundle.putString("key_title_dialog", title);
        SimpleDialogFragment simpleDialogFragment = new SimpleDialogFragment();
        simpleDialogFragment.mListener = listener;
        simpleDialogFragment.setArguments(bundle);
        return simpleDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set, as every factory does; a fragment made with the bare constructor
        // fails here.
        this.mType = getArguments().getInt("key_type_dialog");
        this.mTitle = getArguments().getString("key_title_dialog");
        this.mMessage = getArguments().getString("key_message_dialog");
        this.mBuilder = new AlertDialog.Builder(getActivity());
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        // Types 1, 2 and 4 get an accept button and types 2 and 3 a cancel button: 1 is accept
        // only, 2 accept and cancel, 3 cancel only. Any other type shows no buttons.
        if (this.mType == 1 || this.mType == 2 || this.mType == 4) {
            this.mBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only an OkListener or one of its subinterfaces gets onOkSelected; the dialog
                    // is dismissed whether or not a listener ran.
                    if (SimpleDialogFragment.this.mListener != null && (SimpleDialogFragment.this.mListener instanceof OkListener)) {
                        ((OkListener) SimpleDialogFragment.this.mListener).onOkSelected();
                    }
                    SimpleDialogFragment.this.dismiss();
                }
            });
        }
        if (this.mType == 3 || this.mType == 2) {
            this.mBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OkNoListener is tested first, so a listener implementing both subinterfaces
                    // gets only onNoSelected. When a listener is set this handler does not call
                    // dismiss itself, and a plain OkListener gets no callback here.
                    if (SimpleDialogFragment.this.mListener != null && (SimpleDialogFragment.this.mListener instanceof OkNoListener)) {
                        ((OkNoListener) SimpleDialogFragment.this.mListener).onNoSelected();
                    } else if (SimpleDialogFragment.this.mListener instanceof OkCancelListener) {
                        ((OkCancelListener) SimpleDialogFragment.this.mListener).onCancelSelected();
                    } else if (SimpleDialogFragment.this.mListener == null) {
                        SimpleDialogFragment.this.dismiss();
                    }
                }
            });
        }
        // Type 4 sets the accept button a second time; the second call replaces the first with the
        // same behaviour.
        if (this.mType == 4) {
            this.mBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (SimpleDialogFragment.this.mListener != null && (SimpleDialogFragment.this.mListener instanceof OkListener)) {
                        ((OkListener) SimpleDialogFragment.this.mListener).onOkSelected();
                    }
                    SimpleDialogFragment.this.dismiss();
                }
            });
        }
        this.mBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Returning true consumes the back key, keeping the dialog open when dismissDialog
                // is false; other keys pass through.
                return !SimpleDialogFragment.dismissDialog;
            }
        });
        if (hasMessage) {
            this.mBuilder.setMessage(this.mMessage);
        }
        this.mBuilder.setTitle(this.mTitle);
        // show() displays the dialog from inside onCreateDialog, and the shown instance is both
        // kept for dismiss and returned.
        this.mDialog = this.mBuilder.show();
        // Outside touches follow the same static flag as the back key.
        this.mDialog.setCanceledOnTouchOutside(dismissDialog);
        return this.mDialog;
    }

    @Override
    public void dismiss() {
        // Closes the built dialog directly rather than through the fragment's own dismiss; before
        // onCreateDialog has run it does nothing.
        if (this.mDialog != null) {
            this.mDialog.dismiss();
        }
    }

    /**
     * Marker type with no methods; callbacks come only from the subinterfaces below.
     */
    public interface DialogListener {
    }

    public interface OkListener extends DialogListener {
        void onOkSelected();
    }

    public interface OkNoListener extends OkListener {
        void onNoSelected();
    }

    public interface OkCancelListener extends OkListener {
        void onCancelSelected();
    }
}
