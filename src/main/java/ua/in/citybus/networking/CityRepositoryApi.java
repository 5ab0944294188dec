/*
 * Fetches the city list, incremental city upgrades and full city databases through one lazily
 * built ApiClient, and writes the results into the city and route repositories and into
 * preferences. Each public entry point builds a CityApi service and runs an RxJava chain with a
 * three-retry handler spaced five seconds apart. Each reports through ResultCallback on the
 * Android main thread. The updating and downloading flags make startUpgrade and downloadCity
 * ignore calls while one of their own kind is running. Those flags are cleared in the result
 * handlers or by the dispose methods. The constructor registers on the default EventBus, so
 * ConfigChangedEvent posts, including this class's own, keep the base URL current.
 */
package ua.in.citybus.networking;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.Okio;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

import ads.AppPreferences;
import ads.Analytics;
import ads.CityRepository;
import ads.UiUtils;

import events.ConfigChangedEvent;
import events.RoutesUpdatedEvent;

public class CityRepositoryApi {
	/**
	 * Download chains only, so disposeCityRequests leaves upgrades running.
	 */
	private CompositeDisposable cityDisposables = new CompositeDisposable();
	/**
	 * Upgrade chains only; fetchCities is tracked by neither set.
	 */
	private CompositeDisposable updateDisposables = new CompositeDisposable();
	private ApiClient apiClient;
	/**
	 * True from startUpgrade until handleUpgradeResponse, handleUpgradeError or
	 * disposeUpdateRequests runs.
	 */
	private boolean updating;
	/**
	 * True from downloadCity until onDownloadSuccess, onDownloadError or disposeCityRequests runs.
	 */
	private boolean downloading;


	interface CityApi {
		/**
		 * Sends the stored cities version as Current-Version; handleCitiesResponse treats a 304
		 * reply as an unchanged list.
		 */
		@GET("{appUrl}/cities?v=3700")
		Observable<Response<ResponseBody>> getCities(@Path("appUrl") String appUrl, @Header("Current-Version") long currentVersion);

		@GET("{cityUrl}/upgrade?v=3700")
		Observable<Response<UpgradeResponse>> getUpgrade(@Path("cityUrl") String cityUrl, @Query("current") long current, @Query("upgrade") long upgrade);

		@GET("{cityUrl}/db?v=3700")
		@Streaming
		Observable<Response<ResponseBody>> getCityDb(@Path("cityUrl") String cityUrl);
	}

	/**
	 * Filled from snake_case keys such as routes_delete and routes_disabled; any field absent from
	 * the JSON stays null.
	 */
	private static class UpgradeResponse {
		@Expose
		List<Route> routes;
		@Expose
		List<Long> routesDelete;
		@Expose
		List<Stop> stops;
		@Expose
		List<Long> stopsDelete;
		@Expose
		List<Long> routesDisabled;
		@Expose
		City city;
	}

	public interface ResultCallback {
		void onResult(boolean success, long version);
	}

	/**
	 * Runs on the main thread from fetchCities; an exception thrown here, such as an unparsable
	 * header, is routed by RxJava to handleCitiesError, giving onResult(false, 0).
	 */
	private static void handleCitiesResponse(ResultCallback callback, Response<ResponseBody> response) throws IOException {
		long result = 0;
		if (response.isSuccessful()) {
			UiUtils.checkResponse(response);
			String versionHeader = response.headers().get("Current-Version");
			// A missing header yields 0, so for any stored version of 0 or more nothing is saved
			// and 0 is reported as success.
			long version = versionHeader != null ? Long.parseLong(versionHeader) : 0;
			// Example: stored 5, header 7 writes the body to lutsk/7 and parses it; stored 7,
			// header 7 only closes the body and reports 7.
			if (version > AppPreferences.getCitiesVersion()) {
				Gson citiesGson = new GsonBuilder()
						.excludeFieldsWithoutExposeAnnotation()
						.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
						.create();
				File filesDir = CityBusApplication.getInstance().getFilesDir();
				File dir = new File(filesDir, "lutsk");
				dir.mkdirs();
				String relativePath = "lutsk/" + versionHeader;
				File file = new File(CityBusApplication.getInstance().getFilesDir(), relativePath);
				try (ResponseBody body = response.body(); BufferedSink bufferedSink = Okio.buffer(Okio.sink(file))) {
					bufferedSink.writeAll(body.source());
				}
				List<City> cities = CityRepository.readCities(file, relativePath, citiesGson);
				// The stored version advances only when at least one city was parsed; the callback
				// below reports the header version either way.
				if (cities != null && !cities.isEmpty()) {
					CityBusApplication.getCityRepository().saveCities(cities);
					AppPreferences.setCitiesVersion(version);
				}
				dir.delete();
				CityBusApplication.refreshCurrentCity();
				EventBus.getDefault().post(new ConfigChangedEvent());

			} else {
				// Closing the unread body releases its connection.
				response.body().close();
			}
			AppPreferences.setCitiesLastChecked(System.currentTimeMillis());
			result = version;
		} else if (response.code() == 304) {
			// A 304 reply still refreshes the last-checked time and reports the stored version as
			// current.
			AppPreferences.setCitiesLastChecked(System.currentTimeMillis());
			result = AppPreferences.getCitiesVersion();
		} else {
			// Any other status fails without touching preferences.
			callback.onResult(false, 0);
			return;
		}
		callback.onResult(true, result);
	}

	private static void handleCitiesError(ResultCallback callback, Throwable e) {
		e.printStackTrace();
		callback.onResult(false, 0);
	}

	/**
	 * Built on first use from Analytics.getBaseUrl(); later URL changes arrive through
	 * onConfigChangedEvent.
	 */
	private ApiClient getApiClient() {
		if (apiClient == null) {
			apiClient = new ApiClient(Analytics.getBaseUrl());
		}
		return apiClient;
	}

	private void onDownloadSuccess(ResultCallback callback, Long dbVersion) {
		// A version of 0 from saveCityDb means failure. downloading is still true while the
		// callback runs, so a downloadCity call made from inside it is ignored.
		callback.onResult(dbVersion > 0, dbVersion);
		downloading = false;
	}

	private void onDownloadError(ResultCallback callback, Throwable e) {
		e.printStackTrace();
		callback.onResult(false, 0);
		downloading = false;
	}

	private static Observable<Response<ResponseBody>> createDownloadRequest(CityApi cityApi, City city, Long timerValue) {
		return cityApi.getCityDb(city.getUrl());
	}

	/**
	 * Each failure passes through RetryThreeTimesD: three retries, each 5 seconds later. The
	 * fourth error is not delayed and reaches onDownloadError.
	 */
	private ObservableSource<?> retryDownload(Observable<Throwable> request) {
		return request.flatMap(new RetryThreeTimesD(this))
				.delay(5, TimeUnit.SECONDS);
	}

	/**
	 * Requires the Current-Version header; without it nothing is written or imported and 0 is
	 * emitted.
	 */
	private static ObservableSource<Long> saveCityDb(City city, Response<ResponseBody> response) throws IOException {
		long result = 0;
		boolean success = false;
		String versionHeader = response.headers().get("Current-Version");
		if (versionHeader != null) {
			final long dbVersion = Long.parseLong(versionHeader);
			File filesDir = CityBusApplication.getInstance().getFilesDir();
			File dir = new File(filesDir, city.getUrl());
			dir.mkdirs();
			// Example: header 12 gives <filesDir>/<city url>/12.db.
			File file = new File(filesDir, city.getUrl() + "/" + dbVersion + ".db");
			// Set before importCity, so the city object handed to the import already holds the new
			// version.
			city.setDbVersion(dbVersion);

			try (ResponseBody body = response.body(); BufferedSink bufferedSink = Okio.buffer(Okio.sink(file))) {
				bufferedSink.writeAll(body.source());
			}
			success = CityBusApplication.getCityRepository().importCity(city, file);
			dir.delete();
			if (success) {
				// Preferences, route pruning and events change only after a successful import; the
				// route ids now in the city repository go to pruneRoutes and to the sticky event.
				AppPreferences.setDbVersions(dbVersion, city.getId());
				final ArrayList<Long> ids = CityBusApplication.getCityRepository().getRouteIds();
				CityBusApplication.getInstance().getRouteRepository().pruneRoutes(ids);

				EventBus.getDefault().post(new ConfigChangedEvent());
				EventBus.getDefault().postSticky(new RoutesUpdatedEvent(ids));
			}
			result = dbVersion;
			response.body().close();
		}
		// Header 12 with a successful import emits 12; a failed import emits 0, which
		// onDownloadSuccess reports as failure.
		return Observable.just(success ? result : 0);
	}
	
	private static Observable<Response<UpgradeResponse>> createUpgradeRequest(CityApi cityApi, City city, long current, long upgrade, Long timerValue) {
		return cityApi.getUpgrade(city.getUrl(), current, upgrade);
	}

	/**
	 * Uses RetryThreeTimesA; retrying resubscribes the whole upstream, timer included, so each
	 * retry waits 5 seconds plus the original delay.
	 */
	private ObservableSource<?> retryUpgrade(Observable<Throwable> request) {
		return request.flatMap(new RetryThreeTimesA(this))
				.delay(5, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * An exception thrown here goes to handleUpgradeError, which also clears updating.
	 */
	private void handleUpgradeResponse(City city, long upgrade, ResultCallback callback, Response<UpgradeResponse> upgradeResponse) {
		final UpgradeResponse r = upgradeResponse.body();
		// An HTTP error or empty body fails without touching the repository.
		if (!upgradeResponse.isSuccessful() || r == null) {
			callback.onResult(false, 0);
		} else {
			final CityRepository cityRepository = CityBusApplication.getCityRepository();
			// All edits below target this city's store, with removals applied before saves.
			cityRepository.switchStore(city.getId());
			cityRepository.removeRoutes(r.routesDelete);
			cityRepository.removeStops(r.stopsDelete);
			cityRepository.saveRoutes(r.routes);
			cityRepository.saveStops(r.stops);
			cityRepository.updateFavoriteRoutes(r.routesDisabled);
			if (r.city != null) {
				cityRepository.saveCity(r.city);
				CityBusApplication.refreshCurrentCity();
			}
			// Collects every route id touched: routesDelete [3] plus routes with ids 5 and 6 give
			// [3, 5, 6]. The copy keeps r.routesDelete itself unchanged.
			List<Long> updated = r.routesDelete == null ? new ArrayList<>() : new ArrayList<>(r.routesDelete);
			if (r.routes != null) {
				for (Route route : r.routes) {
					updated.add(route.getId());
				}
			}
			CityBusApplication.getInstance().getRouteRepository().pruneRoutes(updated);
			// Records the requested upgrade version as the city's current database version.
			AppPreferences.setDbCurrentVersion(upgrade, city.getId());

			Bundle params = new Bundle();
			params.putLong("value", upgrade);
			FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("db_update", params);
			EventBus.getDefault().post(new ConfigChangedEvent());
			EventBus.getDefault().postSticky(new RoutesUpdatedEvent(updated));

			callback.onResult(true, upgrade);
		}
		// Cleared on both branches so the next startUpgrade can run.
		updating = false;
	}

	private void handleUpgradeError(ResultCallback callback, Throwable e) {
		e.printStackTrace();
		callback.onResult(false, 0);
		updating = false;
	}

	/**
	 * fetchCities retry policy: RetryThreeTimesB, 5 seconds apart, results on the main thread.
	 */
	private ObservableSource<?> retryCitiesRequest(Observable<Throwable> request) {
		return request.flatMap(new RetryThreeTimesB(this))
				.delay(5, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread());
	}

	@SuppressLint("CheckResult")
	public void startUpgrade(final City city, final long current, final long upgrade, long delay, final ResultCallback callback) {
		// Returns without calling the callback when an upgrade is in flight or current already
		// equals upgrade.
		if (updating || current == upgrade) {
			return;
		}
		// create() installs the plain HeaderInterceptor on the shared OkHttp builder, replacing
		// any progress interceptor for services built afterwards.
		CityApi cityApi = getApiClient().create(CityApi.class);
		updating = true;

		// delay postpones the first request by that many milliseconds; responses and errors are
		// handled on the main thread.
		updateDisposables.add(Observable.timer(delay, TimeUnit.MILLISECONDS)
				.flatMap(aLong -> createUpgradeRequest(cityApi, city, current, upgrade, aLong))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.retryWhen(this::retryUpgrade)
				.subscribe(
						response -> handleUpgradeResponse(city, upgrade, callback, response),
						e -> handleUpgradeError(callback, e)));
	}

	@SuppressLint("CheckResult")
	public void fetchCities(final ResultCallback callback) {
		CityApi cityApi = getApiClient().create(CityApi.class);
		// The subscription is kept in neither CompositeDisposable, so neither dispose method
		// cancels it.
		cityApi.getCities("lutsk", AppPreferences.getCitiesVersion())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.retryWhen(this::retryCitiesRequest)
				.subscribe(
						response -> handleCitiesResponse(callback, response),
						e -> handleCitiesError(callback, e)
				);
	}

	/**
	 * A disposed CompositeDisposable disposes anything added later, so a fresh one is needed;
	 * downloading is reset because the disposed chain's handlers will not run.
	 */
	public void disposeCityRequests() {
		downloading = false;
		cityDisposables.dispose();
		cityDisposables = new CompositeDisposable();
	}

	/**
	 * Same replacement as disposeCityRequests, and updating is reset so a new upgrade can start.
	 */
	public void disposeUpdateRequests() {
		updateDisposables.dispose();
		updateDisposables = new CompositeDisposable();

		updating = false;
	}

	public void downloadCity(final City city, long delay, final ProgressResponseBody.ProgressListener listener, final ResultCallback callback) {
		if (downloading) {
			return;
		}
		downloading = true;

		ApiClient apiClient = getApiClient();
		// This per-download interceptor wraps each response body in ProgressResponseBody, so the
		// listener sees bytes as saveCityDb copies them to disk.
		CityApi cityApi = apiClient.createService(CityApi.class, new HeaderInterceptor() {
			@Override
			public okhttp3.Response intercept(Chain chain) throws IOException {
				okhttp3.Response response = super.intercept(chain);
				okhttp3.Response.Builder builder = response.newBuilder();
				builder.body(new ProgressResponseBody(response.body(), listener));
				return builder.build();
			}
		});

		// observeOn(io) moves the timer's emission onto the io scheduler, so the request and
		// saveCityDb run there. retryWhen sits before saveCityDb, so only request failures are
		// retried.
		cityDisposables.add(Observable.timer(delay, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.flatMap(aLong -> createDownloadRequest(cityApi, city, aLong))
				.retryWhen(this::retryDownload)
				.flatMap(response -> saveCityDb(city, response))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						version -> onDownloadSuccess(callback, version),
						e -> onDownloadError(callback, e))
		);
	}


	@Subscribe
	public void onConfigChangedEvent(ConfigChangedEvent event) {
		ApiClient apiClient = getApiClient();
		// Services built before this change keep the old URL; only later create calls use the new
		// one.
		if (!Analytics.getBaseUrl().equals(apiClient.getBaseUrl())) {
			apiClient.setBaseUrl(Analytics.getBaseUrl());
		}
	}

	/**
	 * Registration lets onConfigChangedEvent receive posts, including those this class makes after
	 * saving data.
	 */
	public CityRepositoryApi() {
		EventBus.getDefault().register(this);
	}
}
