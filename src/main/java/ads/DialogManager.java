package ads;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import java.util.Objects;
import java.util.PriorityQueue;

import favourites.AddFavouriteFragment;
import favourites.TabbedFavouritesFragment;

import dialogs.AboutDialogFragment;
import dialogs.BaseFragment;
import dialogs.LocationErrorDialogFragment;
import dialogs.NetworkErrorDialogFragment;
import dialogs.ProgressDialogFragment;

import app.routes.ShortcutsDialogFragment;

import app.routes.ui.SyncErrorDialogFragment;

/**
 * Shows queued dialogs one at a time, highest priority first. This happens only while resumed, not
 * suspended, and attached to a fragment manager whose isStateSaved() is false.
 */
public class DialogManager {
	private static DialogManager instance;

	private FragmentManager fm;
	private boolean resumed;
	private boolean suspended;
	private boolean dialogShowing;
	// Set from show() until the dialog starts: its transaction may not have run yet.
	private boolean showPending;
	private DialogRequest current;
	private final PriorityQueue<DialogRequest> queue;

	public DialogManager() {
		fm = null;
		resumed = false;
		suspended = false;
		dialogShowing = false;
		current = null;
		queue = new PriorityQueue<>();
	}

	/**
	 * Any unknown type falls back to the support dialog (NetworkErrorDialogFragment).
	 */
	private BaseFragment createDialog(int dialogType) {
		switch (dialogType) {
		case 20:
			return new TabbedFavouritesFragment();
		case 30:
			return new AddFavouriteFragment();
		case 40:
			return new AboutDialogFragment();
		case 50:
			return new ProgressDialogFragment();
		case 60:
			return new LocationErrorDialogFragment();
		case 70:
			return new SyncErrorDialogFragment();
		case 80:
			return new ShortcutsDialogFragment();
		default:
			return new NetworkErrorDialogFragment();
		}
	}

	public static DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	private void showDialog(int dialogType, Bundle args) {
		BaseFragment dialog = createDialog(dialogType);
		if (args != null)
			dialog.setArguments(args);

		dialogShowing = true;
		showPending = true;
		dialog.show(fm, "managed_dialog");
	}

	private void showNextDialog() {
		if (queue.isEmpty() || suspended || dialogShowing || fm == null || fm.isStateSaved()) {
			// A dialog marked as showing that is no longer found by its tag is treated as gone, so
			// the queue is not blocked.
			// One whose show transaction has not run yet is still pending, not gone.
			if (dialogShowing && !showPending && fm != null && fm.findFragmentByTag("managed_dialog") == null) {
				dialogShowing = false;
				current = null;
			}
			return;
		}

		current = queue.poll();
		if (current != null) {
			showDialog(current.dialogType, current.arguments);
		} else {
			showNextDialog();
		}
	}

	public void enqueue(int dialogType, @Nullable Bundle args, int priority) {
		DialogRequest request = new DialogRequest(dialogType, args, priority);
		// A request equal to one already queued or on screen is dropped. Equality compares type
		// and arguments, not priority.
		if (!queue.contains(request) && (current == null || !current.equals(request))) {
			queue.offer(request);
		}
		// Only a queue that was empty triggers showing here. Later requests wait for
		// onDialogDismissed.
		if (resumed && queue.size() == 1) {
			showNextDialog();
		}
	}

	public void markDialogShowing() {
		dialogShowing = true;
		showPending = false;
	}

	public void onDialogDismissed() {
		dialogShowing = false;
		if (resumed) {
			if (!queue.isEmpty()) {
				showNextDialog();
			} else {
				current = null;
			}
		}
	}

	public void attach(FragmentManager fm) {
		this.fm = fm;

		if (resumed) {
			onResume();
		}
	}

	public void detach(FragmentManager fm) {
		if (this.fm != null && this.fm.equals(fm)) {
			this.fm = null;
			showPending = false;
		}
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	/**
	 * Bypasses the queue and is dropped while another dialog is showing.
	 */
	public void showIfIdle(int dialogType, @Nullable Bundle args) {
		if (!dialogShowing && fm != null && !fm.isStateSaved()) {
			showDialog(dialogType, args);
		}
	}

	public void onResume() {
		resumed = true;

		if (!queue.isEmpty()) {
			showNextDialog();
		}
	}

	static class DialogRequest implements Comparable<DialogRequest> {

		int dialogType;
		Bundle arguments;
		int priority;
		
		DialogRequest(int dialogType, Bundle arguments, int priority) {
			this.dialogType = dialogType;
			this.arguments = arguments;
			this.priority = priority;
		}

		@Override
		public int compareTo(@NonNull DialogRequest other) {
			// Reversed because PriorityQueue polls the smallest element first, so the highest
			// priority comes out first.
			return other.priority - this.priority;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DialogRequest))
				return false;

			DialogRequest other = (DialogRequest) obj;
			return this.dialogType == other.dialogType && (this.arguments == null && other.arguments == null || (this.arguments != null && other.arguments != null && sameArguments(this.arguments, other.arguments)));
		}

		// Bundle.equals compares identity, so two bundles holding the same values are compared here.
		private static boolean sameArguments(Bundle a, Bundle b) {
			if (!a.keySet().equals(b.keySet()))
				return false;
			for (String key : a.keySet()) {
				if (!Objects.deepEquals(a.get(key), b.get(key)))
					return false;
			}
			return true;
		}
	}
}
