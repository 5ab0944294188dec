package ua.in.citybus.materialshowcaseview;

/**
 * Told when a showcase leaves the screen.
 */
public interface DetachedListener {

    /**
     * @param userTriggered true when the user dismissed it, false when it was taken away by code
     */
    void onDetached(ShowcaseView showcaseView, boolean userTriggered);
}
