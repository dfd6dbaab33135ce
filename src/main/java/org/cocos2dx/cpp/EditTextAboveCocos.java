/*
 * A chat EditText variant over the game scene that keeps its own max-lines value and its own
 * visible flag, neither of which changes the TextView's limit or the view's visibility. While the
 * flag is set, each text change either shows the chat placeholder (empty text) or erases it and
 * reports the extra line count to AppActivity. Focus changes, back-key handling, the suppressed
 * selection menu and delete-key reporting behave as in CustomInputText. The text size comes from
 * calcTextSize, based on a 320-unit design width.
 */
package org.cocos2dx.cpp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.ScrollView;

public class EditTextAboveCocos extends AppCompatEditText {
    /**
     * The body is empty, so the constructor's call has no effect.
     */
    public void resizeByDpi(float aFactor) {
    }

    private boolean visible = false;
    /**
     * Starts at 4 and is used only by updateCCTextBox.
     */
    private int maxLines = 4;
    private ScrollView mScrollView;

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean shown) {
        visible = shown;
    }

    public EditTextAboveCocos(Context context) {
        super(context);

        setFocusable(true);
        setFocusableInTouchMode(true);

        resizeByDpi(1.00f);

        setBackgroundColor(Color.TRANSPARENT);

        setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
        setLongClickable(false);
        setTextColor(Color.BLACK);
    }

    @Override
    public void setMaxLines(int lines) {
        // Stores the value only. Because super is not called, the TextView's own line limit stays
        // unchanged.
        maxLines = lines;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    public void calcTextSize(final float width) {
        // 16 design units scaled to the given width. For example, a width of 640 gives 640/320*16
        // = 32 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 320.0f * 16.0f);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            AppActivity.instance().showChatKeys();
        } else {
            AppActivity.instance().hideChatKeys();
            AppActivity.instance().onChatEditTextLostInput();
        }
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return super.isSuggestionsEnabled();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            dispatchKeyEvent(event);
            clearFocus();
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Runs only while the flag is set, so text set while the field is hidden does not touch
        // the placeholder or the height.
        if (visible) {
            Log.d("CHAT", Integer.toString(lengthAfter));

            if (getText().length() == 0) {
                AppActivity.instance().setChatPlaceholder();
            } else {
                AppActivity.instance().eraseChatPlaceholder();
                updateCCTextBox();
            }
        }
    }

    public void updateCCTextBox() {
        // Visible lines minus one, capped at maxLines-1. With maxLines 4, 6 lines give 3 and 2
        // lines give 1.
        final int extraLines = (getLineCount() > maxLines ? maxLines - 1 : getLineCount() - 1);

        AppActivity.instance().setChatEditTextHeight(extraLines);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class ActionModeCallbackInterceptor implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }

    private class EditTextAboveCCInput extends InputConnectionWrapper {
        public EditTextAboveCCInput(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key-down events for delete trigger an update. They do so before the event
            // reaches the wrapped connection.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DEL: {
                        updateCCTextBox();
                        break;
                    }
                }
            }

            return super.sendKeyEvent(event);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new EditTextAboveCCInput(super.onCreateInputConnection(outAttrs), true);
    }
}
