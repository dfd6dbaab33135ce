/*
 * A ScrollView holding one CustomInputText, placed using game design coordinates. The horizontal
 * scale is derived from a 320-unit design width, and y is measured from the bottom of the screen.
 * initInputTextParams stores the position and size and configures the text limits, filters, colour
 * and size. updateLayout turns these values into FrameLayout parameters. onMeasure caps the height
 * to the visible lines while the field is shown and then reruns the layout. screenSize starts at
 * (0,0), so layout and text size come out as zero until it is assigned.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class CustomScrollableEditText extends ScrollView {

    /**
     * Rejects the whole inserted chunk if any character is a surrogate or an other-symbol
     * character. Returning "" drops the input, while null accepts it unchanged. Pasting "hi"
     * followed by a symbol therefore inserts nothing.
     */
    public static class EmojiFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }

            return null;
        }
    }

    private CustomInputText mEditText = null;
    public Point screenSize;
    private Point cocosPosition;
    private Point cocosSize;

    /**
     * The usable height is the screen height minus AppActivity's top offset.
     */
    private float getScreenHeight() {
        return screenSize.y - AppActivity.instance().getTopOffset();
    }

    public CustomScrollableEditText(Context context) {
        super(context);

        mEditText = new CustomInputText(context);

        addView(mEditText);

        cocosSize = new Point(0, 0);
        cocosPosition = new Point(0, 0);
        screenSize = new Point(0, 0);
        mEditText.setText("");

        // At this point all sizes are zero, so the initial layout parameters are zero-sized.
        updateLayout();
    }

    /**
     * The filters are replaced, length limit first. Text size is 16 design units scaled by
     * devicePixelRatio: width 1080 with devicePixelRatio 1 gives 1080/320*16 = 54 px.
     */
    public void initInputTextParams(boolean isMultiline, int maxSize, float x, float y, float sizeX, float sizeY, float devicePixelRatio, int colorR, int colorG, int colorB, int maxLines) {
        AppActivity.instance().updateLayoutParams();

        cocosPosition = new Point((int) x, (int) y);
        cocosSize = new Point((int) sizeX, (int) sizeY);

        // Single-line mode ignores maxLines and forces 1.
        mEditText.setMaxLines(((isMultiline) ? maxLines : 1));
        mEditText.setTextColor(Color.rgb(colorR, colorG, colorB));
        mEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxSize), new EmojiFilter()});
        mEditText.setText("");
        mEditText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, screenSize.x / 320.0f * 16.0f * devicePixelRatio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mEditText.getVisible()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The height is capped at line height times visible lines. For example, a line height
            // of 54 with 6 lines of text gives 54*4 = 216 px at most.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mEditText.getLineHeight() * mEditText.getViewLinesCount(), MeasureSpec.AT_MOST));
            updateLayout();
        }
    }

    private void updateLayout() {
        AppActivity.instance().updateLayoutParams();
        // Pixels per design unit. For example, a width of 1080 gives 1080/320 = 3.375.
        final double aspectMultiplier = screenSize.x / 320.0f;
        FrameLayout.LayoutParams lp = new LayoutParams((int) (cocosSize.x * aspectMultiplier), (int) (cocosSize.y * aspectMultiplier));
        // cocosPosition.x is the horizontal centre. For example, x=160 and width=200 give a left
        // margin of (160-100)*3.375 = 202 px.
        lp.leftMargin = (int) ((cocosPosition.x - cocosSize.x / 2.0) * aspectMultiplier);
        // Converts a bottom-based y to a top margin. The field's top edge moves up as the visible
        // line count grows, so extra lines extend upward.
        lp.topMargin = (int) (getScreenHeight() - (cocosPosition.y + cocosSize.y * mEditText.getViewLinesCount() / 2.0) * aspectMultiplier);
        lp.gravity = Gravity.TOP;
        setLayoutParams(lp);
        updateCCEditText();
    }

    public boolean getVisible() {
        return mEditText.getVisible();
    }

    public void setVisible(boolean visible) {
        mEditText.setVisible(visible);
        // Forces onMeasure to run again, so the height cap applies or lifts with the new
        // visibility.
        requestLayout();
    }

    public void setText(String text) {
        mEditText.setText(text);
        // Posted so the layout request runs after the new text has been laid out and its line
        // count is current.
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void updateCCEditText() {
        mEditText.updateCCTextBox();
    }
}
