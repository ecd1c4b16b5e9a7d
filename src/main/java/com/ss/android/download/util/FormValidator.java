/*
 * Collects checks over form widgets and runs them in insertion order, stopping at the first failed
 * rule and showing that rule's message as a toast. Each rule holds its widget through a weak
 * reference, and a rule whose widget has been garbage-collected counts as failed. The validator
 * holds its context weakly too and returns false without running any rule once the context is
 * gone. Rules are added through addRule or the chainable require methods and are never removed.
 */
package com.ss.android.download.util;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class FormValidator {
    private WeakReference<Context> contextRef;
    private List<ValidationRule> rules;

    /**
     * Contract for a single check. isSatisfied reads the widget's current state, and showError is
     * called only after isSatisfied returned false, using the validator's context.
     */
    public interface ValidationRule {
        boolean isSatisfied();
        void showError(Context context);
    }

    /**
     * Passes when the text has at least one character. Whitespace counts, so " " passes.
     */
    public static class NonEmptyRule implements ValidationRule {
        private WeakReference<EditText> editRef;
        private int messageId;

        public NonEmptyRule(EditText editText, int messageId) {
            this.editRef = new WeakReference<EditText>(editText);
            this.messageId = messageId;
        }

        public boolean isSatisfied() {
            return this.editRef.get() != null && this.editRef.get().getText().toString().length() > 0;
        }

        public void showError(Context context) {
            ToastUtils.showToast(context, this.messageId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Passes when the text is non-empty and has no character that StringUtils.containsChinese
     * flags. That check also rejects general punctuation and full-width forms, so "abc" passes
     * while text containing an em dash fails.
     */
    public static class ValidTextRule implements ValidationRule {
        private WeakReference<EditText> editRef;
        private int messageId;

        public ValidTextRule(EditText editText, int messageId) {
            this.editRef = new WeakReference<EditText>(editText);
            this.messageId = messageId;
        }

        public boolean isSatisfied() {
            return this.editRef.get() != null && !StringUtils.isEmpty(this.editRef.get().getText().toString()) && !StringUtils.containsChinese(this.editRef.get().getText().toString());
        }

        public void showError(Context context) {
            ToastUtils.showToast(context, this.messageId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Passes only when the length equals the configured length. The error message formats
     * messageId with that length as its argument, so the string resource needs a placeholder such
     * as %d.
     */
    public static class ExactLengthRule implements ValidationRule {
        private WeakReference<EditText> editRef;
        private int length;
        private int messageId;

        public ExactLengthRule(EditText editText, int length, int messageId) {
            this.editRef = new WeakReference<EditText>(editText);
            this.length = length;
            this.messageId = messageId;
        }

        public boolean isSatisfied() {
            return this.editRef.get() != null && this.editRef.get().getText().toString().length() == this.length;
        }

        public void showError(Context context) {
            ToastUtils.showToast(context, context.getString(this.messageId, this.length));
        }
    }

    /**
     * Passes when the length is at most maxLength. The >= 0 test always holds, so an empty field
     * passes.
     */
    public static class MaxLengthRule implements ValidationRule {
        private WeakReference<EditText> editRef;
        private int maxLength;
        private int messageId;

        public MaxLengthRule(EditText editText, int maxLength, int messageId) {
            this.editRef = new WeakReference<EditText>(editText);
            this.maxLength = maxLength;
            this.messageId = messageId;
        }

        public boolean isSatisfied() {
            return this.editRef.get() != null && (this.editRef.get().getText().toString().length() <= this.maxLength && this.editRef.get().getText().toString().length() >= 0);
        }

        public void showError(Context context) {
            ToastUtils.showToast(context, context.getString(this.messageId, this.maxLength));
        }
    }

    /**
     * Passes when the length is at least minLength. A minLength of 0 or less accepts any text,
     * including empty text.
     */
    public static class MinLengthRule implements ValidationRule {
        private WeakReference<EditText> editRef;
        private int minLength;
        private int messageId;

        public MinLengthRule(EditText editText, int minLength, int messageId) {
            this.editRef = new WeakReference<EditText>(editText);
            this.minLength = minLength;
            this.messageId = messageId;
        }

        public boolean isSatisfied() {
            return this.editRef.get() != null && this.editRef.get().getText().toString().length() >= this.minLength;
        }

        public void showError(Context context) {
            ToastUtils.showToast(context, context.getString(this.messageId, this.minLength));
        }
    }

    /**
     * Passes when the button is checked, for example an agreement checkbox. Its error shows
     * messageId unformatted, the same way NonEmptyRule does.
     */
    public static class CheckedRule implements ValidationRule {
        private WeakReference<CompoundButton> buttonRef;
        private int messageId;

        public CheckedRule(CompoundButton button, int messageId) {
            this.buttonRef = new WeakReference<CompoundButton>(button);
            this.messageId = messageId;
        }

        public boolean isSatisfied() {
            return this.buttonRef.get() != null && this.buttonRef.get().isChecked();
        }

        public void showError(Context context) {
            ToastUtils.showToast(context, messageId, Toast.LENGTH_SHORT);
        }
    }

    public static FormValidator of(Context context) {
        return new FormValidator(context);
    }

    public FormValidator(Context context) {
        this.contextRef = new WeakReference<Context>(context);
        this.rules = new LinkedList<ValidationRule>();
    }

    public FormValidator addRule(ValidationRule rule) {
        this.rules.add(rule);
        return this;
    }

    public FormValidator requireNonEmpty(EditText editText, int messageId) {
        return addRule(new NonEmptyRule(editText, messageId));
    }

    public FormValidator requireExactLength(EditText editText, int length, int messageId) {
        return addRule(new ExactLengthRule(editText, length, messageId));
    }

    public FormValidator requireMaxLength(EditText editText, int maxLength, int messageId) {
        return addRule(new MaxLengthRule(editText, maxLength, messageId));
    }

    public FormValidator requireMinLength(EditText editText, int minLength, int messageId) {
        return addRule(new MinLengthRule(editText, minLength, messageId));
    }

    public FormValidator requireValidText(EditText editText, int messageId) {
        return addRule(new ValidTextRule(editText, messageId));
    }

    public FormValidator requireChecked(CompoundButton button, int messageId) {
        return addRule(new CheckedRule(button, messageId));
    }

    /**
     * Returns true only when every rule passes, so an empty rule list with a live context gives
     * true. No rule runs after the first failure, so at most one toast is shown per call.
     */
    public boolean validate() {
        if (this.contextRef.get() == null) {
            return false;
        }
        for (ValidationRule rule : this.rules) {
            if (!rule.isSatisfied()) {
                rule.showError(this.contextRef.get());
                return false;
            }
        }
        return true;
    }
}
