package com.ironsource.mediationsdk;

/**
 * Test code only: the user completes offers inside the offerwall stand-in and earns credits.
 */
public final class OfferwallUser {
    private OfferwallUser() {}

    public static void completeOffers(int credits) {
        IronSource.earnedCredits += credits;
    }
}
