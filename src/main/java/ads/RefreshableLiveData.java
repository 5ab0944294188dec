package ads;

import androidx.annotation.MainThread;
import androidx.lifecycle.LiveData;

public class RefreshableLiveData<T> extends LiveData<T> {

	public RefreshableLiveData(T data) {
		setValue(data);
	}
	
	@Override
	public T getValue() {
		return super.getValue();
	}

	@Override
	public void postValue(T data) {
		super.postValue(data);
	}

	@MainThread
	@Override
	public void setValue(T value) {
		super.setValue(value);
	}

	/**
	 * Passes the current value back through setValue, so it is delivered again unchanged.
	 */
	public void refresh() {
		super.setValue(super.getValue());
	}
}
