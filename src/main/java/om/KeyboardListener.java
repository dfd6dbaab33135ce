/*
 * Watches layout changes of the GL surface's view tree to infer whether the soft keyboard is open,
 * by comparing the full root view height with the window's visible frame. Only the shown-to-hidden
 * transition is reported to the script layer, as keyboardState false; becoming visible only
 * updates the local flag.
 */
package om;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import main.AppActivityBase;
import main.NativeCallBase;

public class KeyboardListener
{
    private final AppActivityBase activity = AppActivityBase.instance;
    private ViewTreeObserver viewTreeObserver;
    private View contentView;
    private static final String TAG = "KeyboardListener";

    public KeyboardListener()
    {
        viewTreeObserver = activity.getGLSurfaceView().getViewTreeObserver();
        contentView = activity.getWindow().getDecorView();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last measured obscured height; -1 marks that no layout pass has been measured yet,
            // so the first pass only records a baseline.
            private int previousHeightDiff = -1;
            private boolean isKeyboardVisible = false;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                // Height hidden below the visible frame, e.g. root 2000 px with a frame from 0 to
                // 1200 gives 800.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                if (previousHeightDiff != -1) {
                    if (keypadHeight < previousHeightDiff && isKeyboardVisible) {
                        NativeCallBase.callTSObj("keyboardState", false);

                        isKeyboardVisible = false;
                    } else if (keypadHeight > previousHeightDiff && !isKeyboardVisible) {
                        isKeyboardVisible = true;
                    }
                }
                previousHeightDiff = keypadHeight;
            }
        });
    }
}
