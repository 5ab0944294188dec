package dialogs;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import ads.DialogManager;
import ads.UiUtils;

/**
 * A dialog or panel over the content.
 */
public class BaseFragment extends AppCompatDialogFragment {

    /**
     * Arguments that tell a dialog where it was opened from: the view's centre on screen and the
     * screen orientation.
     */
    public static Bundle createArgs(View view) {
        Bundle args = new Bundle();
        args.putInt("centerX", (int) UiUtils.getViewCenterX(view));
        args.putInt("centerY", (int) UiUtils.getViewCenterY(view));
        args.putInt("orientation", view.getResources().getConfiguration().orientation);
        return args;
    }

    /**
     * A dialog shown by DialogManager (its tag) holds the manager's queue until it is dismissed,
     * also when it comes back after the activity is recreated.
     */
    @Override
    public void onStart() {
        super.onStart();
        if ("managed_dialog".equals(getTag())) {
            DialogManager.getInstance().markDialogShowing();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if ("managed_dialog".equals(getTag())) {
            DialogManager.getInstance().onDialogDismissed();
        }
    }

    /**
     * The app's page in the store app, or on the web when no store app is installed.
     */
    protected void openStorePage() {
        String packageName = requireContext().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Closes the panel when the user is done with it.
     */
    public void closeFragment() {
        dismiss();
    }

    /**
     * Takes the panel away at once to make room for what opens next (another dialog or a page),
     * also when the activity has already saved its state.
     */
    public void dismissPanel() {
        dismissAllowingStateLoss();
    }
}
