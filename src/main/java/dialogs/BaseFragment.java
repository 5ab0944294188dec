package dialogs;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialogFragment;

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
     * The panel's own view, as made by onCreateView.
     */
    public View getContentView() {
        return getView();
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
