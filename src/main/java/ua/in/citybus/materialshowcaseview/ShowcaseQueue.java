package ua.in.citybus.materialshowcaseview;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queue which can hold collection of show one after another.
 */
public class ShowcaseQueue implements DetachedListener {

    Queue<ShowcaseView> showcases;
    Activity activity;
    ShowcaseStorage storage;

    private boolean started = false;
    private int shownCount = 0;

    /**
     * Create an instance of {@link ShowcaseQueue}
     * @param activity the activity in which the showcases are presented to the user.
     */
    public ShowcaseQueue(Activity activity) {
        this.activity = activity;
        showcases = new LinkedList<ShowcaseView>();
    }

    /**
     * Add new showcase to the queue
     * @param showcase new showcase to be shown
     * @return current instance for chaining
     */
    public ShowcaseQueue addShowcase(ShowcaseView showcase) {
            showcases.add(showcase);
        return this;
    }

    /**
     * Keep the queue's progress under this id, so a later start resumes after the showcases
     * already dismissed and a completed sequence is not shown again.
     * @return current instance for chaining
     */
    public ShowcaseQueue singleUse(String sequenceId) {
        started = true;
        storage = new ShowcaseStorage(activity, sequenceId);
        return this;
    }

    /**
     * Clear the queue.
     */
    public void cancel() {
        showcases.clear();
    }

    /**
     * Whether all showcases in a queue have been shown once.
     * @return true if all showcases have been completed, otherwise false.
     */
    public boolean isSequenceCompleted() {
        return storage.getShownCount() == ShowcaseStorage.COMPLETED;
    }

    /**
     * Start the sequence of showcases.
     */
    public void start() {
        if (started) {
            if (isSequenceCompleted()) {
                return;
            } else {
                // The stored count says how many showcases were already dismissed. That many are
                // dropped from the front so the sequence continues where it stopped.
                shownCount = storage.getShownCount();
                if (shownCount > 0) {
                    for (int i = 0; i < shownCount; i++) {
                        showcases.poll();
                    }
                }
            }
        }
        if (!showcases.isEmpty()) {
            showNext();
        }
    }

    private void showNext() {
        // A finishing activity ends the sequence just like an empty queue does.
        if (showcases.isEmpty() || activity.isFinishing()) {
            if (started) {
                storage.setShownCount(ShowcaseStorage.COMPLETED);
            }
            return;
        }
        // Removed before showing, so each queued showcase is shown at most once per queue.
        ShowcaseView showcase = showcases.remove();
        showcase.setDetachedListener(this);
        showcase.show(activity);
    }

    @Override
    public void onDetached(ShowcaseView showcaseView, boolean userTriggered) {
        // Detaching the listener first stops a later detach of the same view from advancing the
        // queue again.
        showcaseView.setDetachedListener(null);
        // Only a user dismissal counts and moves on. A programmatic detach leaves the rest of the
        // queue unshown.
        if (userTriggered) {
            if (storage != null) {
                // Pre-increment stores the new total. After the first dismissal 1 is saved, and
                // resume then skips exactly one showcase.
                storage.setShownCount(++shownCount);
            }
            showNext();
        }
    }
}
