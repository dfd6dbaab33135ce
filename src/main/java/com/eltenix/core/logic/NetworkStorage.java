/*
 * Holds the tracking configuration that the server sends as a JSON object: batch size, flush and
 * alive intervals, a limit on custom event parameters, session timing, a custom-UDID flag and a
 * table of metric exclusions. The no-argument constructor keeps the field defaults, and the JSON
 * constructor overwrites them from the response. isMetricAllowed and isProfileKeyExcluded read the
 * exclusion table, which maps a metric code to a list of values. The time getters turn stored
 * seconds into the milliseconds callers use for timers.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkStorage implements Serializable {
	private static final long serialVersionUID = 5L;
	public static final int MAX_ATTEMPTS = 1;
	public static final int DEFAULT_COUNT = 10;

	private String worker = "";
	private String configVersion;
	/**
	 * Maps a metric code to the values excluded for it. An empty list excludes every metric with
	 * that code, and the key "pl" holds excluded profile keys.
	 */
	private HashMap<String, ArrayList<Object>> excludes;

	private int sendCount = DEFAULT_COUNT;
	private int customEventParamsCount = 20;
	/**
	 * Stored in seconds; getTimeForRequest multiplies it by 1000.
	 */
	private long timeForRequest = 120; // defaults parameter
	private long sessionDelay = 10; // defaults parameter

	private boolean useCustomUDID;
	private boolean excludeAll;

	/**
	 * Both timeouts are in seconds: 10 * 60 is ten minutes, and 5 * 60 is five.
	 */
	private long sessionTimeout = 10 * 60;
	private long aliveTimeout = 5 * 60;

	public static final String NAME = NetworkStorage.class.getSimpleName();

	public NetworkStorage() {
		excludes = new HashMap<>();
	}

	public NetworkStorage(JSONObject json) {
		if (json != null) {
			this.worker = json.optString("worker");
			// optInt and optLong return 0 for a missing key, so an absent field here replaces the
			// default with 0. Only the two timeouts at the end pass a fallback value.
			this.sendCount = json.optInt("countForRequest");
			this.timeForRequest = json.optLong("timeForRequest");
			this.customEventParamsCount = json.optInt("eventParamsCount");
			this.sessionDelay = json.optLong("sessionDelay");
			json.optLong("serverTime");
			Object objExcludes = json.opt("exclude");
			if (objExcludes != null) {
				// The string "all" switches off every metric through excludeAll and leaves the map
				// unfilled.
				if (objExcludes instanceof String && objExcludes.equals("all")) {
					this.excludeAll = true;
				} else if (objExcludes instanceof JSONObject) {
					this.excludes = new HashMap<>();
					JSONObject objectExc = (JSONObject) objExcludes;
					Iterator<String> keys = objectExc.keys();

					while (keys.hasNext()) {
						String key = keys.next();
						JSONArray arrayExc = objectExc.optJSONArray(key);
						// A single value stands for a list of one.
						if (arrayExc == null) {
							arrayExc = new JSONArray().put(objectExc.opt(key));
						}
						ArrayList<Object> list = new ArrayList<>();
						for (int j = 0; j < arrayExc.length(); j++) {
							list.add(arrayExc.opt(j));
						}
						this.excludes.put(key, list);
					}
				}
			} else {
				this.excludes = new HashMap<>();
			}
			configVersion = json.optString("configVersion");
			this.useCustomUDID = json.optBoolean("useCustomUDID");
			sessionTimeout = json.optLong("sessionTimeout", 10 * 60);
			aliveTimeout = json.optLong("aliveTimeout", 5 * 60);
		} else if (this.excludes == null) {
			this.excludes = new HashMap<>();
		}
	}

	/**
	 * Decides whether a metric may be recorded. If its code has no entry, it is allowed. An empty
	 * list blocks every metric with that code. Otherwise the list is matched against a value taken
	 * from the metric: the event name, tutorial step, purchase id or social network name. For
	 * example, the list ["a"] under the custom event code blocks an event named a but allows one
	 * named b. A type with no case below passes whenever its list is not empty.
	 */
	@SuppressWarnings("unchecked")
	boolean isMetricAllowed(Metric metric) {
		if (excludeAll || excludes == null) {
			excludes = new HashMap<>();
			return false;
		} else {
			String metricKey;
			ArrayList<Object> objects;
			int size;
			try {
				metricKey = metric.getMetricCode();
				objects = excludes.get(metricKey);
				if (objects == null) {
					return true;
				} else {
					size = objects.size();
				}
			} catch (Exception e) {
				return false;
			}

			if (size == 0)
				return false;

				//специфика метрик
				try {
					if (metric instanceof CustomEvent) {
						String eventName = ((CustomEvent) metric).getEventName();
						for (Object ob : objects) {
							if (ob.equals(eventName))
								return false;
						}
					} else if (metric instanceof TutorialMetric) {
						int stepID = ((TutorialMetric) metric).getStep();
						for (Object ob : objects) {
							// The cast unboxes an Integer. Any other element type throws, and the
							// catch below then lets the metric through.
							if ((int) ob == stepID)
								return false;
						}
					} else if (metric instanceof InGamePurchaseMetric) {
						String purchaseID = ((InGamePurchaseMetric) metric).getPurchaseId();
						for (Object ob : objects) {
							if (ob.equals(purchaseID))
								return false;
						}
					} else if (metric instanceof SocialConnectMetric) {
						String networkName = ((SocialConnectMetric) metric).getNetworkName();
						if (networkName != null) {
							for (Object ob : objects) {
								if (ob.equals(networkName))
									return false;
							}
						}
					} else if (metric instanceof SocialPostMetric) {
						String networkName = ((SocialPostMetric) metric).getNetworkName();
						if (networkName != null) {
							for (Object ob : objects) {
								if (ob.equals(networkName))
									return false;
							}
						}
					}

				} catch (Exception e) {
					return true;
				}

			return true;
		}
	}

	/** Delete all exc elements */
	void clearExclusions() {
		if (excludes != null)
			excludes.clear();
	}

	/**
	 * Profile keys listed under "pl" are excluded. With no map, an empty one is created and
	 * nothing is excluded.
	 */
	public boolean isProfileKeyExcluded(String key) {
		if (excludes != null) {
			ArrayList<Object> objects = excludes.get("pl");
			return objects != null && objects.contains(key);
		} else {
			excludes = new HashMap<>();
			return false;
		}
	}

	String getWorker() {
		return worker;
	}

	void setWorker(String worker) {
		this.worker = worker;
	}

	@Override
	public String toString() {
		return "\n" + NAME + ":" + "\n" +

		"Worker: " + worker;
	}

	String getConfigVersion() {
		return configVersion;
	}

	void setTimeForRequest(int timeForRequest) {
		this.timeForRequest = timeForRequest;
	}

	void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}

	void setCustomEventParamsCount(int customEventParamsCount) {
		this.customEventParamsCount = customEventParamsCount;
	}

	/**
	 * Converts seconds to milliseconds: the default 120 becomes 120000, the delay SDKClient uses
	 * for its flush timer.
	 */
	long getTimeForRequest() {
		return timeForRequest * 1000;
	}

	/**
	 * A null version stays null; any other value is reset to an empty string.
	 */
	void clearConfigVersion() {
		if (configVersion != null)
			configVersion = "";
	}

	/**
	 * Returned in seconds, unlike the two getters that return milliseconds.
	 */
	long getSessionTimeout() {
		return sessionTimeout;
	}

	boolean isUseCustomUDID() {
		return useCustomUDID;
	}

	void setUseCustomUDID(boolean useCustomUDID) {
		this.useCustomUDID = useCustomUDID;
	}

	/**
	 * Converts seconds to milliseconds: the default 300 gives 300000, the alive timer delay.
	 */
	public long getAliveTimeout() {
		return aliveTimeout * 1000;
	}

	public int getCustomEventParamsCount() {
		return customEventParamsCount;
	}

	public int getSendCount() {
		return sendCount;
	}

	public long getSessionDelay() {
		return sessionDelay;
	}
}
