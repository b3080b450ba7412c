/*
 * Draws fixed-length code entry as a row of passwordSize underlines and, over each entered
 * character, either a filled dot or the character itself, chosen by showPlainText. onMeasure fits
 * the slots to the width by computing the gap between underlines or, when space is short,
 * shrinking the underlines. onDraw places slot i at paddingLeft + i * (underLineWidth +
 * horizontalGap). onTextChanged keeps inputLength and originText in step with the text, redraws
 * and calls the OnFinishListener. onDraw never calls the superclass, so the EditText's own text
 * rendering does not appear.
 */
package com.calnefen.rydrawing.widget.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LetterOrDigitFilter;

/**
 * 输入框
 *
 */
@SuppressLint("DrawAllocation")
public class PasswordInputView extends AppCompatEditText {
    /**
     * Slot count used when the passwordSize attribute is absent.
     */
    public static final int DEFAULT_PASSWORD_SIZE = 6;

    private int passwordSize = DEFAULT_PASSWORD_SIZE;
    private int underLineWidth;
    /**
     * Underline thickness in pixels, also applied as underLinePaint's stroke width once in
     * initAttributes.
     */
    private int underLineHeight = 2;
    private int horizontalGap;
    /**
     * Height of the area above the underline where dots or characters are centered; recomputed by
     * onMeasure when the height is exact.
     */
    private int contentHeight;

    /**
     * Dot diameter in pixels; onMeasure clamps it to underLineWidth so a dot never exceeds its
     * slot.
     */
    private int passwordWidth = 12;
    private Paint underLinePaint;
    private Paint passwordPaint;
    private Paint textPaint;
    private int underLineColor = 0xCC333333;
    private int passwordColor = 0xCC333333;

    private int inputLength;
    private String originText;

    private OnFinishListener finishListener;

    /**
     * 是否显示明文
     */
    private boolean showPlainText;

    public PasswordInputView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Each attribute falls back to the field's initial value, or 0 for underline width, gap
        // and content height; recycle runs after the try, so it is reached even when a read
        // throws.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PasswordInputView);
        try {
            passwordSize = attributes.getInt(R.styleable.PasswordInputView_passwordSize, passwordSize);
            underLineWidth = attributes.getDimensionPixelSize(R.styleable.PasswordInputView_underLineWidth, 0);
            underLineHeight = attributes.getDimensionPixelSize(R.styleable.PasswordInputView_underLineHeight, underLineHeight);
            horizontalGap = attributes.getDimensionPixelOffset(R.styleable.PasswordInputView_horizontalGap, 0);
            contentHeight = attributes.getDimensionPixelOffset(R.styleable.PasswordInputView_contentHeight, 0);
            underLineColor = attributes.getColor(R.styleable.PasswordInputView_underLineColor, underLineColor);

            passwordWidth = attributes.getDimensionPixelSize(R.styleable.PasswordInputView_passwordWidth, passwordWidth);
            passwordColor = attributes.getColor(R.styleable.PasswordInputView_passwordColor, passwordColor);

        } catch (Exception e) {
            e.printStackTrace();
        }
        attributes.recycle();
        underLinePaint = new Paint();
        underLinePaint.setAntiAlias(true);
        underLinePaint.setColor(underLineColor);
        underLinePaint.setStrokeWidth(underLineHeight);
        underLinePaint.setStyle(Paint.Style.FILL);

        passwordPaint = new Paint();
        passwordPaint.setAntiAlias(true);
        passwordPaint.setColor(passwordColor);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(passwordColor);

        // The filter is built from the slot count, and setPasswordSize rebuilds it the same way.
        setFilters(new InputFilter[]{new LetterOrDigitFilter(passwordSize)});
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getHorizontalGap() {
        return horizontalGap;
    }

    public int getInputLength() {
        return inputLength;
    }

    public int getMaxPasswordSize() {
        return passwordSize;
    }

    public String getOriginText() {
        return originText;
    }

    public int getPasswordColor() {
        return passwordColor;
    }

    public int getPasswordSize() {
        return passwordSize;
    }

    public float getPasswordWidth() {
        return passwordWidth;
    }

    public int getUnderLineHeight() {
        return underLineHeight;
    }

    public int getUnderLineWidth() {
        return underLineWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int h = getHeight();

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingBtm = getPaddingBottom();

        // Underlines sit just above the bottom padding: height 60, bottom padding 0 and
        // underLineHeight 2 give y = 58.
        final float underlineY = h - paddingBtm - underLineHeight;
        float xStart;

        // Every slot gets an underline, whether or not a character has been entered.
        for (int i = 0; i < passwordSize; i++) {
            xStart = paddingLeft + i * (underLineWidth + horizontalGap);
            canvas.drawLine(xStart, underlineY, xStart + underLineWidth, underlineY, underLinePaint);
        }

        if (showPlainText) {
            final Rect rect = new Rect();
            for (int i = 0; i < inputLength; i++) {
                // Measures the single character at i to center it in its slot: underLineWidth 40
                // and a glyph 20 wide start it 10 px into the slot.
                textPaint.getTextBounds(originText, i, i + 1, rect);
                xStart = paddingLeft + i * (underLineWidth + horizontalGap) + (underLineWidth-rect.width())/2;
                // Both halves are integer divisions; half the glyph height added to the content's
                // middle places the baseline so the glyph appears vertically centered.
                final float textY = paddingTop + contentHeight / 2 + rect.height() / 2;
                canvas.drawText(originText.charAt(i)+"", xStart, textY, textPaint);
            }
        } else {
            final float passwordY = paddingTop + contentHeight / 2;

            // Integer division, so an odd underLineWidth of 41 centers the dot 20 px into its
            // slot.
            final float dx = underLineWidth / 2;
            float passwordX;

            float passwordR = passwordWidth / 2.0F;
            for (int i = 0; i < inputLength; i++) {
                passwordX = paddingLeft + i * (underLineWidth + horizontalGap) + dx;
                canvas.drawCircle(passwordX, passwordY, passwordR, passwordPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int w;
        int h;

        if (widthSpecMode == MeasureSpec.EXACTLY) {
            final int surplusSpace = widthSize - getPaddingLeft() - getPaddingRight();
            final int totalUnderlineWidth = underLineWidth * passwordSize;
            if (surplusSpace > totalUnderlineWidth) {
                // Example: width 300, no padding, underLineWidth 40, passwordSize 6 leaves 60 px
                // spare, so the gap is 60 / 5 = 12 and the last underline ends exactly at 300.
                horizontalGap = (surplusSpace - totalUnderlineWidth) / (passwordSize - 1);
            } else {
                // Not enough room: shrink the underlines to fill the width without gaps
                underLineWidth = surplusSpace / passwordSize;
                horizontalGap = 0;
            }
            if (passwordWidth > underLineWidth) {
                passwordWidth = underLineWidth;
            }

            w = widthSize;
        } else {
            // Without an exact width the view takes its natural size: underLineWidth 40, gap 10
            // and six slots give 40 + 50 * 5 = 290 plus paddings.
            w = underLineWidth + (underLineWidth + horizontalGap) * (passwordSize - 1)
                    + getPaddingLeft() + getPaddingRight();
        }

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            h = heightSize;
            // Only the underline is subtracted; paddings are not taken out of contentHeight here.
            contentHeight = h - underLineHeight;
        } else {
            h = contentHeight + underLineHeight + getPaddingTop() + getPaddingBottom();
        }

        // Plain-text glyph size follows contentHeight: 50 px of content gives 30 px text.
        textPaint.setTextSize(contentHeight*0.6f);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Null or empty text gives 0.
        inputLength = TextUtils.isEmpty(text) ? 0 : text.length();

        invalidate();

        // invalidate only schedules the redraw, so onDraw still sees the originText set here.
        updateOriginText(text);
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
        postInvalidate();
    }

    public void setHorizontalGap(int horizontalGap) {
        this.horizontalGap = horizontalGap;
        postInvalidate();
    }

    public void setOnFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setOriginText(final String originText) {
        // Goes through setText so onTextChanged updates inputLength and originText and notifies
        // the listener as typed input does.
        setText(originText);
    }

    public void setPasswordColor(int passwordColor) {
        this.passwordColor = passwordColor;
        passwordPaint.setColor(passwordColor);
        postInvalidate();
    }

    public void setPasswordSize(int passwordSize) {
        this.passwordSize = passwordSize;
        setFilters(new InputFilter[]{new LetterOrDigitFilter(passwordSize)});
        // requestLayout is needed because onMeasure derives the gap, underline width and natural
        // width from passwordSize.
        requestLayout();
        postInvalidate();
    }

    public void setPasswordWidth(int passwordWidth) {
        this.passwordWidth = passwordWidth;
        passwordPaint.setStrokeWidth(passwordWidth);
        postInvalidate();
    }

    public void setUnderLineHeight(int underLineHeight) {
        this.underLineHeight = underLineHeight;
        postInvalidate();
    }

    public void setUnderLineWidth(int underLineWidth) {
        this.underLineWidth = underLineWidth;
        // Only redraws; with an exact width the next onMeasure recomputes underLineWidth or
        // horizontalGap from this value.
        postInvalidate();
    }

    public void updateOriginText(CharSequence text) {
        if (text != null) {
            originText = text.toString();
            // The listener fires on every non-null text change, not only when all slots are
            // filled; callers use isFull() to detect a complete code.
            if (null != finishListener) {
                finishListener.onFinish(this);
            }
        }
    }

    public boolean isFull() {
        return inputLength == passwordSize;
    }

    public void setShowPlainText(boolean showPlainText){
        this.showPlainText = showPlainText;
        // Unlike the other setters this uses invalidate rather than postInvalidate, so it must be
        // called on the UI thread.
        invalidate();
    }

    public interface OnFinishListener {
        void onFinish(PasswordInputView p);
    }
}
