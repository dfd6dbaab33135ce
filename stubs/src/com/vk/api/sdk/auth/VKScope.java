package com.vk.api.sdk.auth;

/**
 * Stand-in for the VK SDK's access scopes; the project asks for none by name.
 */
public enum VKScope {
}
