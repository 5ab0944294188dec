package j5;

import ua.in.citybus.R;

public final class ViewIds {

    public static int showcaseContent = R.id.showcase_content;

    public static int showcaseTitle = R.id.showcase_title;

    public static int showcaseText = R.id.showcase_text;

    public static int showcaseSkip = R.id.showcase_skip;

    public static int showcaseDismiss = R.id.showcase_dismiss;

}
