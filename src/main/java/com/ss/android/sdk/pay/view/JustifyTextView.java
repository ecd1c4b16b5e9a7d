/*
 * Draws a TextView's text itself, spreading each wrapped line across the view width by adding
 * equal space between characters. onDraw walks the lines of the existing Layout, keeps the shared
 * baseline in yOffset, and hands each line either to drawJustifiedLine() or to a plain drawText at
 * x 0. Lines ending in a newline, like the last line of a paragraph, are left unstretched.
 */
package com.ss.android.sdk.pay.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifyTextView extends TextView {

    // =========================================================================
    //                               Constructor
    // =========================================================================

	public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // =========================================================================
    //                          onLayout
    // =========================================================================
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    // =========================================================================
    //                          Draw
    // =========================================================================
    private int yOffset;
    /**
     * Set in onDraw before any line is drawn; drawJustifiedLine reads it to compute the extra gap.
     */
    private int viewWidth;

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint tp = getPaint();
        tp.setColor(getCurrentTextColor());
        tp.drawableState = getDrawableState();

        viewWidth = getMeasuredWidth();
        String text = getText().toString();

        // First baseline is one text size down from the top; it is not derived from padding or the
        // layout.
        yOffset = 0;
        yOffset += getTextSize();

        Layout layout = getLayout();
        if (layout == null) {
            return;
        }

        float spacingmult = layout.getSpacingMultiplier();
        float spacingadd = layout.getSpacingAdd();

        Paint.FontMetrics fm = tp.getFontMetrics();
        // Line pitch from font metrics, e.g. descent minus ascent 20.3 rounds up to 21; with
        // multiplier 1.2 and add 0 the cast gives 25.
        int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
        textHeight = (int) (textHeight * spacingmult + spacingadd);

        // Line Count
        for (int i = 0; i < layout.getLineCount(); i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);

            float width = StaticLayout.getDesiredWidth(text, lineStart,
                    lineEnd, getPaint());
            String line = text.substring(lineStart, lineEnd);

            // super.onDraw is never called, so this loop is the only text drawn.
            if (needsJustify(line)) {
                drawJustifiedLine(canvas, lineStart, line, width);
            } else {
                canvas.drawText(line, 0, yOffset, tp);
            }

            yOffset += textHeight;
        }
    }

    // =========================================================================
    //                Justify
    // =========================================================================

    private void drawJustifiedLine(Canvas canvas, int lineStart, String line,
            float lineLength) {
        float xOffset = 0;

        // Leading Space Needs
        if (hasLeadingSpaces(lineStart, line)) {
            // Two ASCII leading spaces are drawn at natural width and cut from the line so they
            // get no extra gap.
            String SPACE = "  ";

            canvas.drawText(SPACE, xOffset, yOffset, getPaint());

            float spaceAreaWidth = StaticLayout.getDesiredWidth(SPACE, getPaint());

            xOffset += spaceAreaWidth;
            line = line.substring(2);
        }

        // Justify
        // --------------------------------

        // gaps between the remaining characters
        final int lineCharCount = line.length() - 1;

        int k = 0;

        // Around Space Needs
        if (line.length() > 2 && line.charAt(0) == '　' && line.charAt(1) == '　') {
            // Two leading ideographic spaces are likewise drawn as one block at natural width; k
            // skips them, yet they still count in lineCharCount.
            String SPACE = line.substring(0, 2);

            float spaceAreaWidth = StaticLayout.getDesiredWidth(SPACE, getPaint());

            canvas.drawText(SPACE, xOffset, yOffset, getPaint());

            xOffset += spaceAreaWidth;
            k += 2;
        }

        // Leftover width divided by gaps, e.g. 11 characters measuring 280 in a 300-wide view give
        // 10 gaps of 2. For a one-character line the float divisor is zero and the result is
        // infinity, which only moves xOffset after that character is drawn.
        float spaceWidth = (viewWidth - lineLength) / lineCharCount;

        for (; k < line.length(); k++) {
            String c = String.valueOf(line.charAt(k));
            float charWidth = StaticLayout.getDesiredWidth(c, getPaint());

            canvas.drawText(c, xOffset, yOffset, getPaint());
            // Each character is measured alone, so pair kerning within the line is not applied.
            xOffset += charWidth + spaceWidth;
        }

    }

    private boolean hasLeadingSpaces(int lineStart, String line) {
        // Needs more than three characters, so at least two remain after the spaces are removed.
        return line.length() > 3 && line.charAt(0) == ' ' && line.charAt(1) == ' ';
    }

    private boolean needsJustify(String line) {
        if (line == null || line.length() == 0) {
            return false;
        }

        // A trailing newline marks a paragraph's last line, which is drawn left-aligned instead of
        // stretched.
        if (line.charAt(line.length() - 1) == '\n') {
            return false;
        }

        return true;
    }

}
