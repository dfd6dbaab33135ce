package ru.ok.android.sdk;

/**
 * Stand-in for the Odnoklassniki SDK's request modes.
 */
public enum OkRequestMode {
    DEFAULT
}
