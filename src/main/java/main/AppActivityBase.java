/*
 * Hosts the Cocos2d-x game activity and serves as the hub that static bridge classes reach through
 * the static instance field, which is set in onCreate and cleared in onDestroy. Platform managers
 * are public fields that this class never assigns. The class forwards activity results to them,
 * releases the billing managers on destroy and completes VK login through a launcher registered at
 * creation. It also stores launches from notifications in activity-private preferences, tracks
 * foreground state and the top display-cutout inset, hands a picked image Base64-encoded to native
 * code on the GL thread, and tracks the notification permission state.
 */
package main;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collection;

import main.ad.AppLovinManagerBase;
import main.ad.IronSourceManagerBase;
import main.ad.OfferwallManagerBase;
import main.ad.TapjoyOfferwallManagerBase;
import main.auth.FbManagerBase;
import main.auth.GpManagerBase;
import main.auth.OkManagerBase;
import main.auth.VkManagerBase;
import main.auth.XsManagerBase;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivityBase extends Cocos2dxActivity {
    /**
     * Keys in the activity's private preferences under which a notification launch is stored; the
     * time key holds milliseconds since the epoch.
     */
    public static final String PREF_NOTIFICATION_TITLE = "pending_notification_title";
    public static final String PREF_NOTIFICATION_MESSAGE = "pending_notification_message";
    public static final String PREF_NOTIFICATION_TIME = "pending_notification_time";
    /**
     * Intent extras read by checkNotificationIntent; the flag must be true before the title and
     * message are read.
     */
    public static final String EXTRA_FROM_NOTIFICATION = "from_notification";
    public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
    public static final String EXTRA_NOTIFICATION_MESSAGE = "notification_message";
    /**
     * Null before the first onCreate and after onDestroy; every static bridge method reaches the
     * managers through it.
     */
    public static AppActivityBase instance;
    /**
     * True between onStart and onStop; volatile so that threads other than the main thread see the
     * latest value.
     */
    public static volatile boolean IsInForeground = false;
    /**
     * Divides pixels by display density and truncates, so 100 px at density 3.0 gives 33.33,
     * returned as 33.
     */
    private int convertPxToPoints(final float px) {
        return (int) (px / getResources().getDisplayMetrics().density);
    }

    /**
     * None of these are assigned here. onActivityResult calls okManager, gpManager and fbManager
     * without a null check, and the VK callback uses vkManager, so these must be set before those
     * paths run.
     */
    public PlatformBase.Platform platform;
    public PushManagerBase pushManager;
    public GpManagerBase gpManager;
    public OkManagerBase okManager;
    public FbManagerBase fbManager;
    public VkManagerBase vkManager;
    public XsManagerBase xsLoginManager;
    public TapjoyOfferwallManagerBase tapjoyOfferwallManager;
    public EltenixManagerBase eltenixManager;
    public XsollaManagerBase xsManager;
    public NativeCallBase nativeCall;
    public MailBase mail;
    public BillingManagerBase billingManager;
    /**
     * Same base type as billingManager, but reached only through the subscription-specific static
     * methods of BillingManagerBase.
     */
    public BillingManagerBase subscriptionManager;
    public RuStoreInAppManagerBase ruStoreBillingManager;
    public HuaweiManagerBase huaweiManager;
    public HuaweiInAppManagerBase huaweiInAppManager;
    public AppLovinManagerBase applovinManager;
    public IronSourceManagerBase isManager;
    public OfferwallManagerBase offerwallManager;
    /**
     * Returned by VK.login in createVKActivity; launching it with a scope collection starts VK
     * sign-in.
     */
    public ActivityResultLauncher<Collection<VKScope>> vkAuth;
    public SBPWebViewControllerBase sbpWebViewController;
    /**
     * Request code that routes a result to handleImageResult instead of to the login managers.
     */
    private int IMAGE_INTENT_ID = 2281488;
    public enum NotificationState {
        NotActive,
        Active,
        NotSupported
    };
    /**
     * Stays NotActive until askNotificationPermission or the permission callback updates it.
     */
    private NotificationState notificationState = NotificationState.NotActive;

    /**
     * Raw pixels, refreshed on every insets dispatch.
     */
    private int mSystemWindowInsetBottom = 0;
    /**
     * Raw pixels; stays 0 below Android 9, while no cutout is reported, or until the first
     * dispatch.
     */
    private int mSafeInsetTop = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance must be set before createVKActivity, which passes the static instance to
        // VK.login. The launcher is registered here, before the activity starts, as the Activity
        // Result API requires.
        instance = this;
        this.createVKActivity();
        this.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.initDisplayCutout();
        checkNotificationIntent(getIntent());
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tapped while the activity already exists arrives here instead of through
        // onCreate.
        checkNotificationIntent(intent);
    }

    /**
     * Only intents flagged as coming from a notification are stored. The extras are then removed,
     * so a later check of the same Intent object finds no flag and saves nothing again.
     */
    private void checkNotificationIntent(Intent intent) {
        if (intent == null) return;
        
        if (intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
            String title = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
            String message = intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE);
            Log.d("NOTIFY", "App launched from notification: " + title);
            
            // Сохраняем данные уведомления в SharedPreferences
            savePendingNotification(title, message);
            
            intent.removeExtra(EXTRA_FROM_NOTIFICATION);
            intent.removeExtra(EXTRA_NOTIFICATION_TITLE);
            intent.removeExtra(EXTRA_NOTIFICATION_MESSAGE);
        }
    }
    
    /**
     * A null title or message is saved as an empty string. Each save overwrites all three keys, so
     * only the latest notification launch is kept. apply writes asynchronously, and any exception
     * is only logged.
     */
    private void savePendingNotification(String title, String message) {
        try {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_NOTIFICATION_TITLE, title != null ? title : "");
            editor.putString(PREF_NOTIFICATION_MESSAGE, message != null ? message : "");
            editor.putLong(PREF_NOTIFICATION_TIME, System.currentTimeMillis());
            editor.apply();
            Log.d("NOTIFY", "Saved pending notification: " + title);
        } catch (Exception e) {
            Log.e("NOTIFY", "Failed to save pending notification", e);
        }
    }

    /**
     * Top cutout inset converted with convertPxToPoints; 0 until a cutout has been reported.
     */
    public int getSafeInsetTopInPoints() {
        return this.convertPxToPoints(this.mSafeInsetTop);
    }
    private void initDisplayCutout() {
        // android 9 and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // From Android 9 on, the window may extend into the display cutout along the short
            // screen edges.
            this.getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Runs on each insets dispatch; the bottom inset is always refreshed, while the cutout
        // inset is read only from Android 9 on.
        this.getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            this.mSystemWindowInsetBottom = insets.getSystemWindowInsetBottom();
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P)
                return insets; // early return

            DisplayCutout dispCutout = insets.getDisplayCutout();
            if (dispCutout == null)
                return insets; // early return
            // Only the first nonzero value is kept, and later dispatches, such as after rotation,
            // leave it unchanged. A reported 0 leaves it open to be set by a later dispatch.
            if (this.mSafeInsetTop == 0)
                this.mSafeInsetTop = dispCutout.getSafeInsetTop();

            return insets;
        });
    }

    /**
     * Raw pixel value; getSafeInsetTopInPoints gives it in points.
     */
    public int getSafeInsetTop() {
        return this.mSafeInsetTop;
    }

    private void createVKActivity() {
        // On success the token is stored on vkManager and native code gets true with code -1. On
        // failure it gets false with the web view error, or 999 when the failure carries no
        // exception. Any other result type reports nothing.
        this.vkAuth = VK.login(this.instance, result -> {
            if (result instanceof VKAuthenticationResult.Success) {
                this.vkManager.token = ((VKAuthenticationResult.Success) result).getToken();
                this.vkManager.nativeOnLogin(true, -1);
            } else if (result instanceof VKAuthenticationResult.Failed) {
                VKAuthenticationResult.Failed failed = (VKAuthenticationResult.Failed) result;
                this.vkManager.nativeOnLogin(false, failed.getException() == null ? 999 : failed.getException().getWebViewError());
            }
        });
    }


    /**
     * Empty here, as are signIn and logEvent, for subclasses to override.
     */
    public void triggerWebViewShow(String url) {
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Red 5, green 6 and blue 5 bits, no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    @Override
    protected void onDestroy() {
        // Billing managers are released after the base teardown. instance is then cleared, so
        // static bridge calls that check it become no-ops.
        super.onDestroy();
        if (this.billingManager != null) {
            this.billingManager.onDestroy();
        }
        if (this.subscriptionManager != null) {
            this.subscriptionManager.onDestroy();
        }
        instance = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        IsInForeground = true;
    }

    @Override
    protected void onStop() {
        IsInForeground = false;
        super.onStop();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Image picks return early, so their result never reaches the login managers.
        if (requestCode == IMAGE_INTENT_ID) {
            this.handleImageResult(requestCode, resultCode, data);
            return;
        }
        // Every other request code is offered to each login manager in turn; xsManager and
        // xsLoginManager are skipped when null.
        this.okManager.onActivityResult(requestCode, resultCode, data);
        this.gpManager.onActivityResult(requestCode, resultCode, data);
        this.fbManager.onActivityResult(requestCode, resultCode, data);
        if( this.xsManager != null){
            this.xsManager.onActivityResult(requestCode, resultCode, data);
        }
        if( this.xsLoginManager != null){
            this.xsLoginManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing unless the picker returned RESULT_OK with a content Uri. Any failure to open or
     * read the stream is logged, and no native callback is made.
     */
    private void handleImageResult (int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (null != data && data.getData() != null) {
                try {
                    Uri imageFilename = data.getData();
                    InputStream iStream =   getContentResolver().openInputStream(imageFilename);
                    // Reads to the end: available() and a single read may both give less than the
                    // whole image.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try {
                        byte[] chunk = new byte[8192];
                        for (int size; (size = iStream.read(chunk)) != -1; ) {
                            buffer.write(chunk, 0, size);
                        }
                    } finally {
                        iStream.close();
                    }
                    // Base64.DEFAULT inserts line breaks every 76 characters, so native code
                    // receives multi-line text.
                    final String imageStr = Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT);
                    // Posted to the GL thread, so the native callback runs after this method
                    // returns and off the UI thread.
                    this.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            AppActivityBase.this.onImageSelected(imageStr);
                        }
                    });
                    Log.d("AppActivityBase", "Image will be uploaded");
                } catch (Exception ex) {
                    Log.d("AppActivityBase", "Image result exception: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Implemented in native code; receives the picked file's bytes Base64-encoded, in whatever
     * format the content provider supplied.
     */
    native void onImageSelected(String imagePng);

    public void signIn() {
    }

    /**
     * Requires a live activity; with instance null this throws NullPointerException.
     */
    public static void copyTextToClipboard(String text) {
        instance.onCopyTextToClipboard(text);
    }

    private void onCopyTextToClipboard(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("label", text);
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * The chosen content comes back through onActivityResult under IMAGE_INTENT_ID.
     */
    public void selectImage() {
        Intent i = new Intent ( Intent.ACTION_GET_CONTENT ) ;
        i.setType( "image/*" );
        startActivityForResult ( i , IMAGE_INTENT_ID ) ;
    }

    /**
     * Reads whether notifications are enabled for the app at system level; the result is only
     * Active or NotActive.
     */
    private void updateNotificationState() {
        NotificationManagerCompat notificationManager =  NotificationManagerCompat.from(this);
        this.notificationState = notificationManager.areNotificationsEnabled() ? NotificationState.Active : NotificationState.NotActive;
    }

    /**
     * Below Android 13 no runtime permission exists, so only the current enabled state is read. On
     * 13 and later, a missing permission opens the system dialog, and the state changes later in
     * the launcher callback, not on return.
     */
    public void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            this.updateNotificationState();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
            this.updateNotificationState();
        } else {
            // Directly ask for the permission
            this.requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Registered in a field initializer, so it exists before the activity starts; the callback
     * maps the grant result directly to Active or NotActive.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    this.notificationState = NotificationState.Active;
                } else {
                    this.notificationState = NotificationState.NotActive;
                }
            });

    /**
     * Returns the enum constant's name, for example "NotActive" before any check has run.
     */
    public String getNotificationMessageState() {
        return this.notificationState.name();
    }

    public void logEvent(String eventName, Bundle params) {}

    public PlatformBase.Platform getPlatform() {
        return this.platform;
    }
}
