package j5;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int activityFeedback = R.layout.activity_feedback;

}
