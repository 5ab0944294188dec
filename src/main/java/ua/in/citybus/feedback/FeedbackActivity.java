/*
 * Presents a feedback form (name, email, message and a terms checkbox) and hands validated input
 * to FeedbackViewModel, which does the network work and outlives configuration changes. The
 * activity reacts to the view model's LiveData values. The status value switches between the form,
 * progress and success views. The captcha and agreement values together decide whether the send
 * button is enabled, and the per-field error values are shown on the fields. Local checks set
 * those error values, and debounced text watchers clear them once the user types again. On a first
 * launch with an empty email field, an account chooser opens to fill in the address.
 */
package ua.in.citybus.feedback;

import com.jakewharton.rxbinding2.widget.RxTextView;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import j5.LayoutIds;
import j5.StringIds;
import j5.ThemeIds;
import j5.ViewIds;

import java.util.concurrent.TimeUnit;

import com.google.android.gms.common.AccountPicker;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import ads.AppPreferences;
import ads.UiUtils;

public class FeedbackActivity extends AppCompatActivity {
    private FeedbackViewModel viewModel;
    private View formView;
    private View progressView;
    private View successView;
    private EditText nameField;
    private EditText emailField;
    private EditText textField;
    private CheckBox agreeCheckBox;

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView, so that the inflated views
        // use the dark theme when the stored style is 1.
        if (AppPreferences.getAppStyle() == 1) {
            setTheme(ThemeIds.darkTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityFeedback);
        setSupportActionBar(findViewById(ViewIds.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewModel = new ViewModelProvider(this).get(FeedbackViewModel.class);

        formView = findViewById(ViewIds.feedbackForm);
        progressView = findViewById(ViewIds.progress);
        successView = findViewById(ViewIds.successMessage);

        nameField = findViewById(ViewIds.name);
        // Fills in the name that the view model stored after the last successful send, but only
        // when the field is empty.
        if (TextUtils.isEmpty(nameField.getText().toString())) {
            nameField.setText(AppPreferences.getUserName());
        }
        emailField = findViewById(ViewIds.email);
        textField = findViewById(ViewIds.text);
        agreeCheckBox = findViewById(ViewIds.agreeCheckbox);
        // Lets the user tap links inside the checkbox label.
        agreeCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        bindValidation();

        View submitButton = findViewById(ViewIds.sendButton);
        submitButton.setOnClickListener(this::onSubmitClicked);

        View captchaView = findViewById(ViewIds.captchaLoading);

        // The observers use this activity as lifecycle owner, so after recreation each one gets
        // the view model's current value again and the screen is rebuilt from it.
        viewModel.status.observe(this, this::onStatusChanged);
        viewModel.serverMessages.observe(this, this::showServerMessage);
        // A null captcha means it is still loading. The send button stays disabled until a captcha
        // arrives and the terms box is checked, and the agreedToTerms observer below applies the
        // same rule.
        viewModel.captcha.observe(this, captcha ->
                updateCaptchaState(captchaView, submitButton, captcha)
        );
        viewModel.agreedToTerms.observe(this, agreedToTerms ->
                updateSubmitEnabled(submitButton, agreedToTerms)
        );
        viewModel.nameError.observe(this, this::showNameError);
        viewModel.emailError.observe(this, this::showEmailError);
        viewModel.textError.observe(this, this::showTextError);

        // Opens the account chooser only on the first creation, not after recreation, and only if
        // no email is present. Request code 1 is matched in onActivityResult. If no activity can
        // handle the chooser intent, the email field is left for manual entry.
        if (savedInstanceState == null && TextUtils.isEmpty(emailField.getText().toString())) {
            try {
                Intent intent = AccountPicker.newChooseAccountIntent(
                        null, null, new String[]{"com.google"}, false, null, null, null, null
                );
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                // do nothing
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick from the chooser started with request code 1 fills the email
        // field. A cancel or any other result leaves the field as it is.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            emailField.setText(accountName);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Ends the text-change subscriptions so that debounced events no longer reach this
        // activity's views. Requests held by the view model are not touched.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Up goes back to the screen Feedback was opened from, the home screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Checks the fields in this order: name, email presence, email format, message. It stops at
     * the first failure and sets only that field's error value, which the matching show method
     * displays and focuses. Example: name "Ann", email "ann@" and message "hi" pass the name and
     * presence checks, fail the pattern, set the invalid-email error, and the message is never
     * checked.
     */
    private boolean validateInput(String userName, String email, String text) {
        int error = 0;

        if (TextUtils.isEmpty(userName)) {
            error = StringIds.fieldRequired;
            viewModel.nameError.setValue(getString(error));
            return false;
        }

        if (TextUtils.isEmpty(email)) {
            error = StringIds.fieldRequired;
            viewModel.emailError.setValue(getString(error));
            return false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = StringIds.invalidEmail;
            viewModel.emailError.setValue(getString(error));
            return false;
        }

        // The message is trimmed first, so text made only of spaces counts as empty. The name is
        // not trimmed.
        if (TextUtils.isEmpty(text.trim())) {
            error = StringIds.fieldRequired;
            viewModel.textError.setValue(getString(error));
            return false;
        }

        return true;
    }

    private void setProgressVisible(boolean progressVisible) {
        progressView.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
    }

    private void setFormVisible(boolean formVisible) {
        formView.setVisibility(formVisible ? View.VISIBLE : View.GONE);
    }

    private void setSuccessVisible(boolean successVisible) {
        successView.setVisibility(successVisible ? View.VISIBLE : View.GONE);
    }

    private void bindValidation() {
        // Each pipeline waits for 1 second without typing before it tests the text. Debounce emits
        // off the main thread, so observeOn is needed before the LiveData is cleared with
        // setValue. Stream errors go to the ignore handlers.
        disposables.add(RxTextView.textChanges(nameField)
                .map(CharSequence::toString)
                .debounce(1, TimeUnit.SECONDS)
                .filter(this::shouldClearNameError)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearNameError, FeedbackActivity::ignoreNameError)
        );
        disposables.add(RxTextView.textChanges(emailField)
                .map(CharSequence::toString)
                .debounce(1, TimeUnit.SECONDS)
                .filter(this::shouldClearEmailError)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearEmailError, FeedbackActivity::ignoreEmailError)
        );
        disposables.add(RxTextView.textChanges(textField)
                .map(CharSequence::toString)
                .debounce(1, TimeUnit.SECONDS)
                .filter(this::shouldClearTextError)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearTextError, FeedbackActivity::ignoreTextError)
        );
        // Checkbox clicks go into the view model, so the agreed state survives recreation and
        // drives the send button.
        agreeCheckBox.setOnClickListener(this::onAgreeClicked);
    }

    private void submit() {
        String userName = nameField.getText().toString();
        String email = emailField.getText().toString();
        String text = textField.getText().toString();

        // Nothing is sent when validation fails. When it passes, the view model sets status 1 as
        // the request is subscribed, which hides the form here.
        if (validateInput(userName, email, text)) {
            viewModel.submitFeedback(userName, email, text);
        }
    }

    private void onSubmitClicked(View view) {
        submit();
    }

    private void onAgreeClicked(View view) {
        viewModel.agreedToTerms.setValue(agreeCheckBox.isChecked());
    }

    /**
     * Maps the view model's status codes to views. 1 shows only the progress view, 0 and 400 show
     * the form again for editing, 200 shows only the success view, and 500 posts a send-error
     * toast and resets to 0. The 200 branch returns early so the success view is not hidden again.
     * The other handled codes fall through and hide it, and unknown codes leave the screen
     * unchanged.
     */
    private void onStatusChanged(Integer status) {
        switch (status) {
            case 1:
                setFormVisible(false);
                setProgressVisible(true);
                break;
            case 400:
            case 0:
                setFormVisible(true);
                setProgressVisible(false);
                break;
            case 200:
                setFormVisible(false);
                setProgressVisible(false);
                setSuccessVisible(true);
                return;
            case 500:
                viewModel.serverMessages.setValue(getString(StringIds.sendError));
                // Back to idle, so a recreated activity does not show the error again.
                viewModel.status.setValue(0);
                setFormVisible(true);
                setProgressVisible(false);
                break;
            default:
                return;
        }
        setSuccessVisible(false);
    }

    /**
     * Runs when the captcha changes and combines it with the checkbox's current state.
     */
    private void updateCaptchaState(View captchaView, View submitButton, String captcha) {
        boolean captchaVisible = captcha == null;
        captchaView.setVisibility(captchaVisible ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!captchaVisible && agreeCheckBox.isChecked());
    }

    private void updateSubmitEnabled(View submitButton, boolean agreedToTerms) {
        // Runs when the agreement changes and combines it with the current captcha, so both paths
        // apply the same rule for enabling the button.
        submitButton.setEnabled(agreedToTerms && viewModel.captcha.getValue() != null);
    }

    /**
     * A null error removes the field's error mark. A non-null error is shown and also moves focus
     * to the field.
     */
    private void showNameError(String error) {
        nameField.setError(error);
        if (error != null) {
            nameField.requestFocus();
        }
    }

    private void showEmailError(String error) {
        emailField.setError(error);
        if (error != null) {
            emailField.requestFocus();
        }
    }

    private void showTextError(String error) {
        textField.setError(error);
        if (error != null) {
            textField.requestFocus();
        }
    }

    /**
     * Shows each message once as a short toast, then clears it so a recreated activity does not
     * show it again. The null that clearing delivers is skipped.
     */
    private void showServerMessage(String message) {
        if (message != null) {
            UiUtils.showToast(this, message, Toast.LENGTH_SHORT);
            viewModel.serverMessages.setValue(null);
        }
    }

    /**
     * Passes when the field has text or when no error is pending. An empty field therefore keeps
     * its "required" error.
     */
    private boolean shouldClearNameError(String s) {
        return !TextUtils.isEmpty(s)
                || viewModel.nameError.getValue() == null;
    }

    private void clearNameError(String s) {
        viewModel.nameError.setValue(null);
    }

    private static void ignoreNameError(Throwable e) {
        // do nothing
    }

    private boolean shouldClearEmailError(String s) {
        return !TextUtils.isEmpty(s)
                || viewModel.emailError.getValue() == null;
    }

    private void clearEmailError(String s) {
        viewModel.emailError.setValue(null);
    }

    private static void ignoreEmailError(Throwable e) {
        // do nothing
    }

    private boolean shouldClearTextError(String s) {
        return !TextUtils.isEmpty(s)
                || viewModel.textError.getValue() == null;
    }

    private void clearTextError(String s) {
        viewModel.textError.setValue(null);
    }

    private static void ignoreTextError(Throwable e) {
        // do nothing
    }
}
