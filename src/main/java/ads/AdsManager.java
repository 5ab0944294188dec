/*
 * Decides whether the main activity shows banner ads, an interstitial or a promo panel.
 * requestConsentInfo leads to loadAds, which runs once. When ad removal is enabled, loadAds first
 * checks subscriptions through createPurchaseObservable, SubsQueryCallback and handlePurchases;
 * otherwise it goes straight to startAds. startAds loads adPriorities, and showNextAd tries the
 * network with the highest value, zeroing a network that fails and moving on, until the promo
 * panel is shown. A single reload timer held in reloadDisposable re-runs the cycle, and
 * purchaseState tells onResume whether to query purchases again.
 */
package ads;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import billing.PurchaseVerifier;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import resources.StopsViewModel;
import resources.ViewIds;
import resources.StringIds;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;

public class AdsManager implements PurchasesUpdatedListener {

	/**
	 * Read from application resources once, when the class loads, and passed to PurchaseVerifier
	 * with each purchase's JSON and signature.
	 */
	private final static String licenseKey = CityBusApplication.getInstance().getString(StringIds.license_key);
	private final FrameLayout adContainer;
	private final LinearLayout promoLayout;
	private final float density;
	private final com.google.android.gms.ads.AdSize adSize;
	private final MainActivity activity;
	/**
	 * Makes loadAds run its body once per instance, even though both the consent callback and
	 * requestConsentInfo may call it.
	 */
	private final AtomicBoolean loadStarted = new AtomicBoolean(false);
	private final CompositeDisposable disposables = new CompositeDisposable();
	BillingClient billingClient;
	private AdView bannerAdView;
	private com.google.android.gms.ads.AdView adMobView;
	/**
	 * Index 0 to 2 are AdMob units and index 3 is the Facebook banner. The value is the priority
	 * and 0 disables that network. It is replaced on every startAds.
	 */
	private List<Long> adPriorities;
	/**
	 * 0 means unknown or failed, 1 checking, 2 purchased and 3 not purchased. onResume branches on
	 * these codes.
	 */
	private int purchaseState = 0;
	private boolean interstitialShowing = false;
	private boolean adBlockCheckStarted;
	/**
	 * Holds the one pending reload timer; scheduleReload and cancelScheduledReload keep it to at
	 * most one.
	 */
	private Disposable reloadDisposable;

	public AdsManager(MainActivity activity) {
		this.activity = activity;
		adContainer = activity.findViewById(ViewIds.ad_container);
		promoLayout = activity.findViewById(ViewIds.promo_layout);

		DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();
		density = outMetrics.density;
		int heightDp = (int) (outMetrics.heightPixels / density);
		int widthDp = (int) (outMetrics.widthPixels / density);
		// Worked example: 1920 px at density 3 is 640 dp, which is inside (400, 720], so an
		// adaptive anchored banner for the width is used. At 400 dp or less it is a 50 dp
		// full-width banner, and above 720 dp a 90 dp one.
		adSize = (heightDp > 400 && heightDp <= 720)
				? com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp)
				: new com.google.android.gms.ads.AdSize(com.google.android.gms.ads.AdSize.FULL_WIDTH, heightDp > 720 ? 90 : 50);
		int minHeight = adSize.getHeightInPixels(activity);
		// Reserves the banner's height before any ad arrives. A non-positive pixel height leaves
		// the container's minimum unchanged.
		if (minHeight > 0) adContainer.setMinimumHeight(minHeight);
		// Fast init is switched on after a check found no purchase, so on later launches the
		// container appears before that check finishes.
		if (AppPreferences.isFastInitEnabled()) adContainer.setVisibility(View.VISIBLE);
	}

	private void queryPurchases(ResultCallback callback) {
		// Stays 1 while the request is in flight. handlePurchases later sets 2 or 3, and
		// handlePurchaseError sets 0.
		purchaseState = 1; // checking
		// Kept in disposables so onDestroy can drop it. Results are moved to the main thread
		// because both handlers touch views.
		disposables.add(createPurchaseObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						list -> handlePurchases(callback, list),
						e -> handlePurchaseError(callback, e)
				));
	}

	private void destroyBannerAd() {
		if (bannerAdView != null) {
			bannerAdView.setVisibility(View.GONE);
			if (adContainer != null) adContainer.removeView(bannerAdView);
			bannerAdView.destroy();
			bannerAdView = null;
		}
	}

	private void loadAds() {
		// getAndSet returns the previous value, so every call after the first sees true and
		// returns.
		if (loadStarted.getAndSet(true)) return;

		// With ad removal enabled, ads start only once the subscription check reports no valid
		// purchase.
		if (Analytics.isAdRemovalEnabled()) {
			queryPurchases(this::onAdsConsentChecked);
		} else {
			startAds();
		}
	}

	public static void bindPromoButtons(LinearLayout promoLayout, AppCompatActivity activity) {
		promoLayout.findViewById(ViewIds.promo_share)
				.setOnClickListener(view -> shareApp(activity, view));
		promoLayout.findViewById(ViewIds.promo_rate)
				.setOnClickListener(view -> openRatePage(activity, view));
		promoLayout.findViewById(ViewIds.promo_patreon)
				.setOnClickListener(view -> openPatreon(activity, view));
		promoLayout.findViewById(ViewIds.promo_bmc)
				.setOnClickListener(view -> openBuyMeACoffee(activity, view));
	}

	private static void onAcknowledged(BillingResult billingResult) {
	}

	private void handlePurchases(ResultCallback callback, List list) {
		// Filters in place through the iterator. Only entries that are purchased and pass
		// signature verification remain.
		for (Iterator<Purchase> it = ((List<Purchase>) list).iterator(); it.hasNext(); ) {
			Purchase p = it.next();
			if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED
					|| !PurchaseVerifier.verifyPurchase(licenseKey, p.getOriginalJson(), p.getSignature())) //not purchased or signature verification failed
				it.remove();
		}
		boolean hasPurchases = !list.isEmpty();
		if (hasPurchases) {
			purchaseState = 2; // purchased
			// Turning fast init off hides the container that the constructor may have shown on
			// launch.
			if (AppPreferences.isFastInitEnabled()) {
				AppPreferences.setFastInitEnabled(false);
				adContainer.setVisibility(View.GONE);
			}

			// The callback is not invoked on this branch, so no ads are started for a subscriber.
			for (Purchase p : (List<Purchase>) list) {
				if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
					//Acknowledge the purchase
					AcknowledgePurchaseParams acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder()
									.setPurchaseToken(p.getPurchaseToken())
									.build();
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, AdsManager::onAcknowledged);
				}
			}
		} else {
			purchaseState = 3; // not purchased
			// Remembers that there is no purchase, so the next launch shows the container at once.
			AppPreferences.setFastInitEnabled(true);
			callback.onComplete(false);
		}
	}

	private void handlePurchaseError(ResultCallback callback, Throwable ignored) {
		// Resetting to 0 makes onResume query again. Passing false lets ads show even though the
		// check failed.
		purchaseState = 0;
		callback.onComplete(false); //show default
	}

	private void queryPurchasesAsync(ObservableEmitter<List<Purchase>> emitter) {
		//query current subs
		billingClient.startConnection(new SubsQueryCallback(this, emitter));
	}

	private void onAdsConsentChecked(boolean purchased) {
		if (!purchased) startAds();
	}

	private static void openRatePage(AppCompatActivity activity, View v) {
		Bundle params = new Bundle();
		params.putString("item_name", "ads");
		FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("like", params);

		// The market scheme opens the store app. The web store page is the fallback when no
		// activity handles that intent.
		String appPackageName = v.getContext().getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	private static void openPatreon(AppCompatActivity activity, View v) {
		Bundle params = new Bundle();
		params.putString("item_name", "patreon");
		FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("donate", params);

		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.patreon.com/ExampleTransit")));
	}

	private static void openBuyMeACoffee(AppCompatActivity activity, View v) {
		Bundle params = new Bundle();
		params.putString("item_name", "bmc");
		FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("donate", params);

		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.buymeacoffee.com/ExampleTransit")));
	}

	private static void shareApp(AppCompatActivity activity, View v) {
		try {
			// Any exception from logging, building the chooser or starting the activity is
			// swallowed, so the share tap simply does nothing.
			FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("share", null);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(activity.getString(StringIds.share_type));
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity
					.getString(StringIds.share_subject));

			// The share text resource is formatted with the app's package id.
			String appLink = activity.getString(StringIds.share_text, "com.example.transit");

			shareIntent.putExtra(Intent.EXTRA_TEXT, appLink);
			activity.startActivity(
					Intent.createChooser(shareIntent, activity.getString(StringIds.share_title)));
		} catch (Exception ignored) {
		}
	}

	private void refreshAds() {
		destroyBannerAd();
		showNextAd();
	}

	private void onConsentInfoUpdated(final ConsentInformation consentInformation, FormError eventFromUpdate) {
		if (eventFromUpdate != null) {
			String.format("%s: %s", eventFromUpdate.getErrorCode(), eventFromUpdate.getMessage());
		}

		// Reached after the consent form closes or was not needed. loadAds itself guards against a
		// second start.
		if (consentInformation.canRequestAds()) {
			loadAds();
		}
	}

	private void requestConsentForm(final ConsentInformation consentInformation) {
		// The form is shown only when the consent SDK reports that one is required; the callback
		// receives the form error, or null.
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> onConsentInfoUpdated(consentInformation, error));
	}

	private static void logConsentError(FormError error) {
		String.format("%s: %s", error.getErrorCode(), error.getMessage());
	}

	private void onRetryResult(boolean purchased) {
		// Called from onResume's purchase re-check. The interstitial is shown only when no
		// verified purchase was found.
		if (!purchased) showInterstitial();
	}

	private void onAdBlockChecked(boolean blocked, AdBlockDetector.Result result) {
		// Only the boolean is forwarded; the detector's result object is not used.
		activity.onAdBlockStateChanged(blocked);
	}

	private void loadAdMobBanner(int adUnit, final int adIndex) {
		// The field always holds the latest AdMob view, and that is the one onDestroy destroys.
		adMobView = new com.google.android.gms.ads.AdView(activity);
		adMobView.setAdUnitId(activity.getString(adUnit));
		adContainer.addView(adMobView);
		adMobView.setAdSize(adSize);
		final AdRequest adRequest = new AdRequest
				.Builder()
				.build();

		adMobView.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				// a failed network is not picked again
				adPriorities.set(adIndex, 0L);
				// Worked example: with priorities [5, 3, 0, 4], if unit 0 fails the list becomes
				// [0, 3, 0, 4], so the next showNextAd picks index 3, the Facebook banner.
				adContainer.removeView(adMobView);
				adMobView.destroy();
				showNextAd();
				super.onAdFailedToLoad(error);
			}

			@Override
			public void onAdLoaded() {
				promoLayout.setVisibility(View.GONE);
				// Replaces any earlier minimum height with this banner's real height in pixels.
				adContainer.setMinimumHeight(adSize.getHeightInPixels(activity));
				adMobView.setVisibility(View.VISIBLE);
				// A successful load means ads are reachable, so the activity is told that nothing
				// is blocking them.
				activity.onAdBlockStateChanged(false);
			}
		});
		adMobView.loadAd(adRequest);
	}

	private void loadFacebookBanner() {
		boolean useTallBanner = activity
				.getResources()
				.getBoolean(StopsViewModel.tall_banner);
		// The tall_banner resource chooses between the 90 dp and 50 dp Facebook sizes.
		AdSize facebookAdSize = useTallBanner ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;

		bannerAdView = new AdView(activity, Analytics.getFacebookPlacementId(), facebookAdSize);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		// 5 dp converted to pixels with the display density.
		params.topMargin = (int) (5 * density);
		adContainer.addView(bannerAdView, params);

		AdListener adListener = new AdListener() {
			private void onReload() {
				destroyBannerAd();
				showNextAd();
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				// The Facebook network is always at index 3 of adPriorities.
				adPriorities.set(3, 0L);
				destroyBannerAd();
				showNextAd();
			}

			@Override
			public void onAdLoaded(Ad ad) {
				promoLayout.setVisibility(View.GONE);
				// The banner height plus the 5 dp top margin: 95 or 55 dp, converted to pixels.
				adContainer.setMinimumHeight((int) ((useTallBanner ? 95 : 55) * density));

				if (bannerAdView != null) bannerAdView.setVisibility(View.VISIBLE);
				activity.onAdBlockStateChanged(false);

				// After each Facebook load, a 90-second timer destroys the banner and picks a
				// network again.
				scheduleReload(90, this::onReload);
			}

			@Override
			public void onAdClicked(Ad ad) {
				FirebaseAnalytics.getInstance(activity).logEvent("ad_click_fan", null);
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				FirebaseAnalytics.getInstance(activity).logEvent("ad_impression_fan", null);
			}
		};

		// Now that we have an AdView we can request an ad
		AdView.AdViewLoadConfig loadConfig = bannerAdView
				.buildLoadAdConfig()
				.withAdListener(adListener)
				.build();
		bannerAdView.loadAd(loadConfig);
	}

	/**
	 * adPriorities must hold at least one entry, because Collections.max throws on an empty list.
	 */
	private void showNextAd() {
		// Stops here while the activity is finishing or being recreated, so no views are added to
		// it.
		if (activity.isFinishing() || activity.isChangingConfigurations()) return;
		// the network with the highest value is tried next, zero disables it
		Long topPriority = Collections.max(adPriorities);
		if (topPriority > 0) {
			int index = adPriorities.indexOf(topPriority);
			if (index == 0)
				loadAdMobBanner(StringIds.banner_unit_1, 0);
			else if (index == 1)
				loadAdMobBanner(StringIds.banner_unit_2, 1);
			else if (index == 2)
				loadAdMobBanner(StringIds.banner_unit_3, 2);
			else if (index == 3)
				loadFacebookBanner();
			else
				showPromoFallback();
		} else
			showPromoFallback();
	}

	private void showPromoFallback() {
		// The promo takes the container's minimum height, so the reserved space stays the same.
		promoLayout.setMinimumHeight(adContainer.getMinimumHeight());
		bindPromoButtons(promoLayout, activity);
		promoLayout.setVisibility(View.VISIBLE);
		// Ad-block detection runs at most once per instance, however often the promo is shown.
		if (!adBlockCheckStarted) {
			adBlockCheckStarted = true;
			new AdBlockDetector(activity)
					.detect(this::onAdBlockChecked);
		}
		// After 30 seconds startAds runs again and re-reads adPriorities, so networks zeroed by
		// failures get another chance.
		scheduleReload(30, this::startAds);
	}

	private void scheduleReload(int seconds, Action runnable) {
		// The earlier timer is cancelled first, so only one reload is ever pending.
		cancelScheduledReload();
		reloadDisposable = Completable
				.timer(seconds, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(runnable);
	}

	public Observable<List<Purchase>> createPurchaseObservable() {
		// A new client is built on every call, and billingClient is reassigned. SubsQueryCallback
		// reads that field, and onDestroy ends its connection.
		billingClient = BillingClient
				.newBuilder(activity)
				.enablePendingPurchases()
				.setListener(this)
				.build();
		// Observable.create defers the connection until subscription, which happens in
		// queryPurchases.
		return Observable
				.create(this::queryPurchasesAsync);
	}

	public void onDestroy() {
		cancelScheduledReload();
		disposables.clear();
		// The connection is ended only when the client reports that it is ready.
		if (billingClient != null && billingClient.isReady()) {
			billingClient.endConnection();
		}

		destroyBannerAd();
		if (adMobView != null) {
			adMobView.destroy();
		}
	}

	public void showInterstitial() {
		// Skips the request while the flag is set by the full-screen callback.
		if (interstitialShowing) return;
		AdRequest adRequest = new AdRequest
				.Builder()
				.build();

		InterstitialAd.load(
				activity,
				activity.getString(StringIds.interstitial_unit),
				adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						interstitialShowing = false;
					}

					@Override
					public void onAdLoaded(InterstitialAd ad) {
						// A loaded ad is dropped if the activity is going away, because showing
						// needs a live activity.
						if (activity.isChangingConfigurations() || activity.isFinishing()) return;

						ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdClicked() {
								interstitialShowing = false;
							}

							@Override
							public void onAdShowedFullScreenContent() {
								interstitialShowing = true;
							}

							@Override
							public void onAdDismissedFullScreenContent() {
								interstitialShowing = false;
							}
						});

						ad.show(activity);
					}
				}
		);
	}

	public void refreshDelayed() {
		final Action runnable;
		final int seconds;
		// A visible promo retries startAds after 30 seconds, and a Facebook banner is refreshed
		// after 90. With an AdMob banner, or with nothing loaded, no timer is set.
		if (promoLayout.getVisibility() == View.VISIBLE) {
			runnable = this::startAds;
			seconds = 30;
		} else if (bannerAdView != null) {
			runnable = this::refreshAds;
			seconds = 90;
		} else return;
		scheduleReload(seconds, runnable);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		// purchase updates are ignored
	}

	public void requestConsentInfo() {
		ConsentRequestParameters params = new ConsentRequestParameters
				.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();
		final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
		// Asynchronous: on success requestConsentForm runs, and on failure the form error goes to
		// logConsentError.
		consentInformation.requestConsentInfoUpdate(
				activity,
				params,
				() -> requestConsentForm(consentInformation),
				AdsManager::logConsentError);

		// Consent from an earlier session lets ads load immediately, without waiting for the
		// update. loadStarted stops a second load when the callback path also calls loadAds.
		if (consentInformation.canRequestAds()) loadAds();
	}

	public void startAds() {
		// Returns without touching views when the activity is missing, finishing or being
		// recreated.
		if (activity == null || activity.isChangingConfigurations() || activity.isFinishing())
			return;

		adContainer.setVisibility(View.VISIBLE);

		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(activity);

		// Reloading the priorities clears the zeroes that earlier failures set.
		adPriorities = Analytics.getAdPriorities();
		showNextAd();
	}

	public void onResume() {
		// With ad removal enabled: state 3 falls through to the interstitial, and state 2 does
		// nothing. States 0 and 1 start a new purchase query, and the interstitial appears only if
		// none is found. Without ad removal, every resume requests an interstitial.
		if (Analytics.isAdRemovalEnabled()) {
			//check if it was bought
			if (purchaseState != 3) {
				// send request only if was not purchased
				if (purchaseState != 2)
					queryPurchases(this::onRetryResult);
				return;
			}
		}
		showInterstitial();
	}

	public void cancelScheduledReload() {
		if (reloadDisposable != null) {
			reloadDisposable.dispose();
			reloadDisposable = null;
		}
	}

	/**
	 * false means no verified purchase was found, or the query failed.
	 */
	private interface ResultCallback {
		void onComplete(boolean hasPurchase);
	}
}
