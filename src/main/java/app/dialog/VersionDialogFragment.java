package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class VersionDialogFragment extends DialogFragment {
    public static VersionDialogFragment newInstance(int stringId) {

        VersionDialogFragment fragment = new VersionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_TEXT", stringId);
        // ARG_VERSION is false here, so dialogs from newInstance never add the version line.
        args.putBoolean("ARG_VERSION", false);
        fragment.z1(args);
        return fragment;
    }

    @Override
    public Dialog S1(Bundle savedInstanceState) {
        Bundle args = s1();
        StringBuilder sb = new StringBuilder(V(args.getInt("ARG_TEXT")));
        if (args.getBoolean("ARG_VERSION")) {
            // If the package lookup fails, the dialog shows only the text, without the version.
            try {
                PackageInfo packageInfo = t1().getPackageManager().getPackageInfo(t1().getPackageName(), 0);
                sb.append(W(2131820782, new Object[]{packageInfo.versionName}));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return new AlertDialog.Builder(t1()).r(2131820781).h(sb).m(2131821106, (DialogInterface.OnClickListener) null).a();
    }
}
