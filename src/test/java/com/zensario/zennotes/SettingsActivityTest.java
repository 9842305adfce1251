/*
 * Checks that each SettingsActivity control writes its pref and that other screens then use it.
 * click taps a settings button, idles the main looper and returns the newest dialog. choose reads
 * a MaterialDialog's entries, taps the one with the given text and returns all of them. setPass
 * fills in and confirms the password dialog. Tests then read prefs directly, or build AddActivity
 * to see the stored font size and default colour take effect.
 */
package com.zensario.zennotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTest {

    SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Idling runs anything the click posted, so the dialog it opens is the latest one when
     * fetched.
     */
    Dialog click(SettingsActivity s, int button) {
        s.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Ticks the list entry that shows the given text, as a tap on it does. */
    List<String> choose(Dialog dialog, String text) {
        ListView list = ((MaterialDialog) dialog).getListView();
        List<String> shown = new ArrayList<>();
        // Entries are collected as displayed text, so callers can match by what the user sees.
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(list.getAdapter().getItem(i).toString());
        // The clicked position is the index of the matching text in the adapter.
        shadowOf(list).performItemClick(shown.indexOf(text));
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    void setPass(SettingsActivity s, String pass) {
        Dialog d = click(s, R.id.setAppPass);
        ((EditText) d.findViewById(R.id.passWr)).setText(pass);
        // No idle follows, so the pref must be written within the click itself.
        d.findViewById(R.id.btnSetPass).performClick();
    }

    @Test
    public void appPasswordIsSetAndRemoved() {
        SettingsActivity s = open();
        // The second security checkbox stays disabled until a password exists.
        assertFalse(s.findViewById(R.id.setSecAppPass).isEnabled());
        setPass(s, "1234");
        // Stored as String.hashCode, the same form the password screen compares.
        assertEquals("1234".hashCode(), prefs().getInt("pass_hash", 0));
        assertTrue(s.findViewById(R.id.setSecAppPass).isEnabled());
        // An empty password removes it: the hash is written as 0 and the checkbox is disabled
        // again.
        setPass(s, "");
        assertEquals(0, prefs().getInt("pass_hash", -1));
        assertFalse(s.findViewById(R.id.setSecAppPass).isEnabled());
    }

    @Test
    public void fontSizeIsStoredAndUsedByEditor() {
        Dialog d = click(open(), R.id.setFontSize);
        ((SeekBar) d.findViewById(R.id.fontSize)).setProgress(24);
        d.findViewById(R.id.btnOk).performClick();
        assertEquals(24, prefs().getInt("font_size", 0));
        AddActivity a = Robolectric.buildActivity(AddActivity.class, new Intent()
                .putExtra("index", 1).putExtra("mode", "create")).setup().get();
        // The editor treats font_size as sp: 24 × scaledDensity in pixels, within 0.01.
        assertEquals(24 * context.getResources().getDisplayMetrics().scaledDensity, a.noteText.getTextSize(), 0.01);
    }

    @Test
    public void reminderSoundIsChosenFromDeviceSounds() {
        List<String> shown = choose(click(open(), R.id.setNotifiSound), "Two Tones");
        // Compared as sets, so the chooser's order does not matter.
        assertEquals(new TreeSet<>(Arrays.asList("Like This", "Soft Chime", "Two Tones")), new TreeSet<>(shown));
        // The pref keeps the file name: "Two Tones" as shown maps back to "Two_Tones.ogg".
        assertEquals("Two_Tones.ogg", prefs().getString("notifi_sound", null));
        for (File f : new File("/system/media/audio/notifications").listFiles()) f.delete();
        assertTrue(click(open(), R.id.setNotifiSound).isShowing()); // no sounds: the chooser still opens
    }

    @Test
    public void defaultColourIsChosenAndGivenToNewNotes() {
        choose(click(open(), R.id.setNoteColor), "River");
        // "River" as shown is stored lower-case under the key "def color", which contains a space.
        assertEquals("river", prefs().getString("def color", null));
        AddActivity a = Robolectric.buildActivity(AddActivity.class, new Intent()
                .putExtra("index", 1).putExtra("mode", "create")).setup().get();
        a.noteText.setText("Blue note");
        // Saving from the menu writes note 1, which takes the default colour.
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertEquals("river", column(1, "color"));
    }

    @Test
    public void checkboxesStoreTheirPrefsAndShowThemAgain() {
        // A password is stored first so that both security boxes are enabled and clickable.
        prefs().edit().putInt("pass_hash", "1234".hashCode()).commit();
        SettingsActivity s = open();
        int[] boxes = {R.id.setSecAppPass, R.id.setSecNotePass, R.id.setForceSound};
        // Starting states expected with nothing else stored: both security options on, forced
        // sound off.
        boolean[] before = {true, true, false};
        for (int i = 0; i < 3; i++) {
            CheckBox box = (CheckBox) s.findViewById(boxes[i]);
            assertEquals(before[i], box.isChecked());
            // Each click flips the box and writes its pref at once.
            box.performClick();
        }
        // The reads use the opposite default, so a key left unwritten fails.
        assertFalse(prefs().getBoolean("sec_app_pass", true));
        assertFalse(prefs().getBoolean("sec_note_pass", true));
        assertTrue(prefs().getBoolean("force_sound", false));
        // A fresh screen must load the prefs back and show every box flipped.
        s = open();
        for (int i = 0; i < 3; i++) assertEquals(!before[i], ((CheckBox) s.findViewById(boxes[i])).isChecked());
    }
}
