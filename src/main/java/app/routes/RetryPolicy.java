package app.routes;

import Y3.f_2;

class RetryPolicy implements f_2<Throwable, S3.k_2<? extends Throwable>> {
    final RoutesViewModel viewModel;
    /**
     * count is never reset, so the three retries are used up over this policy's whole lifetime.
     */
    int count;

    RetryPolicy(RoutesViewModel viewModel) {
        this.viewModel = viewModel;
        count = 0;
    }

    // retries three times, then passes the error on
    @Override
    public S3.k_2<? extends Throwable> apply(Throwable th) {
        return count++ < 3 ? S3.h_2.D(th) : S3.h_2.s(th);
    }
}
