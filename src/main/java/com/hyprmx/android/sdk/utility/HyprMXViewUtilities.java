package com.hyprmx.android.sdk.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hyprmx.android.sdk.api.data.Image;
import com.hyprmx.android.sdk.api.data.ImageWrapper;
import com.hyprmx.android.sdk.core.DependencyHolder;
import com.hyprmx.android.sdk.graphics.HyprMXSpriteSheetDrawable;

import java.util.List;

/**
 * NOTE::
 * HyprMXViewUtilities is meant for utility functions for changes to a view, and any work it does should ideally be on
 * the main thread.
 */

public class HyprMXViewUtilities {
    /**
     * Set only by resolveDisplay, so this stays null until displayWidth or displayHeight has run
     * once. fetchAppropriateImageForSize reads it to choose which candidate slot to fill.
     */
    private static String densityBucket;
    /**
     * Resolved once and then reused for the life of the process. The Context passed to later calls
     * is not used again for the display.
     */
    private static Display cachedDisplay = null;

    // no instances
    private HyprMXViewUtilities() {
        throw new AssertionError("No Instances.");
    }

    /**
     * Get the display width used for the app.
     * @return the width in pixels of the display owned by the window
     */
    public static int displayWidth(Context applicationContext) {
        Utils.assertRunningOnMainThread();
        // The first call resolves the display and, as a side effect, sets densityBucket.
        if (cachedDisplay == null) {
            cachedDisplay = resolveDisplay(applicationContext);
        }
        final Point size = new Point();
        cachedDisplay.getSize(size);
        return size.x;
    }

    /**
     * Get the display height used for the app.
     * @return the height in pixels of the display owned by the window
     */
    public static int displayHeight(Context applicationContext) {
        Utils.assertRunningOnMainThread();
        if (cachedDisplay == null) {
            cachedDisplay = resolveDisplay(applicationContext);
        }
        final Point size = new Point();
        cachedDisplay.getSize(size);
        return size.y;
    }

    /**
     * Any density above 1 (e.g. 1.5 or 2.0) counts as "high", and 1.0 or below (e.g. 0.75) counts
     * as "low". The display comes from DependencyHolder's app context, not from the argument.
     */
    private static Display resolveDisplay(Context applicationContext) {
        final float density = applicationContext.getApplicationContext().getResources().getDisplayMetrics().density;
        if (density > 1) {
            densityBucket = "high";
        } else {
            densityBucket = "low";
        }
        final WindowManager wm = (WindowManager) DependencyHolder.INSTANCE.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * Convert dp to raw pixels
     *
     * @param dp      - dp to be converted
     * @param context - current activity context
     * @return - pixel equivalent
     */
    public static int convertDpToPixel(int dp, Context context) {
        Utils.assertRunningOnMainThread();
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // applyDimension multiplies dp by density. For example, 10 dp at density 2.625 gives
        // 26.25, which the cast below truncates to 26.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return (int) px;
    }

    /**
     * Convert pixels to dp
     *
     * @param px      - pixels to be converted
     * @param context - context to be able to access display metrics
     * @return - dp equivalent
     */
    public static float convertPixelsToDp(int px, Context context) {
        // No rounding is applied. For example, 27 px at density 2.0 gives 13.5 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Create a configurable Toast
     *
     * @param context - application context
     * @param text    - text to display
     */
    public static void showProblemToast(Context context, final String text) {
        Utils.assertRunningOnMainThread();
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);

        toast.show();
    }

    /**
     * Parse the given hexString for a color value.
     * If the hexString cannot be parsed, it is parsed again with the given alpha prepended.
     * If that fails too, 0 is returned.
     *
     * @param defaultAlpha the alpha value (0..1) to prepend when the hexString cannot be parsed as is.
     * @param hexString - the hex string to parse.
     */
    public static int getColor(float defaultAlpha, String hexString) {
        Utils.assertRunningOnMainThread();
        try {
            // hexString is expected without a leading '#', e.g. "FF0000" or "80FF0000".
            return Color.parseColor("#" + hexString);
        } catch (IllegalArgumentException e) {
            try {
                // The alpha is scaled to 0..255 and truncated. For example, 0.5 gives 127.5, which
                // becomes 127 and then "7f", so "FF0000" becomes "#7fFF0000".
                String alpha = Integer.toHexString((int) (defaultAlpha * 255.0f));
                return Color.parseColor("#" + alpha + hexString);
            } catch (IllegalArgumentException e2) {
                HyprMXLog.d(e2.getMessage());
                // 0 is fully transparent black, so callers cannot tell a failed parse from a
                // literal transparent color.
                return 0;
            }
        }
    }

    /**
     * Picks one candidate image for the size and starts loading it, passing the chosen Image as
     * the tag. A single-element list skips scoring. An empty list, or one where no image
     * qualifies, goes straight to onLoadFailure(null, null). Only differences >= 0 qualify, and
     * ties go to the later entry because of the <= comparison.
     */
    public static void fetchAppropriateImageForSize(
            final List<ImageWrapper> imageWrapper,
            final SizeConstraint sizeConstraint,
            final ImageCacheManager.OnImageLoadedListener listener,
            final ImageCacheManager imageCacheManager) {
        Utils.assertRunningOnMainThread();
        HyprMXLog.v("Selecting Image For Size: " + sizeConstraint.width + "," + sizeConstraint.height);
        HyprMXLog.v("Images: " + imageWrapper);
        Image bestImage = null;
        if (imageWrapper.size() == 1) {
            HyprMXLog.v("Only one image, use that");
            bestImage = imageWrapper.get(0).image;
        } else {
            double lowestDifference = Double.MAX_VALUE;
            Image backupImage = null;
            double backupDifference = Double.MAX_VALUE;
            Image highScaleBackup = null;
            double highScaleDifference = Double.MAX_VALUE;
            for (ImageWrapper wrapper : imageWrapper) {
                double difference;
                Image currentImage = wrapper.image;
                // Integer.MAX_VALUE on a dimension means that dimension is unconstrained. With
                // width unconstrained, a constraint height of 500 scores a 480-high image as 20. A
                // 520-high image scores -20 and is rejected.
                if (sizeConstraint.width == Integer.MAX_VALUE && sizeConstraint.height != Integer.MAX_VALUE) {
                    HyprMXLog.v("Ignoring Width, Height: " + currentImage.height + " size: " + sizeConstraint.height);
                    difference = sizeConstraint.height - currentImage.height;
                } else if (sizeConstraint.height == Integer.MAX_VALUE && sizeConstraint.width != Integer.MAX_VALUE) {
                    HyprMXLog.v("Ignoring height. Width: " + currentImage.width + " size: " + sizeConstraint.width);
                    difference = sizeConstraint.width - currentImage.width;
                } else if (sizeConstraint.height == Integer.MAX_VALUE && sizeConstraint.width == Integer.MAX_VALUE) {
                    HyprMXLog.v("Using widht and height. " +
                            currentImage.width + "," + currentImage.height + " size: " + sizeConstraint.width + "," + sizeConstraint.height);
                    difference = ((double) sizeConstraint.height - (double) currentImage.height) + ((double) sizeConstraint.width - (double) currentImage.width);
                } else {
                    HyprMXLog.v("Using widht and height. " +
                            currentImage.width + "," + currentImage.height + " size: " + sizeConstraint.width + "," + sizeConstraint.height);

                    double heightDiff = (double) sizeConstraint.height - (double) currentImage.height;
                    double widthDiff = (double) sizeConstraint.width - (double) currentImage.width;

                    // This measures how far the image height is from the height implied by the
                    // constraint's aspect ratio at the image's width. For example, with a 300x600
                    // (w x h) constraint and a 200x380 image, the expected height is 400, so this
                    // is 20 and the total difference is 220+100+20 = 340.
                    double proportionDifference = Math.abs(((double) sizeConstraint.height / (double) sizeConstraint.width * (double) currentImage.width) - (double) currentImage.height);

                    // A difference of -1 excludes the image, because only non-negative differences
                    // are accepted below.
                    if (widthDiff < 0 || heightDiff < 0) {
                        // Image is bigger than screen
                        difference = -1;
                    } else {
                        difference = widthDiff + heightDiff + proportionDifference;
                    }
                }
                HyprMXLog.v("Difference: " + difference);
                HyprMXLog.v("Scale: " + currentImage.getScale());
                HyprMXLog.v("Image Density: " + "low");
                HyprMXLog.v("Device Density: " + densityBucket);
                // densityBucket does not change during the loop, so each call fills exactly one of
                // the three slots.
                if ("low".equals(densityBucket)) {
                    if (difference <= lowestDifference && difference >= 0) {
                        HyprMXLog.v("Difference is better than current difference.");
                        HyprMXLog.v("Selecting");
                        bestImage = currentImage;
                        lowestDifference = difference;
                    }
                } else if ("high".equals(densityBucket)) {
                    if (difference <= backupDifference && difference >= 0) {
                        HyprMXLog.v("Backup");
                        backupImage = currentImage;
                        backupDifference = difference;
                    }
                } else {
                    if (difference <= highScaleDifference && difference >= 0) {
                        HyprMXLog.v("High Scale Backup");
                        highScaleBackup = currentImage;
                        highScaleDifference = difference;
                    }
                }
            }
            HyprMXLog.v("Image: " + bestImage);
            // Fallback order is bestImage, then backupImage, then highScaleBackup.
            if (bestImage == null && backupImage != null) {
                HyprMXLog.v("Using Backup Image");
                bestImage = backupImage;
            }
            // Fall back to the high scale backup.
            if (bestImage == null){
                bestImage = highScaleBackup;
            }
        }

        if (bestImage != null) {
            HyprMXLog.v("Size: " + bestImage.width + " , " + bestImage.height);
            imageCacheManager.fetchAndNotify(bestImage.url,
                    listener, bestImage);
        } else if (listener != null) {
            listener.onLoadFailure(null, null);
        }
    }

    /**
     * Creates the SpriteSheetDrawable for the given image.
     *
     * @param image  image with "x" , "y", "height" , "width"
     * @param sdk    value passed through to the drawable
     * @param bitmap the bitmap that we need to set
     * @return the SpriteSheetDrawable populated by the bitmap and the specified image dimensions.
     */
    @Nullable
    public static Drawable createSpriteSheetDrawable(final Image image, final int sdk, final Bitmap bitmap) {
        Utils.assertRunningOnMainThread();
        // if it is a tiled image
        final boolean tiled = image.tiled;
        Drawable spriteSheetDrawable = null;

        // A missing bitmap or a scale of 0 or less returns null without reporting an error.
        if (bitmap != null && image.getScale() > 0) {
            // This is the crop's bottom edge (origin plus scaled size). For example, y=100, height
            // 50 and scale 2 give 200.
            int bitmapHeight = image.y + (int) (image.height * image.getScale());
            int bitmapWidth = image.x + (int) (image.width * image.getScale());

            // validation for sprite sheeted image if the height and/or width is out of bounds
            if (bitmapHeight > bitmap.getHeight()) { // out of bounds for the image height
                HyprMXLog.w("Specified height is greater than the image height.");
                bitmapHeight = bitmap.getHeight();
            }
            if (bitmapWidth > bitmap.getWidth()) { // out of bounds for the image width
                HyprMXLog.w("Specified width is greater than the image width.");
                bitmapWidth = bitmap.getWidth();
            }
            // Converts the clamped edges back to a size measured from the origin. For example,
            // x=900 with a requested scaled width of 200 on a 1000-wide bitmap clamps to 1000,
            // giving a width of 100.
            bitmapWidth = bitmapWidth - image.x;
            bitmapHeight = bitmapHeight - image.y;

            // if the new bitmap width/height are valid, then we need to build up our spritesheeted image
            if ((bitmapWidth > 0) && (bitmapHeight > 0)) {
                try {
                    spriteSheetDrawable =
                            new HyprMXSpriteSheetDrawable(bitmap, image.x, image.y, bitmapWidth, bitmapHeight, sdk,
                                    tiled);
                } catch (IllegalArgumentException e) {
                    // A constructor rejection is reported with the same message as the
                    // invalid-size case, and no drawable is returned.
                    DependencyHolder.INSTANCE.getClientErrorController().sendClientError(HyprMXErrorType.HYPRErrorTypeMissingImageParameterError, "Error getting valid Drawable to display. Width: " + bitmapWidth + " Height: " + bitmapHeight, 2);
                    return null;
                }
            } else { // report the invalid size
                DependencyHolder.INSTANCE.getClientErrorController().sendClientError(HyprMXErrorType.HYPRErrorTypeMissingImageParameterError, "Error getting valid Drawable to display. Width: " + bitmapWidth + " Height: " + bitmapHeight, 2);
                return null;
            }
        }

        return spriteSheetDrawable;
    }


    public static int parseColor(@NonNull String color) {
        String hexColor = "#";
        // An 8-character input is read as RRGGBBAA and rotated to AARRGGBB, e.g. "FF000080"
        // becomes "#80FF0000". Other lengths are passed through with a '#' added. Unparseable
        // input throws IllegalArgumentException.
        if(color.length() == 8){
            hexColor+= color.substring(6) + color.substring(0, 6);
        } else {
            hexColor+= color;
        }
        return Color.parseColor(hexColor);
    }

    public static int parseTextAlignment(String textAlign) {
        final int textAlignment;
        // A null textAlign throws NullPointerException from the String switch. "right" maps to
        // TEXT_END, which follows the layout direction in RTL.
        switch (textAlign) {
            case "center":
                textAlignment = View.TEXT_ALIGNMENT_CENTER;
                break;
            case "right":
                textAlignment = View.TEXT_ALIGNMENT_TEXT_END;
                break;
            // Unrecognized values fall through to start alignment, the same as "left".
            case "left":
            default:
                textAlignment = View.TEXT_ALIGNMENT_TEXT_START;
                break;
        }
        return textAlignment;
    }
}
