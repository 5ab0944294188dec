package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.MainActivity;
import ua.in.citybus.R;

/**
 * The drawer's support item (type 10, and any type DialogManager does not know): share the app or
 * rate it. DialogManager shows it on MainActivity.
 */
public class NetworkErrorDialogFragment extends BaseFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.support_title)
                .setMessage(R.string.support_dialog_message)
                .setPositiveButton(R.string.support_share, this::onShareClick)
                .setNeutralButton(R.string.support_rate, this::onRateClick)
                .setNegativeButton(R.string.dialog_close, null)
                .create();
    }

    private void onShareClick(DialogInterface dialog, int which) {
        ((MainActivity) requireActivity()).shareApp();
    }

    private void onRateClick(DialogInterface dialog, int which) {
        openStorePage();
    }
}
