/*
 * Holds work until the SDK is initialized. runOrDefer runs a task at once when SDKClient reports
 * initialized and queues it otherwise; runDeferred drains the queue in insertion order.
 */
package com.eltenix.core.logic.sdk;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.Iterator;

public class TaskQueue {

    private ArrayList<Runnable> deferredRuns = new ArrayList<Runnable>();

	public void runDeferred() {
		
		CoreLog.d("AnalyticsSdk", "Run deferred events");
		
		Iterator<Runnable> iter = deferredRuns.iterator();
		
		while(iter.hasNext()) {
			
			Runnable r = iter.next();
			
			if(r != null) {
				r.run();
			}
			
			// Each task is removed after it runs, so a drained task cannot run twice.
			iter.remove();
		}
	}

	public void runOrDefer(Runnable run) {
		
		if(run == null) {
			return;
		}
		
		if(SDKClient.getInstance().isInitialized()) {
			run.run();
		} else {
			deferredRuns.add(run);
		}
	}

}
