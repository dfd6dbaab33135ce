/*
 * Turns a decoded install referrer string into referral property values.
 */
package com.eltenix.core.logic.referrer;

import com.eltenix.core.data.consts.ReferralProperty;

import java.util.HashMap;

public interface ReferralParser {
    HashMap<ReferralProperty, String> parse(String referrerString);
}
