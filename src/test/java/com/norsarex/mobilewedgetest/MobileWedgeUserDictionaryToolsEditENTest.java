/*
 * Drives the English word editor through Robolectric. Each add call fills the reading and word
 * fields and clicks Add, then returns the intent the editor started on closing. The test then
 * opens that intent's screen and checks that it lists both words in the order they were added.
 * Both adds must therefore write to the same store that the list reads.
 */
package com.norsarex.mobilewedgetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Words added in the English editor show in the app's own word list. */
@RunWith(RobolectricTestRunner.class)
public class MobileWedgeUserDictionaryToolsEditENTest {
    private static Intent add(String read, String word) {
        MobileWedgeUserDictionaryToolsEditEN editor =
                Robolectric.buildActivity(MobileWedgeUserDictionaryToolsEditEN.class).setup().get();
        // The form is taken as the content view's only child. Index 0, 1 and 2 are then the
        // reading field, the word field and the Add button, the order in which the form adds them.
        ViewGroup form = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(read);
        ((EditText) form.getChildAt(1)).setText(word);
        form.getChildAt(2).performClick();
        // isFinishing proves that the click ran through to finish(), so a word was stored and the
        // list was started without an exception.
        assertTrue(editor.isFinishing());
        // This pops the intent that the editor started. The first call's result is dropped, and
        // only the second one is opened.
        return shadowOf(editor).getNextStartedActivity();
    }

    @Test
    public void addedWordsShowInTheAppsList() {
        add("scan", "Scanner");
        Intent opened = add("jan", "JAN code");
        assertEquals(MobileWedgeUserDictionaryToolsListEN.class.getName(), opened.getComponent().getClassName());
        // A non-null result means the package manager knows the list screen, so a real
        // startActivity could deliver this intent too, not only buildActivity.
        assertNotNull(Host.app().getPackageManager().resolveActivity(opened, 0));

        MobileWedgeUserDictionaryToolsListEN list =
                Robolectric.buildActivity(MobileWedgeUserDictionaryToolsListEN.class, opened).setup().get();
        ViewGroup rows = (ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Each stored word gives one row. For example, "jan" and "JAN code" read back as "jan  JAN
        // code", with two spaces between them.
        assertEquals(2, rows.getChildCount());
        assertEquals("scan  Scanner", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("jan  JAN code", ((TextView) rows.getChildAt(1)).getText().toString());
    }
}
