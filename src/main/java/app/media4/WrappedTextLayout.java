/*
 * Lays out a single string into lines for drawing on a Canvas. measure wraps the text at word or
 * punctuation breaks within a width, stops at the line limit or height, and records each line's
 * start and end offsets. draw then paints those lines and ellipsizes the last one when text
 * remains. Changing the text, size or line limit discards the layout, so measure must run again
 * before draw; measure also caches the font metrics draw uses for baselines.
 */
package app.media4;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

public final class WrappedTextLayout {

    private String text = "";
    private int maxWidth, maxHeight;
    private short maxLines = 1;
    private short lineCount;
    private int measuredWidth = -1, measuredHeight = -1;
    private TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
    private TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private int[] lineBounds;
    /**
     * Set when only whitespace follows the last laid-out line; in that case draw does not
     * ellipsize it.
     */
    private boolean lastLineBlank;
    /**
     * Cached positive ascent and descent plus leading; a negative ascent means the metrics must be
     * read again.
     */
    private float ascent = -1f, descent;

    /**
     * The first argument is the character before a candidate break and the second the one after. A
     * break is allowed before whitespace or after the listed punctuation, so "a,b" can break after
     * the comma.
     */
    private boolean isBreakPoint(char c1, char c2) {
        return c2 == '\n' || c2 == ' ' || c2 == '\t' || c2 == '\r'
                || c1 == ',' || c1 == '.' || c1 == '\'' || c1 == '`' || c1 == '\u00B4'
                || c1 == '!' || c1 == '?' || c1 == ')'
                || c1 == '}' || c1 == ']'
                || c1 == ':' || c1 == ';' || c1 == '\\' || c1 == '/' || c1 == '%';
    }

    private void clearLayout() {
        measuredWidth = measuredHeight = -1;
        lineBounds = null;
        lineCount = 0;
    }

    private void clearMetrics() {
        ascent = descent = -1f;
    }

    public float getLineHeight() {
        if (ascent < 0f) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Font ascent is negative above the baseline, so it is negated: ascent -20, descent 5
            // and leading 2 give a line height of 20 + 7 = 27.
            ascent = -metrics.ascent;
            descent = metrics.leading + metrics.descent;
        }
        return ascent + descent;
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        clearLayout();
    }

    public String getText() {
        return text;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setTextSize(float textSize) {
        if (textSize != paint.getTextSize()) {
            paint.setTextSize(textSize);
            clearMetrics();
            clearLayout();
        }
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setMaxLines(int maxLines) {
        // Negative limits become 0, which makes measure lay out no lines.
        short newValue = (short) Math.max(maxLines, 0);
        if (this.maxLines != newValue) {
            this.maxLines = newValue;
            clearLayout();
        }
    }

    public void measure(int choiceWidth, int choiceHeight) {
        // A negative constraint means unbounded and is replaced by Short.MAX_VALUE.
        if (choiceWidth < 0) {
            choiceWidth = Short.MAX_VALUE;
        }
        if (choiceHeight < 0) {
            choiceHeight = Short.MAX_VALUE;
        }
        // only re-measure if changing constraints
        if (choiceWidth == maxWidth && choiceHeight == maxHeight
                && ascent != -1f && measuredWidth != -1) {
            return;
        }
        float lineHeight = getLineHeight();
        int textLen = text.length();
        int start = 0;
        float[] measuredText = new float[1];
        int[] lineInfo = new int[4];
        float maxWidth = 0f, maxHeight = 0f;
        short lineCount = 0;
        int offset = 0;
        // Each pass handles one newline-separated paragraph, which may wrap into several lines,
        // until the text, the line limit or the height runs out.
        while (start < textLen && lineCount < maxLines && maxHeight < choiceHeight) {
            int lineEnd = start;
            for (int i = start; i < textLen && text.charAt(i) != '\n'; i++) {
                lineEnd++;
            }
            int lineChars = lineEnd - start;
            int curStart = start;
            // Each iteration emits one wrapped line. Only continuation lines have leading spaces
            // and tabs skipped, so a paragraph's own indentation is kept.
            for (int firstTime = 0; ; firstTime++) {
                if (firstTime > 0) {
                    // skip any whitespace at beginning
                    int skip = 0;
                    for (int i = curStart; i < curStart + lineChars; i++) {
                        char c = text.charAt(i);
                        if (c == ' ' || c == '\t') {
                            skip++;
                        } else {
                            break;
                        }
                    }
                    curStart += skip;
                    lineChars -= skip;
                }
                if (lineChars > 0) {
                    // trim any whitespace at the end
                    int trim = 0;
                    for (int i = curStart + lineChars - 1; i >= curStart; i--) {
                        char c = text.charAt(i);
                        if (c == ' ' || c == '\t') {
                            trim++;
                        } else {
                            break;
                        }
                    }
                    lineChars -= trim;
                }
                // breakText counts how many characters from curStart fit within choiceWidth and
                // stores their width in measuredText[0].
                int breakTextMeasured = paint.breakText(text, curStart, curStart + lineChars,
                        true, choiceWidth, measuredText);
                int chars = breakTextMeasured;
                // now, break back to nearest word break
                int excessChars = 0;
                // Example: in "hello world", where 8 characters fit, the scan backs off three
                // characters, because a break is allowed before the space, and the line ends at
                // "hello"; the next line skips the space and starts at "world".
                for (int i = curStart + breakTextMeasured; i > curStart; i--) {
                    char c2 = text.charAt(i - 1);
                    char c1 = i < textLen ? text.charAt(i) : ' ';
                    if (isBreakPoint(c2, c1)) {
                        break;
                    }
                    excessChars++;
                }
                // When the fitted span has no break point, excessChars equals chars and the word
                // is cut at the width instead.
                if (excessChars < chars) {
                    // reduce char count, given that there was word break of sorts
                    // that reduces excess chars
                    chars -= excessChars;
                }
                if (offset == lineInfo.length) {
                    // grow
                    int[] newLineInfo = new int[lineInfo.length * 2];
                    System.arraycopy(lineInfo, 0, newLineInfo, 0, lineInfo.length);
                    lineInfo = newLineInfo;
                }
                lineInfo[offset + 0] = curStart;
                lineInfo[offset + 1] = curStart + chars;
                offset += 2;
                lineCount++;
                maxHeight += lineHeight;
                maxWidth = Math.max(maxWidth, measuredText[0]);
                curStart += chars;
                lineChars -= chars;
                // The line limit and height are checked after the line is added, so the last line
                // may extend past choiceHeight.
                if (lineChars <= 0 || lineCount >= maxLines || maxHeight >= choiceHeight) {
                    break;
                }
            }
            // lineChars reaches 0 once the paragraph, trimmed trailing whitespace included, is
            // consumed, so start moves past the newline. Otherwise a limit stopped the paragraph
            // and start stays where the next line would begin.
            if (lineChars == 0) {
                // before advancing to new line, eat the '\n'
                start = lineEnd + 1;
            } else {
                start = curStart;
            }
        }
        // determine if last line is blank ... may need to be ellipsized
        lastLineBlank = true;
        for (int i = start; i < textLen; i++) {
            char c = text.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                lastLineBlank = false;
                break;
            }
        }
        // Only the used offsets are copied, and the constraints are stored so an identical later
        // measure can return early.
        this.lineBounds = new int[offset];
        System.arraycopy(lineInfo, 0, this.lineBounds, 0, offset);
        this.lineCount = lineCount;
        this.measuredWidth = (int) Math.ceil(maxWidth);
        this.measuredHeight = (int) Math.ceil(maxHeight);
        this.maxWidth = choiceWidth;
        this.maxHeight = choiceHeight;
    }

    public void draw(Canvas canvas, int dx, int dy) {
        float y = dy;
        // Only the last line is ellipsized, and only when non-blank text remains after it.
        int ellipsizeLine = lastLineBlank ? -1 : lineCount - 1;
        for (int i = 0; i < lineCount; i++) {
            CharSequence line = text;
            int start, end;
            if (i == ellipsizeLine) {
                // The ellipsized line runs from the line's start to the end of the text, so the
                // rest is cut at maxWidth with an ellipsis at the end.
                line = TextUtils.ellipsize(text.substring(lineBounds[i * 2 + 0]), paint,
                        maxWidth, ellipsize);
                start = 0;
                end = line.length();
            } else {
                start = lineBounds[i * 2 + 0];
                end = lineBounds[i * 2 + 1];
            }
            // y moves down by ascent to the baseline before drawing and by descent afterwards,
            // which adds one line height per line.
            y += ascent;
            canvas.drawText(line, start, end, dx, y, paint);
            y += descent;
        }
    }

    /**
     * Returns the width of the widest newline-separated segment as measured by the paint, each
     * range running up to and including its newline; it ignores maxLines, the width constraints
     * and the stored layout.
     */
    public float getMaxLineWidth() {
        int textLen = text.length();
        if (textLen == 0) {
            return 0f;
        }
        int start = 0;
        float maxWidth = 0f;
        int lineCount = 0;
        for (; ; ) {
            int lineEnd = text.indexOf('\n', start);
            if (lineEnd == -1) {
                lineEnd = textLen;
            } else {
                lineEnd++;
            }
            if (lineCount > 0) {
                // scan leading whitespace
                for (int i = start; i < lineEnd; i++) {
                    char c = text.charAt(i);
                    if (c != ' ' && c != '\t') {
                        break;
                    }
                }
            }
            // scan trailing whitespace
            for (int i = lineEnd - 1; i >= start; i--) {
                char c = text.charAt(i);
                if (c != ' ' && c != '\t') {
                    break;
                }
            }
            if (lineEnd > start) {
                maxWidth = Math.max(paint.measureText(text, start, lineEnd), maxWidth);
            }
            if (lineEnd >= textLen) {
                return maxWidth;
            }
            lineCount++;
            start = lineEnd;
        }
    }
}
