/*
 * Stand-in for Google Analytics v3's MapBuilder, which no registry serves. It holds the fields
 * of an event or a timing hit, and build returns them as a map.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mFields = new HashMap<String, String>();

	private MapBuilder set(String name, Object value) {
		if (value != null) {
			mFields.put(name, value.toString());
		}
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		// Plain key names here, unlike the real MapBuilder's &-prefixed field keys.
		return new MapBuilder().set("type", "event").set("category", category)
				.set("action", action).set("label", label).set("value", value);
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder().set("type", "timing").set("category", category)
				.set("interval", intervalInMilliseconds).set("name", name).set("label", label);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mFields);
	}
}
