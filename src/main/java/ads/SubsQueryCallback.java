package ads;

import S3.i_2;

import com.android.billingclient.api.BillingResult;

import java.util.List;

import k0.d_2;

/**
 * Turns the subscription query into a single result for the purchase observable.
 */
class SubsQueryCallback implements d_2 {
	final AdsManager manager;
	final i_2 emitter;

	private static void onSubsQueried(i_2 emitter, BillingResult subsQueryResult, List list) {
		final int responseCode = subsQueryResult.b();
		// Response code 0 passes the list on; any other code fails, which resets the purchase
		// state.
		if (responseCode == 0)
			emitter.e(list);
		else emitter.a(new Exception());
	}

	SubsQueryCallback(AdsManager manager, i_2 emitter) {
		this.manager = manager;
		this.emitter = emitter;
	}

	@Override
	public void a(BillingResult billingResult) {
		if (billingResult.b() == 0) {
			manager.billingClient.g("subs", (result, list) -> onSubsQueried(emitter, result, list));
		} else {
			emitter.a(new Exception());
		}
	}

	@Override
	public void b() {
	}
}
