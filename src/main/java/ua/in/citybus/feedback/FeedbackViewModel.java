/*
 * Holds the feedback screen's state across activity recreation and makes its network calls. On
 * creation it fetches a captcha, retrying after each error, and requests a push token when none is
 * stored. submitFeedback posts the form together with city, app and device details. Subscribing
 * sets status to 1, and the reply sets status to 200, 400 or 500, plus any server messages, for
 * the activity to display. One OkHttp interceptor carries the cookie from each response into the
 * next request, so the captcha fetch and the later send share it.
 */
package ua.in.citybus.feedback;

import okhttp3.Interceptor;
import okhttp3.Request;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Response;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.networking.ApiClient;

import com.google.gson.annotations.Expose;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ads.Analytics;
import ads.AppPreferences;
import ads.RefreshableLiveData;
import ads.UiUtils;

public class FeedbackViewModel extends ViewModel {
    /**
     * Stays null until a captcha reply arrives. The activity enables sending only once it is set.
     */
    MutableLiveData<String> captcha = new MutableLiveData<>();
    /**
     * Error text for each field. Null means no error is shown.
     */
    MutableLiveData<String> emailError = new MutableLiveData<>();
    MutableLiveData<String> nameError = new MutableLiveData<>();
    MutableLiveData<String> textError = new MutableLiveData<>();
    MutableLiveData<Boolean> agreedToTerms = new MutableLiveData<>();
    // 0: idle, 1: sending, 200: sent, 400: rejected by the server, 500: request failed
    public RefreshableLiveData<Integer> status = new RefreshableLiveData<>(0);
    public MutableLiveData<String> serverMessages = new MutableLiveData<>();

    private final FeedbackApi api;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The last Set-Cookie value seen, written by the interceptor on the network thread.
     */
    private String cookie;
    private String token;

    public FeedbackViewModel() {
        token = AppPreferences.getToken();
        api = new ApiClient(Analytics.getFeedbackUrl())
                .createService(FeedbackApi.class, this::attachCookies);

        // The request runs on the io scheduler and results come back on the main thread, because
        // handleCaptcha calls setValue.
        disposables.add(
                api.fetchCaptcha()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retryWhen(FeedbackViewModel::withTimeout)
                        .subscribe(this::handleCaptcha)
        );
        // The token is requested only when none was stored, and saveToken keeps the reply.
        if (TextUtils.isEmpty(token)) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(this::saveToken);
        }
    }

    @Override
    protected void onCleared() {
        disposables.dispose();
        super.onCleared();
    }

    /**
     * Adds the stored cookie to each outgoing request, then keeps the response's Set-Cookie
     * header, if any, for the next request. When several Set-Cookie headers exist, OkHttp's
     * headers().get returns the last one. Responses without that header keep the previous cookie.
     */
    private okhttp3.Response attachCookies(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (cookie != null) {
            request = request.newBuilder()
                    .header("Cookie", cookie)
                    .method(request.method(), request.body())
                    .build();
        }
        okhttp3.Response response = chain.proceed(request);
        String newCookie = response.headers().get("Set-Cookie");
        if (newCookie != null) {
            cookie = newCookie;
        }

        return response;
    }

    /**
     * Each error from the captcha fetch is delayed by 5 seconds and then triggers a new
     * subscription. Failed fetches therefore repeat every 5 seconds, with no limit, while the view
     * model lives.
     */
    private static ObservableSource withTimeout(Observable observable) {
        return observable.delay(5L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread());
    }

    private void handleCaptcha(Response<String> response) {
        // An unsuccessful HTTP reply is not an error for retryWhen, so it is not retried and the
        // captcha keeps its current value.
        if (response.isSuccessful()) {
            captcha.setValue(response.body());
        }
    }

    private void saveToken(String token) {
        if (token == null) {
            return;
        }
        this.token = token;
        AppPreferences.setToken(token);
    }

    /**
     * Runs when the send request is subscribed, before any network work, so the progress view
     * appears at once.
     */
    private void onSubmitStarted(Disposable disposable) {
        status.setValue(1);
    }

    private void onFeedbackResponse(String userName, Response<FeedbackResponse> response) {
        // Success needs a 2xx reply whose body says done. The name is then stored so the next form
        // is filled in with it. Anything else, including a 2xx reply with done false, becomes
        // status 400.
        if (response.isSuccessful() && response.body() != null && response.body().done) {
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                    .logEvent("feedback", null);

            AppPreferences.setUserName(userName);
            status.setValue(200);

        } else {
            status.setValue(400);
            if (response.body() != null && response.body().messages != null) {
                // Server messages are joined one per line, so ["a", "b"] becomes "a\nb". They show
                // as one toast after status 400 has brought the form back.
                serverMessages.setValue(TextUtils.join("\n", response.body().messages));
            }
        }
    }

    /**
     * Network and parsing failures land here. The activity turns 500 into a toast and resets the
     * status to 0.
     */
    private void onFeedbackError(Throwable error) {
        status.setValue(500);
    }

    private interface FeedbackApi {
        @FormUrlEncoded
        @POST("ajax.php?file=feedback")
        Observable<Response<FeedbackResponse>> sendFeedback(@Field("name") String name,
                                                            @Field("email") String email,
                                                            @Field("text") String text,
                                                            @Field("app") String appNameWithVersion,
                                                            @Field("city") long cityId,
                                                            @Field("captcha") String captcha,
                                                            @Field("token") String token,
                                                            @Field("v") int appVersion,
                                                            @Field("sdk") int sdkVersion,
                                                            @Field("dpi") int dpi,
                                                            @Field("res") String resolution,
                                                            @Field("brand") String brand,
                                                            @Field("model") String model,
                                                            @Field("db") long dbVersion,
                                                            @Field("mc") String cameraSummary,
                                                            @Field("r") String routeIdsString
        );

        @GET("ajax.php?file=captcha")
        Observable<Response<String>> fetchCaptcha();
    }

    /**
     * Sends the captcha currently held and the token read from preferences, not the token field.
     * dpi is the 160 baseline times the density factor, so a factor of 2.0 gives 320. The selected
     * route ids default to an empty string when none were saved for the city.
     */
    void submitFeedback(String userName, String email, String text) {
        disposables.add(
                api.sendFeedback(userName, email, text,
                        "lutsk",
                        AppPreferences.getCityId(),
                        captcha.getValue(),
                        AppPreferences.getToken(),
                        3700,
                        Build.VERSION.SDK_INT,
                        (int) (DisplayMetrics.DENSITY_DEFAULT * UiUtils.getDensity(null)),
                        UiUtils.getScreenResolution(),
                        Build.MANUFACTURER,
                        Build.MODEL,
                        AppPreferences.getCityDbVersion(),
                        AppPreferences.getCameraSummary(),
                        AppPreferences.getPreferences().getString(AppPreferences.cityKey("_routes_ids_selected"), "")
                )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::onSubmitStarted)
                        .subscribe(response -> onFeedbackResponse(userName, response), this::onFeedbackError)
        );
    }

    /**
     * Body of the send reply: done marks acceptance, and messages holds the texts to show.
     */
    private static class FeedbackResponse {
        @Expose
        boolean done;

        @Expose
        List<String> messages;
    }
}
