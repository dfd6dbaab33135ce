package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;

import java.util.Collection;

/**
 * Stand-in for the VK SDK (a sign-in service is not rebuilt). login registers a contract that
 * starts VK's login screen and reads its result: RESULT_OK with "access_token" and "user_id" is a
 * success; any other result is a failure, carrying the "error" code when the screen gave one.
 */
public class VK {
    public static final String ACTION_LOGIN = "com.vk.api.sdk.action.LOGIN";

    public static ActivityResultLauncher<Collection<VKScope>> login(
            ComponentActivity activity, ActivityResultCallback<VKAuthenticationResult> callback) {
        return activity.registerForActivityResult(new ActivityResultContract<Collection<VKScope>, VKAuthenticationResult>() {
            @Override
            public Intent createIntent(Context context, Collection<VKScope> scopes) {
                return new Intent(ACTION_LOGIN).putExtra("scopes", scopes.toString());
            }

            @Override
            public VKAuthenticationResult parseResult(int resultCode, Intent intent) {
                if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("access_token")) {
                    return new VKAuthenticationResult.Success(new VKAccessToken(
                            intent.getStringExtra("user_id"), intent.getStringExtra("access_token")));
                }
                VKAuthException exception = intent != null && intent.hasExtra("error")
                        ? new VKAuthException(intent.getIntExtra("error", 0)) : null;
                return new VKAuthenticationResult.Failed(exception);
            }
        }, callback);
    }
}
