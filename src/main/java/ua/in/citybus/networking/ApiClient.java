/*
 * Builds Retrofit service proxies over one shared OkHttp builder and one Retrofit builder, both
 * configured once in the constructor with Gson and RxJava2 adapters. Each createService call
 * resets the interceptor list, then builds a fresh client and Retrofit instance. A base URL change
 * therefore affects only services created afterwards.
 */
package ua.in.citybus.networking;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

public class ApiClient {
	private final Retrofit.Builder retrofitBuilder;
	private final OkHttpClient.Builder okHttpBuilder;
	private String baseUrl;

	public<S> S create(Class<S> serviceClass) {
		return createService(serviceClass, new HeaderInterceptor());
	}

	public<S> S createService(Class<S> serviceClass, Interceptor baseInterceptor) {
		// Without clearing, the shared builder would keep interceptors from earlier calls; clients
		// built before keep their own interceptor snapshot.
		okHttpBuilder.interceptors().clear();
		if (baseInterceptor != null) {
			okHttpBuilder.addInterceptor(baseInterceptor);
		}
		OkHttpClient okHttpClient = okHttpBuilder.build();
		Retrofit retrofit = retrofitBuilder.client(okHttpClient).build();
		return retrofit.create(serviceClass);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		retrofitBuilder.baseUrl(baseUrl);
	}

	public ApiClient(String baseUrl) {
		// Gson reads only @Expose fields and maps camelCase to snake_case, so routesDelete is read
		// from routes_delete.
		this.retrofitBuilder = new Retrofit.Builder()
				.addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
						.excludeFieldsWithoutExposeAnnotation()
						.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
						.create()))
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
		this.okHttpBuilder = new OkHttpClient.Builder();
		this.baseUrl = baseUrl;
		this.retrofitBuilder.baseUrl(baseUrl);
	}
}
