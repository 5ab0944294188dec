package ads;

import androidx.annotation.MainThread;
import androidx.lifecycle.LiveData;

public class RefreshableLiveData<T> extends LiveData<T> {

	public RefreshableLiveData(T data) {
		m(data);
	}
	
	@Override
	public T e() {
		return super.e();
	}

	@Override
	public void k(T data) {
		super.k(data);
	}

	@MainThread
	@Override
	public void m(T value) {
		super.m(value);
	}

	/**
	 * Passes the current value back through m, so it is delivered again unchanged.
	 */
	public void refresh() {
		super.m(super.e());
	}
}
