package j5;

import ua.in.citybus.R;

public final class ViewIds {

    public static int toolbar = R.id.toolbar;

    public static int feedbackForm = R.id.feedback_form;

    public static int progress = R.id.feedback_progress;

    public static int successMessage = R.id.feedback_success;

    public static int name = R.id.feedback_name;

    public static int email = R.id.feedback_email;

    public static int text = R.id.feedback_text;

    public static int agreeCheckbox = R.id.feedback_agree;

    public static int sendButton = R.id.feedback_send;

    public static int captchaLoading = R.id.feedback_captcha_loading;

}
