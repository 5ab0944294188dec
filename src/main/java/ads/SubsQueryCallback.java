/*
 * Connects the billing client to the Rx emitter created in AdsManager. When setup finishes with
 * response code 0, it queries subscriptions and emits the list once. A non-zero code at either
 * step becomes onError.
 */
package ads;

import io.reactivex.ObservableEmitter;

import com.android.billingclient.api.BillingResult;

import java.util.List;

import com.android.billingclient.api.BillingClientStateListener;

class SubsQueryCallback implements BillingClientStateListener {
	final AdsManager manager;
	final ObservableEmitter emitter;

	private static void onSubsQueried(ObservableEmitter emitter, BillingResult subsQueryResult, List list) {
		// Code 0 is the billing library's OK response.
		final int responseCode = subsQueryResult.getResponseCode();
		if (responseCode == 0)
			emitter.onNext(list);
		else emitter.onError(new Exception());
	}

	SubsQueryCallback(AdsManager manager, ObservableEmitter emitter) {
		this.manager = manager;
		this.emitter = emitter;
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		if (billingResult.getResponseCode() == 0) {
			// Uses the manager's billingClient, which createPurchaseObservable built just before
			// this connection started.
			manager.billingClient.queryPurchasesAsync("subs", (result, list) -> onSubsQueried(emitter, result, list));
		} else {
			emitter.onError(new Exception());
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
	}
}
