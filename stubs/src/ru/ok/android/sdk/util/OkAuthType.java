package ru.ok.android.sdk.util;

/**
 * Stand-in for the Odnoklassniki SDK's authorization types.
 */
public enum OkAuthType {
    ANY
}
