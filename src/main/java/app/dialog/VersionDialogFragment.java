/*
 * Shows an about alert whose message is a string resource, optionally followed by the app's
 * version name. newInstance stores the resource id and a version flag in the fragment arguments,
 * and onCreateDialog reads them back to build the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.daltetro.forumslader.R;

public class VersionDialogFragment extends DialogFragment {
    public static VersionDialogFragment newInstance(int stringId) {

        VersionDialogFragment fragment = new VersionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_TEXT", stringId);
        args.putBoolean("ARG_VERSION", false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Bundle.getInt gives 0 for a missing key, and getString(0) then fails, so ARG_TEXT must
        // hold a real string id.
        StringBuilder sb = new StringBuilder(getString(args.getInt("ARG_TEXT")));
        if (args.getBoolean("ARG_VERSION")) {
            // If the package lookup fails, the version is left off and the dialog still shows the
            // base text.
            try {
                PackageInfo packageInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
                sb.append(getString(R.string.about_version, packageInfo.versionName));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return new AlertDialog.Builder(requireContext()).setTitle(R.string.about_title).setMessage(sb).setPositiveButton(R.string.ok, null).create();
    }
}
