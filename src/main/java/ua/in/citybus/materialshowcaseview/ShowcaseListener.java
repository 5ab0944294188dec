package ua.in.citybus.materialshowcaseview;

/**
 * Told when a showcase appears and when the user dismisses it.
 */
public interface ShowcaseListener {

    void onDisplayed(ShowcaseView showcaseView);

    void onDismissed(ShowcaseView showcaseView);
}
