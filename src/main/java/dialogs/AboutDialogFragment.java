package dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.R;

import ads.UiUtils;

/**
 * A message with an icon and a title: the about box, the support dialog, notices and broadcast or
 * push messages. It shows what its arguments give: resource_icon, resource_title or title,
 * resource_message or message (HTML), a link button (button_name, button_url; play_button sends an
 * unset one to the app's store page) and a neutral link button (neutral_button_name, _url).
 */
public class AboutDialogFragment extends BaseFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        if (args.getInt("resource_icon") != 0) {
            builder.setIcon(args.getInt("resource_icon"));
        }
        if (args.getInt("resource_title") != 0) {
            builder.setTitle(args.getInt("resource_title"));
        } else {
            builder.setTitle(args.getString("title"));
        }
        if (args.getInt("resource_message") != 0) {
            builder.setMessage(args.getInt("resource_message"));
        } else {
            builder.setMessage(UiUtils.formatText(args.getString("message", "")));
        }

        String buttonName = args.getString("button_name");
        String buttonUrl = args.getString("button_url");
        if (args.getBoolean("play_button")) {
            if (buttonName == null) buttonName = getString(R.string.about_store_button);
            if (buttonUrl == null) buttonUrl = "market://details?id=" + requireContext().getPackageName();
        }
        if (buttonName != null) {
            String url = buttonUrl;
            builder.setPositiveButton(buttonName, (dialog, which) -> openUrl(url));
            builder.setNegativeButton(R.string.dialog_close, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }

        String neutralName = args.getString("neutral_button_name");
        if (neutralName != null) {
            String neutralUrl = args.getString("neutral_button_url");
            builder.setNeutralButton(neutralName, (dialog, which) -> openUrl(neutralUrl));
        }
        return builder.create();
    }

    /**
     * A button without a URL only closes the dialog.
     */
    private void openUrl(String url) {
        if (url == null) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
