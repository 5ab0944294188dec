/*
 * Keeps the city list clear of the nearest-city Snackbar by raising the RecyclerView's bottom
 * padding to 56 dp while the bar shows and animating it back to 8 dp on dismissal. Dismissal,
 * whatever its cause, also clears locationAllowed so that the prompt is not offered again.
 */
package cities.ui;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import androidx.transition.TransitionManager;

import ads.UiUtils;

class SnackbarCallback extends Snackbar.Callback {
    final CitiesFragment fragment;
    final RecyclerView recyclerView;

    SnackbarCallback(CitiesFragment fragment, RecyclerView recyclerView) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        this.fragment.viewModel.locationAllowed = false;
        // beginDelayedTransition on the list's parent animates the padding change that follows.
        TransitionManager.beginDelayedTransition((ViewGroup) this.recyclerView.getParent());
        RecyclerView recyclerView = this.recyclerView;
        // Multiplying by density converts dp to pixels: at density 2.0 the padding becomes 16 px
        // here and 112 px in onShown.
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                this.recyclerView.getPaddingTop(),
                this.recyclerView.getPaddingRight(),
                (int) (UiUtils.getDensity(this.recyclerView.getContext()) * 8.0f));
        super.onDismissed(snackbar, event);
    }

    @Override
    public void onShown(Snackbar snackbar) {
        RecyclerView recyclerView = this.recyclerView;
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                this.recyclerView.getPaddingTop(),
                this.recyclerView.getPaddingRight(),
                (int) (UiUtils.getDensity(this.recyclerView.getContext()) * 56.0f));
        super.onShown(snackbar);
    }
}
