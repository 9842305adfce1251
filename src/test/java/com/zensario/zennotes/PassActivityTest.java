/*
 * Checks that a stored app password makes MainActivity hand every incoming intent to PassActivity,
 * and that PassActivity lets it through only on a right entry. startLocked stores the password
 * hash, shares text to MainActivity and builds PassActivity from the intent MainActivity started.
 * enter types a value, taps login and returns the next activity the screen started. The tests
 * follow that intent back into MainActivity to see the shared text arrive, and check that the
 * master code clears the password only when sec_app_pass is on.
 */
package com.zensario.zennotes;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassActivityTest extends AppTest {

    /** Shares text to the app with an app password set; returns the password screen it leads to. */
    PassActivity startLocked() {
        // The pref holds String.hashCode of the password, so "1234" is the entry that must pass.
        prefs().edit().putInt("pass_hash", "1234".hashCode()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(context, MainActivity.class).putExtra(Intent.EXTRA_TEXT, "From the web")).create().get(); // finished in onCreate: Android resumes it no further
        // With a password stored, MainActivity finishes instead of showing the list.
        assertTrue(main.isFinishing());
        // getNextStartedActivity takes the oldest recorded start off the shadow's queue, so each
        // call sees the next one, or null when there is none.
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PassActivity.class.getName(), ask.getComponent().getClassName());
        // Built from the exact intent MainActivity sent, so whatever it carries, such as the
        // wrapped share, reaches the password screen.
        return Robolectric.buildActivity(PassActivity.class, ask).setup().get();
    }

    /**
     * Returns null when the tap starts nothing, which is how a rejected entry shows.
     */
    Intent enter(PassActivity pass, String text) {
        ((EditText) pass.findViewById(R.id.passWr)).setText(text);
        pass.findViewById(R.id.btnLog).performClick();
        return shadowOf(pass).getNextStartedActivity();
    }

    @Test
    public void appPasswordOpensTheListWithTheOriginalIntent() {
        PassActivity pass = startLocked();
        // A wrong entry starts nothing, shows the error and clears the field.
        assertNull(enter(pass, "4321"));
        assertEquals("Wrong password", ((TextView) pass.findViewById(R.id.textWritePass)).getText().toString());
        assertEquals("", ((EditText) pass.findViewById(R.id.passWr)).getText().toString());
        Intent main = enter(pass, "1234");
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0); // a widget host's answer comes from the list
        assertTrue(pass.isFinishing());
        // Resuming the list with the login's intent must replay the share: its next start carries
        // the text under "text".
        MainActivity list = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("From the web", shadowOf(list).getNextStartedActivity().getStringExtra("text"));
        // Another app can't skip the password, neither with the flag the login sets nor as a widget host.
        for (Intent outside : new Intent[]{new Intent().putExtra("loged", true), new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)}) {
            // Only create() runs, as in startLocked, since the lock check happens in onCreate.
            Intent ask = shadowOf(Robolectric.buildActivity(MainActivity.class, outside.setClass(context, MainActivity.class)).create().get()).getNextStartedActivity();
            assertEquals(PassActivity.class.getName(), ask.getComponent().getClassName());
            assertTrue((ask.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        }
    }

    @Test
    public void masterCodeClearsThePasswordOnlyWhenAllowed() {
        // With sec_app_pass off, the master code must start nothing and leave the hash alone.
        prefs().edit().putBoolean("sec_app_pass", false).commit();
        PassActivity pass = startLocked();
        assertNull(enter(pass, "4269666777"));
        assertEquals("1234".hashCode(), prefs().getInt("pass_hash", 0));

        // The same screen is reused; with the pref on, the same entry opens MainActivity and
        // resets the hash.
        prefs().edit().putBoolean("sec_app_pass", true).commit();
        assertEquals(MainActivity.class.getName(), enter(pass, "4269666777").getComponent().getClassName());
        // Reading with a default of -1 shows that 0 was written, not that the key was removed.
        assertEquals(0, prefs().getInt("pass_hash", -1));
    }
}
