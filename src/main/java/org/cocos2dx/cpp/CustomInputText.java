/*
 * An EditText used as the chat input that sits over the game scene. It is transparent, has no
 * padding, centres its text and suppresses the text-selection action menu. It reports focus
 * changes, back presses and line counts to AppActivity. Each text change and each IME delete key
 * press calls updateCCTextBox, which sends the number of visible extra lines to
 * setChatEditTextHeight. EditTextLinesLimiter snapshots the text before each edit and rolls it
 * back when the edit pushes the line count past the TextView max-lines limit.
 */
package org.cocos2dx.cpp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomInputText extends AppCompatEditText {

    /**
     * Own shown/hidden flag, kept apart from View visibility. CustomScrollableEditText reads it to
     * decide how to measure.
     */
    private boolean visible = false;

    public CustomInputText(Context context) {
        super(context);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Every callback method returns false, so no copy/paste or selection action mode ever
        // starts.
        setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());

        setBackgroundColor(Color.TRANSPARENT);
        setIncludeFontPadding(false);
        setPadding(0, 0, 0, 0);
        setGravity(Gravity.CENTER);

        // The watcher holds a reference to this view and enforces the max-lines limit after each
        // edit.
        addTextChangedListener(new EditTextLinesLimiter(this));
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean shown) {
        visible = shown;
        // INVISIBLE rather than GONE, so the view keeps its layout space while hidden.
        setVisibility(visible ? VISIBLE : INVISIBLE);
        if (visible) {
            showKeyboard();
        }
    }

    /**
     * Caps the reported line count at 4. For example, 6 lines report 4 and 2 lines report 2. Both
     * layout height and chat box height are derived from this value.
     */
    public int getViewLinesCount() {
        final int VIEW_MAX_LINES_COUNT = 4;
        return getLineCount() > VIEW_MAX_LINES_COUNT ? VIEW_MAX_LINES_COUNT : getLineCount();
    }

    private void showKeyboard() {
        // The keyboard is shown only if focus was actually obtained. The cursor is then moved to
        // the end of the existing text.
        if (requestFocus()) {
            InputMethodManager imm = (InputMethodManager) AppActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

            setSelection(getText().length());
        }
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
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is handled before the IME sees it. The event is still dispatched to the view, then
        // focus is cleared, which runs onFocusChanged(false) and so hides the chat keys. Returning
        // true keeps the IME from consuming the event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            dispatchKeyEvent(event);
            clearFocus();
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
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

    public void updateCCTextBox() {
        // Sends lines minus one, so a single-line field reports 0 extra lines and 3 lines report
        // 2. An empty field also restores the placeholder.
        AppActivity.instance().setChatEditTextHeight(getViewLinesCount() - 1);
        if (length() == 0) {
            AppActivity.instance().setChatPlaceholder();
        }
    }

    private class EditTextLinesLimiter implements TextWatcher {
        EditTextLinesLimiter(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Snapshot of the text before the edit, so afterTextChanged can restore it if the edit
            // overflows.
            stringBefore = charSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            updateCCTextBox();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            int maxLines = TextViewCompat.getMaxLines(editText);

            // On overflow, the text is restored only when the snapshot is non-empty and shorter
            // than the current text, that is, when the edit added characters. The cursor position
            // is then clamped to the new length. For example, a cursor at 50 after a revert to 40
            // characters moves to 40.
            if (editText.getLineCount() > maxLines) {
                int selectionStart = editText.getSelectionStart();

                if (stringBefore.length() > 0 && stringBefore.length() < editText.getText().length()) {
                    editText.setText(stringBefore);
                }

                if (selectionStart >= editText.length()) {
                    selectionStart = editText.length();
                }

                editText.setSelection(selectionStart);
            } else {
                // Within the limit, the current selection start is simply reapplied.
                editText.setSelection(editText.getSelectionStart());
            }
        }

        private String stringBefore = "";
        private EditText editText;
    }

    private class EditTextAboveCCInput extends InputConnectionWrapper {
        EditTextAboveCCInput(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Runs before the event is passed to the wrapped connection, so the line count it
            // reads is the one from before the deletion takes effect.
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
        // Wraps the platform input connection so that delete key events from the soft keyboard can
        // be observed.
        return new EditTextAboveCCInput(super.onCreateInputConnection(outAttrs), true);
    }
}
