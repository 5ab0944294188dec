package j5;

import ua.in.citybus.R;

public final class StringIds {

    public static int fieldRequired = R.string.feedback_field_required;

    public static int invalidEmail = R.string.feedback_invalid_email;

    public static int sendError = R.string.feedback_send_error;

}
