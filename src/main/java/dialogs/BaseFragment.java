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
}
