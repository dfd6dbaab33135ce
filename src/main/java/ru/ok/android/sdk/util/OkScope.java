/*
 * Defines public string constants naming authorization scopes, each value spelled exactly as its
 * field name.
 */
package ru.ok.android.sdk.util;

/**
 * Holds scopes for OK authorization request
 */
public class OkScope {
    /**
     * As static final String literals these are compile-time constants inlined into callers, so
     * changing a value needs callers recompiled.
     */
    public static final String VALUABLE_ACCESS = "VALUABLE_ACCESS";
    public static final String LONG_ACCESS_TOKEN = "LONG_ACCESS_TOKEN";
    public static final String APP_INVITE = "APP_INVITE";

    // Publication.
    public static final String PHOTO_CONTENT = "PHOTO_CONTENT";
    public static final String VIDEO_CONTENT = "VIDEO_CONTENT";

    // Groups.
    public static final String GROUP_CONTENT = "GROUP_CONTENT";

    // Status.
    public static final String SET_STATUS = "SET_STATUS";
}
