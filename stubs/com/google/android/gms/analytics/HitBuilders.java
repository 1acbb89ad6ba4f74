// Stand-in for Google Analytics' HitBuilders (an analytics service, not served here): the
// builders put together the parameter map that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class HitBuilder<T extends HitBuilder<T>> {
		final Map<String, String> params = new HashMap<String, String>();

		/**
		 * set is package-private in this stub, whereas Google Analytics' HitBuilder makes set
		 * public for custom parameters.
		 */
		@SuppressWarnings("unchecked")
		T set(String key, String value) {
			params.put(key, value);
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) { return set("&ec", category); }

		public EventBuilder setAction(String action) { return set("&ea", action); }

		public EventBuilder setLabel(String label) { return set("&el", label); }

		public EventBuilder setValue(long value) { return set("&ev", Long.toString(value)); }
	}
}
