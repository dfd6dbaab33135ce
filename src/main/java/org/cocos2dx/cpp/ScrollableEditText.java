/*
 * Wraps an EditTextAboveCocos in a ScrollView pinned to the top of its FrameLayout parent and
 * forwards text, visibility, sizing and update calls to it. onMeasure lets the view grow with the
 * text until the line count exceeds the field's max lines. After that it reuses the last captured
 * height, so the content scrolls instead of growing. resizeByDpi sets the side margins and the top
 * cut that this height calculation subtracts.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class ScrollableEditText extends ScrollView {
    private EditTextAboveCocos mEditText = null;
    private int mHeight = 0;
    private int mTopMarginForScrollCut = 0;

    public ScrollableEditText(Context context) {
        super(context);
        mEditText = new EditTextAboveCocos(context);
        addView(mEditText);
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        this.setLayoutParams(lp);
        mEditText.setFilters(new InputFilter[]{new CustomScrollableEditText.EmojiFilter()});
    }

    public void calcTextSize(float screenSizeX) {
        mEditText.calcTextSize(screenSizeX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While the text fits, the height is capped at the field's height and that height minus
        // mTopMarginForScrollCut is remembered. With a 300px field and a 25px cut, later
        // overflowing passes get at most 275px. If overflow comes before any fitting pass, the cap
        // is still 0.
        if (mEditText.getLineCount() <= mEditText.getMaxLines()) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mEditText.getHeight(), MeasureSpec.AT_MOST);
            mHeight = mEditText.getHeight() - mTopMarginForScrollCut;
        } else {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean getVisible() {
        return mEditText.getVisible();
    }

    public void setVisible(final boolean visible) {
        mEditText.setVisible(visible);
    }

    public void setText(String text) {
        mEditText.setText(text);
        updateCCEditText();
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void resizeByDpi(float dpi) {
        // With dpi 2 the cut is (int)(8.35*2*1.5) = 25px, the right margin (int)(8.35*14) = 116px
        // and the left margin (int)(8.35*4) = 33px.
        mTopMarginForScrollCut = (int) (8.35f * dpi * 1.5f);
        float marginRight = 7.0f * dpi;
        float marginLeft = 2.0f * dpi;
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = (int) (8.35f * marginRight);
        lp.leftMargin = (int) (8.35f * marginLeft);
        lp.gravity = Gravity.TOP;
        this.setLayoutParams(lp);
        mEditText.resizeByDpi(dpi);
    }

    public void updateCCEditText() {
        mEditText.updateCCTextBox();
    }

}
