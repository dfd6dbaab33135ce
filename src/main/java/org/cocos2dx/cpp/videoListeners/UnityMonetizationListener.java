/*
 * Bridges Unity Monetization placement events and ad-show results to native code. Each event is
 * wrapped in a Runnable and passed to AppActivity.RunInGL. Placement readiness, from the initial
 * content-ready callback and from later state changes, is reported as init success or failure, and
 * service errors are reported as failure. When an ad finishes, the outcome is first logged as a
 * numeric state and then reported as rewarded or not rewarded. The class acts both as the
 * monetization listener and as the show listener, and it keeps no fields of its own.
 */
package org.cocos2dx.cpp.videoListeners;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.UnityServices;
import com.unity3d.services.monetization.IUnityMonetizationListener;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import org.cocos2dx.cpp.AppActivity;

public class UnityMonetizationListener implements IUnityMonetizationListener, IShowAdListener
{
    /**
     * Success or failure follows placementContent.isReady() at the moment of the callback, and
     * placementId is never compared with AppActivity.placementId.
     */
    @Override
    public void onPlacementContentReady(String placementId, PlacementContent placementContent)
    {
        final boolean ready = placementContent.isReady();
        if (ready)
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
     * Only the new state matters. A change into READY reports success and a change into any other
     * state reports failure, so leaving READY also posts RVInitFailedWithError.
     */
    @Override
    public void onPlacementContentStateChange(String placementId, PlacementContent placementContent, UnityMonetization.PlacementContentState previousState, UnityMonetization.PlacementContentState newState)
    {
        final boolean ready = newState == UnityMonetization.PlacementContentState.READY;
        if (ready)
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
     * Service errors are reported as init failure regardless of error type or message.
     */
    @Override
    public void onUnityServicesError(UnityServices.UnityServicesError error, String message)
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

    /**
     * Two Runnables are posted per finish: the numeric log first, then the reward outcome.
     */
    @Override
    public void onAdFinished(String placementId, UnityAds.FinishState finishState)
    {
        // The variable is final and assigned on exactly one branch, so the Runnable below can
        // capture it.
        final int state;

        // State passed to native code: 0 = error, 1 = skipped, 2 = completed
        if (finishState == UnityAds.FinishState.ERROR)
        {
            state = 0;
        }
        else if (finishState == UnityAds.FinishState.SKIPPED)
        {
            state = 1;
        }
        else
        {
            // Any finish state other than ERROR and SKIPPED lands here, not only COMPLETED.
            state = 2;
        }

        AppActivity.RunInGL(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                RVlogEventFinish(state);
                                }
                            });

        // Unlike the UnityAdsListener, this code requires COMPLETED explicitly before rewarding. A
        // finish state that matches none of the three checks logs state 2 but posts neither
        // RVAdRewarded nor RVAdNotRewarded.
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
        else if (finishState == UnityAds.FinishState.COMPLETED)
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
     * The placementId argument is ignored. AppActivity.placementId is read inside run(), so the
     * logged id is the field's value when the Runnable executes, not when the event arrives.
     */
    @Override
    public void onAdStarted(String placementId)
    {
        AppActivity.RunInGL(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                RVlogEventStarted(AppActivity.placementId);
                                }
                            });
    }

    private native void RVAdRewarded();
    private native void RVAdNotRewarded();
    private native void RVInitSuccess();
    private native void RVInitFailedWithError();
    private native void RVlogEventStarted(String placementId);
    /**
     * The int state follows the 0, 1, 2 mapping chosen in onAdFinished.
     */
    private native void RVlogEventFinish(int state);

}
