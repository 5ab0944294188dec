/*
 * Retry handler for fetchCities' retryWhen: it re-emits the first three failures, so the chain
 * resubscribes, and turns the fourth into an ending error.
 */
package ua.in.citybus.networking;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

class RetryThreeTimesB implements Function<Throwable, ObservableSource<? extends Throwable>> {
	final CityRepositoryApi repository;
	int mRetryCount = 0;

	@Override
	public ObservableSource<? extends Throwable> apply(Throwable o) {
		// Post-increment: counts 0, 1 and 2 retry, and 3 errors.
		return mRetryCount++ >= 3
				? Observable.<Throwable>error(o)
				: Observable.just(o);
	}

	RetryThreeTimesB(CityRepositoryApi repository) {
		this.repository = repository;
		mRetryCount = 0;
	}
}
