/*
 * Holds the SDK keys, the context and two persisted storages: NetworkStorage with server settings
 * and UsersStorages with per-user data and metrics. loadStorages reads both from disk and merges
 * in any legacy DataStorage; saveStorages writes them back. updateActiveUser picks the active user
 * from the pending ID or level. The config counts as initialized only once both storages exist,
 * and sendMetricsIfReady sends nothing before that.
 */
package com.eltenix.core.logic.sdk;

import android.content.Context;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.InstallChecker;
import com.eltenix.core.utils.log.CoreLog;

public class SDKConfig {

	/**
	 * Fills a single SDKConfig in place; build returns that same instance, so setters called on
	 * the builder afterwards still change it.
	 */
	public static class Builder {
		
		private SDKConfig config;
		
		public Builder(Context context) {
			config = new SDKConfig(context);
		}
		
		public Builder setAppKey(String appKey) {
			config.appKey = appKey;
			return this;
		}
		
		public Builder setPendingUserId(String pendingUserId) {
			config.pendingUserId = pendingUserId;
			return this;
		}
		
		public Builder setSecretKey(String secretKey) {
			config.secretKey = secretKey;
			return this;
		}
		
		public Builder setPendingLevel(int pendingLevel) {
			config.pendingLevel = pendingLevel;
			return this;
		}
		
		public SDKConfig build() {
			return config;
		}
		
	}
 	
	private String appKey;
	
	private String secretKey;
	
	private UsersStorages usersStorages;
	
	private NetworkStorage networkStorage;
	
	private String pendingUserId;
	
	/**
	 * Zero means no pending level was given.
	 */
	private int pendingLevel = 0;
	
	private final Context context; 
	
	private SDKConfig(Context context) {
		this.context = context;
	}
	
	public String getAppKey() {
		return appKey;
	}

	public Context getContext() {
		return context;
	}

	public int getEventParamsLimit() {
		
		if (networkStorage != null) {
			
		   return networkStorage.getCustomEventParamsCount();
		}
		
		// Used until a NetworkStorage is loaded or set.
		return 10; //default value
	}

	public NetworkStorage getNetworkStorage() {
		return networkStorage;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public UsersStorages getUsersStorages() {
		return usersStorages;
	}
	
	public void sendMetricsIfReady() {
		
		if(isInitialized()) {
			usersStorages.sendMetrics(context, networkStorage);
		}
	}
	
	public boolean isInitialized() {
		return usersStorages != null && networkStorage != null;
	}

	/**
	 * Expects loadStorages to have run first, since usersStorages is read directly.
	 */
	public boolean isTrackingAvailable() {
		return usersStorages.isTrackingAvailable();
	}

	public void loadStorages() {
		
		networkStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.NAME, true);
		
		usersStorages = IOUtils.loadStorage(context, UsersStorages.class, UsersStorages.NAME, true);

		// Runs after UsersStorages is loaded, because migration writes into it.
		migrateLegacyStorages();
	}
	
	private void migrateLegacyStorages() {
		
		// Moves the old single-user DataStorage and MetricsStorage under that user's ID and copies
		// the saved advertising ID and UDIDs. It then deletes both old files so migration happens
		// once.
		if(IOUtils.isStorageExist(context, DataStorage.NAME)) {
			
			DataStorage oldStorage = IOUtils.loadDataStorage(context);
			MetricsStorage metrics = IOUtils.loadStorage(context, MetricsStorage.class, "MetricsStorage", true);
			
			String userId = oldStorage.getUserId();
			metrics.setUserId(userId);
			metrics.setLevel(oldStorage.getLevel(), null, false);
			
			usersStorages.putDataStorage(userId, oldStorage);
			usersStorages.putMetricsStorage(userId, metrics);
			
			usersStorages.setSavedAdvertisingId(oldStorage.getSavedAdvertisingId());
			usersStorages.setSavedUdids(oldStorage.getSavedUdids());
			
			IOUtils.deleteStorage(context, DataStorage.NAME);
			IOUtils.deleteStorage(context, "MetricsStorage");
		}
	}
	
	public void saveStorages() {
		// Both saves share one try, so a failure in the first skips the second; errors are only
		// logged.
		try {
			IOUtils.saveStorage(context, networkStorage, NetworkStorage.NAME, true);
			IOUtils.saveStorage(context, usersStorages, UsersStorages.NAME, true);
		} catch (Exception e) {
			CoreLog.d("AnalyticsSdk", e.getMessage());
		}
	}

	public String getActiveUserId() {
		return usersStorages != null ? usersStorages.getActiveUserId() : null; 
    }

	public void setNetworkStorage(NetworkStorage networkStorage) {
		this.networkStorage = networkStorage;
    }

	public void updateActiveUser() {
		
		// With no users yet, a pending user ID wins over a pending level; with neither, the active
		// user ID is empty. The pending ID is cleared once used.
		if(usersStorages.getUsersCount() == 0) {
			
			if(pendingUserId != null) {
				usersStorages.setActiveUserId(pendingUserId);
				pendingUserId = null;
			} else if(pendingLevel != 0) {				
				usersStorages.setActiveUserId("", pendingLevel);	
			} else {
				usersStorages.setActiveUserId("");
			}
			
		} else {
			
			// With existing users, a missing pending ID becomes empty before updateActiveUserId,
			// and pendingLevel is applied even when it is 0.
			if(pendingUserId == null) {
				pendingUserId = "";
			}
			
			usersStorages.updateActiveUserId(pendingUserId);
			usersStorages.updateCurrentLevel(pendingLevel);
			
			usersStorages.getInfoIfNotExist();
		}
		
		usersStorages.clearNotClosedProgression();
		usersStorages.checkForChangeIds();
		
		// Marks a new install only when InstallChecker reports a first run.
		if (InstallChecker.isFirstRun(context)) {
			usersStorages.setNewInstall(true);
		}
	}

	public void setTrackingAvailable(boolean isAvailable) {
		usersStorages.setTrackingAvailable(isAvailable);
	}

}
