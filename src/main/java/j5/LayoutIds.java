package j5;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int showcaseContent = R.layout.showcase_content;

}
