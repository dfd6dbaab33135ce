/*
 * Forwards events from the Unity Ads listener interface to native code, each as a Runnable handed
 * to AppActivity.RunInGL. Readiness and SDK errors are reported as init success or failure. A
 * finished ad is reported as rewarded or not rewarded depending on how playback ended. Start
 * events are dropped, and no state is kept between calls.
 */
package org.cocos2dx.cpp.videoListeners;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import org.cocos2dx.cpp.AppActivity;

public class UnityAdsListener implements IUnityAdsListener
{
    /**
     * The placementId argument is not checked. Readiness is judged for AppActivity.placementId, so
     * a ready event for any placement reports success or failure according to that configured
     * placement.
     */
    @Override
    public void onUnityAdsReady(String placementId)
    {
        if (UnityAds.isReady(AppActivity.placementId))
        {
            AppActivity.RunInGL(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                    RVInitSuccess();
                                    }
                                });
        }
        else
        {
            AppActivity.RunInGL(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                    RVInitFailedWithError();
                                    }
                                });
        }
    }

    /**
     * Start events reach no native code.
     */
    @Override
    public void onUnityAdsStart(String placementId)
    {

    }

    /**
     * SKIPPED and ERROR both count as not rewarded. Every other finish state, COMPLETED included,
     * falls to the else branch and posts RVAdRewarded.
     */
    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState)
    {
        if (finishState == UnityAds.FinishState.SKIPPED || finishState == UnityAds.FinishState.ERROR)
        {
            AppActivity.RunInGL(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                    RVAdNotRewarded();
                                    }
                                });
        }
        else
        {
            AppActivity.RunInGL(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                    RVAdRewarded();
                                    }
                                });
        }
    }

    /**
     * Every SDK error, whatever its type or message, is reported through the same init-failure
     * call used when the placement is not ready.
     */
    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message)
    {
        AppActivity.RunInGL(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                RVInitFailedWithError();
                                }
                            });
    }
    private native void RVAdNotRewarded();
    private native void RVAdRewarded();
    private native void RVInitSuccess();
    private native void RVInitFailedWithError();
}
