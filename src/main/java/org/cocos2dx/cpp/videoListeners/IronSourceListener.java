/*
 * Relays IronSource rewarded-video events to native code. Each SDK callback wraps one or two calls
 * to private native methods in Runnables and hands them to AppActivity.RunInGL instead of calling
 * native code directly. Finish logging takes an integer state: 2 on reward, 1 when playback ends
 * and 0 when showing fails. On the reward and show-failure paths the log call is posted before the
 * outcome call. The listener keeps no fields, so every callback is independent of the ones before
 * it.
 */
package org.cocos2dx.cpp.videoListeners;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import org.cocos2dx.cpp.AppActivity;

public class IronSourceListener implements RewardedVideoListener
{
    @Override
    public void onRewardedVideoAdOpened ()
    {
        AppActivity.RunInGL(new Runnable()
        {
            @Override
            public void run()
            {
                RVAdOpened();
            }
        });
    }

    @Override
    public void onRewardedVideoAdClosed ()
    {
        AppActivity.RunInGL(new Runnable()
        {
            @Override
            public void run()
            {
                RVAdClosed();
            }
        });
    }

    /**
     * The flag is final so the anonymous Runnable can capture it, and the native side receives it
     * exactly as the SDK passed it in.
     */
    @Override
    public void onRewardedVideoAvailabilityChanged (final boolean videoAvailable)
    {
        AppActivity.RunInGL(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                RVAdAvailabilityChanged(videoAvailable);
                                }
                            });
    }

    /**
     * This callback has no Placement argument, so the logged placement id is always the fixed
     * string "rewardedVideo".
     */
    @Override
    public void onRewardedVideoAdStarted ()
    {
        AppActivity.RunInGL(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                RVlogEventStarted("rewardedVideo");
                                }
                            });
    }

    /**
     * The end of playback only logs finish state 1; whether a reward is granted is reported
     * separately through onRewardedVideoAdRewarded.
     */
    @Override
    public void onRewardedVideoAdEnded ()
    {
        AppActivity.RunInGL(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                RVlogEventFinish(1);
                                }
                            });
    }

    /**
     * The Placement argument is ignored. Two separate Runnables are posted, the finish log with
     * state 2 first and the reward notification second, so each reward yields both a log entry and
     * an RVAdRewarded call.
     */
    @Override
    public void onRewardedVideoAdRewarded (Placement placement)
    {
        AppActivity.RunInGL(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                RVlogEventFinish(2);
                                }
                            });
        AppActivity.RunInGL(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                RVAdRewarded();
                                }
                            });
    }

    /**
     * A show failure logs finish state 0 and then posts RVAdFailedWithError; the IronSourceError
     * details are not passed on to native code.
     */
    @Override
    public void onRewardedVideoAdShowFailed (IronSourceError ironSourceError)
    {
        AppActivity.RunInGL(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                RVlogEventFinish(0);
                                }
                            });
        AppActivity.RunInGL(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                RVAdFailedWithError();
                                }
                            });
    }

    /**
     * The body is empty, so clicks reach no native code.
     */
    @Override
    public void onRewardedVideoAdClicked(Placement placement)
    {
    }

    //Video events
    private native void RVAdAvailabilityChanged(boolean available);
    private native void RVAdRewarded();
    private native void RVAdFailedWithError();
    private native void RVAdOpened();
    private native void RVAdClosed();
    private native void RVInitSuccess();
    private native void RVInitFailedWithError();
    private native void RVlogEventStarted(String placementId);
    /**
     * These native declarations have no Java body, so any change to a name or parameter list here
     * must be matched in the native implementation; this class passes state 0, 1 or 2.
     */
    private native void RVlogEventFinish(int state);

}
