package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ads.AppPreferences;
import ua.in.citybus.R;

/**
 * Asked instead of leaving the app once the likes interval has passed (type 50): rate the app in
 * the store, or just exit. Either answer closes the app; Back keeps it open.
 */
public class ProgressDialogFragment extends BaseFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // The next interval counts from now.
            AppPreferences.setLikeDialogShownAt(System.currentTimeMillis());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.like_title)
                .setMessage(R.string.like_message)
                .setPositiveButton(R.string.like_rate, this::onRateClick)
                .setNegativeButton(R.string.like_exit, this::onExitClick)
                .create();
    }

    private void onRateClick(DialogInterface dialog, int which) {
        openStorePage();
        requireActivity().finish();
    }

    private void onExitClick(DialogInterface dialog, int which) {
        requireActivity().finish();
    }
}
