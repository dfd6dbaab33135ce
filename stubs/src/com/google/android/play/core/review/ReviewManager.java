package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play's in-app review: each request answers with a ReviewInfo, and each launched
 * flow is kept with the ReviewInfo it used up.
 */
public class ReviewManager {
    private static final List<ReviewInfo> launched = new ArrayList<>();

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        if (reviewInfo == null || launched.contains(reviewInfo)) {
            return Tasks.forException(new IllegalStateException("ReviewInfo already used"));
        }
        launched.add(reviewInfo);
        return Tasks.forResult(null);
    }

    public static List<ReviewInfo> getLaunchedFlows() {
        return launched;
    }
}
