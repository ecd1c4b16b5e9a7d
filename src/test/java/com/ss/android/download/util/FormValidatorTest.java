/*
 * Checks that FormValidator reports only the first failing rule, as a toast, and that a chain
 * whose rules all pass returns true and shows no toast. Framework strings serve as messages, so
 * each case can be told apart by its text alone.
 */
package com.ss.android.download.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private EditText edit(String text) {
        EditText edit = new EditText(context);
        edit.setText(text);
        return edit;
    }

    /**
     * Clears earlier toasts first so the text returned belongs to this validation only.
     */
    private String firstError(FormValidator validator) {
        ShadowToast.reset();
        assertFalse(validator.validate());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstFailingRuleShowsItsMessage() {
        String ok = context.getString(android.R.string.ok);
        String cancel = context.getString(android.R.string.cancel);
        String yes = context.getString(android.R.string.yes);
        String no = context.getString(android.R.string.no);
        // The empty field fails its first rule, so the length rule's message never shows.
        assertEquals(ok, firstError(FormValidator.of(context)
                .requireNonEmpty(edit(""), android.R.string.ok)
                .requireExactLength(edit("1"), 11, android.R.string.cancel)));
        // "138" passes the non-empty rule but has 3 characters, not 11, so the second message
        // shows.
        assertEquals(cancel, firstError(FormValidator.of(context)
                .requireNonEmpty(edit("138"), android.R.string.ok)
                .requireExactLength(edit("138"), 11, android.R.string.cancel)));
        assertEquals(yes, firstError(FormValidator.of(context).requireValidText(edit("abc\u4e2d"), android.R.string.yes)));
        assertEquals(no, firstError(FormValidator.of(context).requireMaxLength(edit("12345"), 4, android.R.string.no)));
        assertEquals(ok, firstError(FormValidator.of(context).requireMinLength(edit("1"), 2, android.R.string.ok)));
        assertEquals(cancel, firstError(FormValidator.of(context).requireChecked(new CheckBox(context), android.R.string.cancel)));

        ShadowToast.reset();
        CheckBox agreed = new CheckBox(context);
        agreed.setChecked(true);
        // The edge cases pass: an empty text is within a maximum of 4 and meets a minimum of 0.
        assertTrue(FormValidator.of(context)
                .requireNonEmpty(edit("13800000000"), android.R.string.ok)
                .requireExactLength(edit("13800000000"), 11, android.R.string.ok)
                .requireMaxLength(edit(""), 4, android.R.string.ok)
                .requireMinLength(edit(""), 0, android.R.string.ok)
                .requireValidText(edit("abc"), android.R.string.ok)
                .requireChecked(agreed, android.R.string.ok)
                .validate());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
