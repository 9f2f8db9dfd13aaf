// Stand-in for Google Play services' GoogleApiClient: Play services can't run here; keeps the context and the
// options of the APIs added, for the stand-in sign-in.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
	private final Context context;
	private final Map<Api<?>, Object> apis;

	private GoogleApiClient(Context context, Map<Api<?>, Object> apis) {
		this.context = context;
		this.apis = apis;
	}

	public Context getContext() {
		return context;
	}

	public Object getApiOptions(Api<?> api) {
		return apis.get(api);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final Map<Api<?>, Object> apis = new HashMap<>();

		public Builder(Context context) {
			this.context = context;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			apis.put(api, options);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, apis);
		}
	}
}
