/*
 * Tells retryWhen whether to resubscribe after each error: emitting the error asks for a retry,
 * and an error Observable ends the stream.
 */
package app.routes;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

class RetryPolicy implements Function<Throwable, ObservableSource<? extends Throwable>> {
    final RoutesViewModel viewModel;
    int count;

    RetryPolicy(RoutesViewModel viewModel) {
        this.viewModel = viewModel;
        count = 0;
    }

    // retries three times, then passes the error on
    @Override
    public ObservableSource<? extends Throwable> apply(Throwable th) {
        // The post-increment compares the old count: errors one to three see 0, 1 and 2 and are
        // retried, and the fourth sees 3 and fails.
        return count++ < 3 ? Observable.just(th) : Observable.error(th);
    }
}
