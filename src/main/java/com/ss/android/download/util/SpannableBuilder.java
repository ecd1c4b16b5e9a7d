/*
 * Builds styled text by appending strings and marking where spans open and close, attaching each
 * span once its end is reached. Open spans form a stack, so endSpan closes the most recently
 * started one, and build closes any that are still open at the current end.
 */
package com.ss.android.download.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.LinkedList;

public class SpannableBuilder {
    private final SpannableStringBuilder builder;
    private final LinkedList<SpanMark> spans;

    public SpannableBuilder() {
        this.builder = new SpannableStringBuilder();
        this.spans = new LinkedList<SpanMark>();
    }

    public SpannableBuilder append(String text) {
        this.builder.append(text);
        return this;
    }

    /**
     * Records the current length as the span's start, so text appended afterwards falls inside the
     * span.
     */
    public SpannableBuilder startSpan(Object span) {
        this.spans.add(new SpanMark(this.builder.length(), span));
        return this;
    }

    public SpannableBuilder endSpan() {
        SpanMark mark = this.spans.removeLast();
        // INCLUSIVE_EXCLUSIVE means text later inserted at the span's start joins the span, while
        // text inserted at its end does not. Calling endSpan with no open span throws
        // NoSuchElementException.
        this.builder.setSpan(mark.span, mark.start, this.builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return this;
    }

    public CharSequence build() {
        while (!this.spans.isEmpty()) {
            this.endSpan();
        }
        return this.builder;
    }

    private static final class SpanMark {
        final int start;
        final Object span;

        public SpanMark(int start, Object span) {
            this.start = start;
            this.span = span;
        }
    }
}
