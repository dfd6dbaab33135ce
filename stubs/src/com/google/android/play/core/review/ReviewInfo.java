package com.google.android.play.core.review;

/**
 * Stand-in for Play's in-app review: the permission to show one review flow.
 */
public class ReviewInfo {
}
