/*
 * Builds a two-button alert: Write starts FeedbackActivity, and Close only dismisses. Either way
 * the dialog is dismissed, which runs BaseFragment.onDismiss and, when the dialog was shown with
 * the managed_dialog tag, lets DialogManager move on.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.R;
import ua.in.citybus.feedback.FeedbackActivity;

/**
 * Opened by the live map's feedback button (type 60): asks whether to write to the team.
 */
public class LocationErrorDialogFragment extends BaseFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.feedback_dialog_title)
                .setMessage(R.string.feedback_dialog_message)
                .setPositiveButton(R.string.feedback_dialog_write, this::onWriteClick)
                .setNegativeButton(R.string.dialog_close, null)
                .create();
    }

    /**
     * The signature matches DialogInterface.OnClickListener so the method can be passed as a
     * method reference; dialog and which go unused.
     */
    private void onWriteClick(DialogInterface dialog, int which) {
        startActivity(new Intent(requireContext(), FeedbackActivity.class));
    }
}
