/*
 * Talks to the analytics backend in two stages. First a balancer request learns which worker
 * server to use, along with config limits. Metrics are then posted to that worker.
 * loadWorkerServer waits for the advertiser ID lookup, then requestServerUrl posts a signed
 * request and turns the JSON reply into a NetworkStorage, which is handed back on the main thread.
 * sendOrStore sends MetricsStorage batches one at a time and returns them to the user storages
 * when no worker is known or a send fails. balancerUrl and urlSuffix are static and shared by both
 * URL builders.
 */
package com.eltenix.core.logic;

import android.content.Context;
import android.os.Handler;

import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.NetworkCallback;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.request.RequestBuilder;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.OnBoolResult;
import com.eltenix.core.utils.OnStringResult;
import com.eltenix.core.utils.metrics.MetricsPacket;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {

	public static final String TAG = "a";
	
	private static final String DEFAULT_BALANCER_URL = "https://balancer.analytics.example";
	
	private static String balancerUrl = "";
	
	private static String urlSuffix = "";
	
	static void loadWorkerServer(final Context context, final NetworkCallback callback) {
				
		// The advertiser ID result is ignored; the callback only makes the balancer request wait
		// until the lookup finishes.
		DeviceUtils.getAdvertiserID(context, new OnBoolResult() {
			@Override
			public void onResult(String adId, boolean isLimited) {
				requestServerUrl(context, callback);		
			}
		});
		
	}
	
	private static void requestServerUrl(final Context context, final NetworkCallback callback) {
		
		//Load local config storage
		final NetworkStorage localConfigStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.NAME, true);
			
		Request request = new Request(getServerUrl());
		
		request.addParameter("f", "get_worker_server_url_v3");
		request.addParameter("id", SDKClient.getInstance().getApplicationKey());
		request.setNeedSigned(true);
		

		RequestBuilder builder = new RequestBuilder(context, localConfigStorage != null ? localConfigStorage.getConfigVersion() : null);
		
		request.setPostData(builder.build().toString().getBytes());
		
		new CoreAsyncTask(new OnRequestSend() {
				
			@Override
			public void OnSend(Response res) {
				
				NetworkStorage responseConfig = null;
				
				try {
					
					String response = res.getResponseMessage();

					if (response != null && !response.equals("")) {
						
						JSONObject obj = new JSONObject(res.getResponseMessage());
						
						// A missing "result" gives -1, which takes the else branch below and
						// builds the whole config from the reply.
						final int status = obj.optInt("result", -1);
						final String worker_url = obj.optString("worker");
						final int timeForRequest = obj.optInt("timeForRequest");
						final int countForRequest = obj.optInt("countForRequest");
						final int eventParams = obj.optInt("eventParamsCount");
						
						// Status 0 keeps the local config, 1 builds a new one from the reply, and
						// 2 keeps the local one but clears its exclusions and config version. Any
						// other non-negative value starts from an empty NetworkStorage. In every
						// case the worker URL, timing, count, parameter limit and custom UDID flag
						// from this reply overwrite the chosen config.
						if (status >= 0) {
							
							switch (status) {
								
								case 0:
									responseConfig = localConfigStorage;
									break;
							
								case 1:
									responseConfig = new NetworkStorage(obj);
									break;
									
								case 2:
									
									responseConfig = localConfigStorage;
									
									if(responseConfig != null) {	
										responseConfig.clearExclusions();
										responseConfig.clearConfigVersion();
									}
									
									break;
							}
							
							if(responseConfig == null) {
								responseConfig = new NetworkStorage();
							}
							
							responseConfig.setWorker(worker_url);
							responseConfig.setTimeForRequest(timeForRequest);
							responseConfig.setSendCount(countForRequest);
							responseConfig.setCustomEventParamsCount(eventParams);
							responseConfig.setUseCustomUDID(obj.optBoolean("useCustomUDID", false));
							
						} else {
							//if status < 0, use the settings sent by the server
							responseConfig = new NetworkStorage(obj);
						}
					}
				} catch (JSONException e) {
					CoreLog.e("AnalyticsSdk", "", e);
				}
				
				// Reached when the reply was empty or threw JSONException: falls back to the saved
				// config, or to an empty NetworkStorage when none was saved.
				if (responseConfig == null) {
					
					responseConfig = new NetworkStorage();
					
					if(localConfigStorage != null) {
						responseConfig = localConfigStorage;
					}
				}
				
				//Post to main thread
				if(callback != null) {
					postStorageCallback(context, callback, responseConfig);
				}
			}
		}).execute(request);
	}

	static void setBalancerUrl(String balancerUrl) {
		ServerClient.balancerUrl = balancerUrl;
	}
	
	/**
	 * Posting through a Handler on the context's main looper makes onStorageReady run on the main
	 * thread whichever thread delivered the response.
	 */
	private static void postStorageCallback(final Context context, final NetworkCallback callback, final NetworkStorage storage) {
		//Post to main thread
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onStorageReady(storage);
			}
		});
	}
	
	static void setUrlSuffix(final String urlSuffix) {
	    ServerClient.urlSuffix = urlSuffix;
    }
	
	public static String getServerUrl() {
		
		String url = DEFAULT_BALANCER_URL;
			
		if (balancerUrl != null && balancerUrl.length() != 0) {
			url = balancerUrl;
		}
		
		String currentUrlSuffix = urlSuffix;
		if (currentUrlSuffix == null) {
			currentUrlSuffix = "";
		}
				
		return  url + currentUrlSuffix + "/web";
	}
	
	static void sendOrStore(final Context context, final NetworkStorage storage, final ArrayList<MetricsStorage> metrics) {

		// A null storage or an empty worker URL means there is nowhere to send, so the batches go
		// back to the users storages and the session is cleared.
		if (storage == null || storage.getWorker().length() == 0) {

			CoreLog.i(TAG, "Not active node server. Save ...");

			storeMetrics(metrics);

		} else {
			
			DeviceUtils.getDeviceIDs(context, new OnStringResult() {
				@Override
				public void onResult(String uid, String prevUid) {
					
					MetricsPacket packet = new MetricsPacket();
					packet.setUid(uid);
					packet.setPrevUid(prevUid);
					packet.setNetworkStorage(storage);
					packet.setMetrics(metrics);
					
					// prepare and build must run before sending, since sendMetricsPacket reads
					// batches from the packet until getMetricsStorage returns null.
					packet.prepare();
					packet.build();
					
					sendMetricsPacket(packet);
				}
			});
		}
	}
	
	/**
	 * Sends one batch per call and, on HTTP 200, calls itself again for the next one, so batches
	 * go out strictly one after another.
	 */
	private static void sendMetricsPacket(final MetricsPacket packet) {
		
		final MetricsStorage metricsStorage = packet.getMetricsStorage();
		
		NetworkStorage networkStorage = packet.getNetworkStorage();
		
		if (metricsStorage != null) {

			boolean sendUserIds = networkStorage.isUseCustomUDID();
			
			String postData = metricsStorage.toJSON().toString();

			Request request = new Request(buildCoreUrl(networkStorage) + "/core");

			request.addParameter("id", SDKClient.getInstance().getApplicationKey());
			request.addParameter("uid", packet.getUid());
			request.addParameter("prev", packet.getPrevUid());
			
			// Custom user IDs are sent only when the worker config enables useCustomUDID.
			if(sendUserIds) {
				request.addParameter("cuid", metricsStorage.getUserId());
				request.addParameter("pcuid", metricsStorage.getPrevUserId());
			}
			
			
			request.setNeedSigned(true);
			request.setPostData(postData.getBytes());

			new CoreAsyncTask(new OnRequestSend() {
				@Override
				public void OnSend(Response res) {

					int status = res.getResponseCode();

					if (status == Response.CODE_OK) {
						CoreLog.i("AnalyticsSdk", "Metric storage has been send successfully");
						sendMetricsPacket(packet); //send next...
					} else {

						// Any code other than 200 ends the chain. The failed batch is put back at
						// index 0 so it stays first, and the remaining list is stored for a later
						// try.
						ArrayList<MetricsStorage> metrics = packet.getMetrics();

						metrics.add(0, metricsStorage);

						storeMetrics(metrics);
					}
				}
			}).execute(request);
		}
	}
	
	private static String buildCoreUrl(NetworkStorage storage) {
		
		String suffix = urlSuffix;
		
		if (suffix == null) {
			suffix = "";
		}
		
		return storage.getWorker() + suffix;
	}
	
	private static void storeMetrics(ArrayList<MetricsStorage> metrics) {		
		SDKClient.getInstance().getUsersStorages().restoreMetrics(metrics);        
        SDKClient.getInstance().clearSession();
	}
	
}
