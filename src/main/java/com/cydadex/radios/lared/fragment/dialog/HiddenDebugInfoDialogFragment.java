/*
 * Builds a dialog showing the app label and version, the subscriber id, and the build number and
 * date, with buttons to close it or copy the id. newInstance puts the version and id into the
 * fragment's arguments, and onCreateDialog reads them back into the views and into userId, which
 * the copy button uses later.
 */
package com.cydadex.radios.lared.fragment.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.cydadex.radios.lared.BuildConfig;
import com.cydadex.radios.lared.R;
import com.cydadex.radios.lared.util.ApplicationInfo;
import com.cydadex.radios.lared.util.TimeUtil;
import com.onesignal.OneSignal;

public class HiddenDebugInfoDialogFragment extends DialogFragment {
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_VERSION = "Version";

    private String userId = "";

    /**
     * Both values travel in the arguments bundle, so they are read back even when the system
     * recreates the fragment.
     */
    public static HiddenDebugInfoDialogFragment newInstance(String version, String osId) {
        Bundle bundle = new Bundle();
        HiddenDebugInfoDialogFragment fragment = new HiddenDebugInfoDialogFragment();
        bundle.putString(KEY_VERSION, version);
        bundle.putString(KEY_USER_ID, osId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.fragment_dialog_hidden_debug_info, null);
        TextView appNameVersion = (TextView) view.findViewById(R.id.app_name_version);
        TextView idSuscriptor = (TextView) view.findViewById(R.id.user_id);

        if (getArguments() != null) {
            // A missing version shows as an empty string after the label; the two are joined
            // through the add_space_to_strings format.
            String version = getArguments().getString(KEY_VERSION, "");
            appNameVersion.setText(getString(R.string.add_space_to_strings, ApplicationInfo.getInfo(getActivity()).get("label"), version));
            // A null or missing id shows the not-subscribed label.
            userId = getArguments().getString(KEY_USER_ID);
            String idNoSuscriptor = getString(R.string.user_id_label, getString(R.string.notSuscribed));
            idSuscriptor.setText(userId != null ? getString(R.string.user_id_label, userId) : idNoSuscriptor);
        }

        TextView buildInfo = (TextView) view.findViewById(R.id.build_number_build_date);
        // The build number is the app's version code; TimeUtil formats BuildConfig.BUILD_TIME for
        // the build date slot.
        buildInfo.setText(getString(R.string.build_number_build_date, Integer.parseInt(ApplicationInfo.getInfo(getActivity()).get(ApplicationInfo.KEY_VERSION_CODE)), TimeUtil.getDate(BuildConfig.BUILD_TIME)));

        OneSignal.getPermissionSubscriptionState().getPermissionStatus().getEnabled();

        ((Button) view.findViewById(R.id.id_button_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((Button) view.findViewById(R.id.id_button_copy_id)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever userId holds: "" without arguments, null for a user not subscribed.
                ClipData clip = ClipData.newPlainText("", userId);
                clipboard.setPrimaryClip(clip);
                dismiss();
            }
        });

        builder.setView(view);

        // show() displays the dialog as it is created, and that same instance is returned for the
        // fragment to manage.
        return builder.show();
    }
}
