/*
 * Wraps a response body so a listener hears the running byte count on every read while the caller
 * consumes it. Content type and length are passed straight through from the wrapped body.
 */
package ua.in.citybus.networking;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

	private final ResponseBody delegate;
	private final ProgressListener listener;
	private BufferedSource cachedSource;

	public ProgressResponseBody(ResponseBody delegate, ProgressListener listener) {
		this.delegate = delegate;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return delegate.contentType();
	}

	@Override
	public long contentLength() {
		return delegate.contentLength();
	}

	@Override
	public BufferedSource source() {
		// Cached so that repeated source() calls share one buffer and one running count.
		if (cachedSource == null) {
			cachedSource = Okio.buffer(wrapSource(delegate.source()));
		}
		return cachedSource;
	}

	private Source wrapSource(Source source) {
		return new ForwardingSource(source) {
			long totalBytesRead = 0;

			@Override
			public long read(Buffer sink, long byteCount) throws IOException {
				// Example: reads of 8192, then 100, then -1 report 8192, 8292 and 8292, the last
				// with done true; contentLength may be -1 when unknown.
				long bytesRead = super.read(sink, byteCount);
				// read() returns the number of bytes read, or -1 if this source is exhausted.
				if (bytesRead != -1) {
					totalBytesRead += bytesRead;
				}
				if (listener != null) {
					listener.onProgress(totalBytesRead, delegate.contentLength(), bytesRead == -1);
				}
				return bytesRead;
			}
		};
	}

	public interface ProgressListener {
		void onProgress(long bytesRead, long contentLength, boolean done);
	}
}
