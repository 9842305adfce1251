/*
 * Drives AddActivity, the note editor, through Robolectric and checks what it leaves in the notes
 * table, the alarm manager and the audio folder. Each test opens the editor with an "index" id and
 * a "mode" of "create" or "read", edits its public fields, triggers a menu action or back, then
 * reads stored columns through the AppTest helpers and decodes them with the same Security key the
 * app uses. Menu clicks are followed by idling the main looper so work the activity posts has run
 * before anything is asserted.
 */
package com.zensario.zennotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AddActivityTest extends AppTest {

    /**
     * Builds, creates, starts and resumes the editor; the controller is returned so a test can
     * later change its configuration.
     */
    ActivityController<AddActivity> editor(int id, String mode) {
        return Robolectric.buildActivity(AddActivity.class, new Intent(context, AddActivity.class)
                .putExtra("index", id).putExtra("mode", mode)).setup();
    }

    AddActivity open(int id, String mode) {
        return editor(id, mode).get();
    }

    /**
     * Idling the main looper runs what the click posted, such as saving or finishing, before the
     * test looks at the result.
     */
    void menu(AddActivity a, int item) {
        shadowOf(a).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
    }

    /** Sets the reminder as the date and time pickers do; returns the moment, to the second. */
    long remindAt(AddActivity a, int days) {
        // For example, when now is 14:37:52 on the 9th and days is 1, the fields become the 10th
        // at 14:37, and the returned value is that day at 14:37:00, in seconds.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, days);
        a.n_year = when.get(Calendar.YEAR);
        // Calendar months run from 0, so one is added to store them as 1 to 12.
        a.n_month = when.get(Calendar.MONTH) + 1;
        a.n_day = when.get(Calendar.DAY_OF_MONTH);
        a.n_hour = when.get(Calendar.HOUR_OF_DAY);
        a.n_minute = when.get(Calendar.MINUTE);
        // Seconds are zeroed and milliseconds dropped by the division, because the pickers only
        // set hour and minute.
        when.set(Calendar.SECOND, 0);
        return when.getTimeInMillis() / 1000;
    }

    @Test
    public void saveStoresNewNoteEncoded() {
        AddActivity a = open(1, "create");
        a.noteText.setText("First note\nline two");
        a.readOnly.performClick();
        a.passEdit.setText("secret");
        menu(a, R.id.action_save);
        // The stored text must differ from the input yet decode back to it, which proves the note
        // is encoded.
        assertNotEquals("First note\nline two", column(1, "note"));
        assertEquals("First note\nline two", sec.decode(column(1, "note")));
        assertEquals("secret", sec.decode(column(1, "pass")));
        assertEquals("1", column(1, "read_only"));
        // A note saved without picking a colour keeps the "standart" colour name.
        assertEquals("standart", column(1, "color"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void newNoteLandsInTheCategoryItWasMadeInAfterAnotherWasDeleted() {
        addCategory(2, "Home"); // category 1 was deleted: ids 2 and 3 stand at spinner positions 1 and 2
        addCategory(3, "Garden");
        // The "cat" extra is a category id; the editor must find its spinner position, and the
        // saved row must keep id 2 rather than the position.
        AddActivity a = Robolectric.buildActivity(AddActivity.class, new Intent(context, AddActivity.class)
                .putExtra("index", 1).putExtra("mode", "create").putExtra("cat", 2)).setup().get();
        assertEquals("Home", a.spinCat.getSelectedItem());
        a.noteText.setText("Plants");
        menu(a, R.id.action_save);
        assertEquals("2", column(1, "cat"));
    }

    @Test
    public void closeWithoutSavingKeepsNote() {
        addNote(2, "Kept", "river", "", 0, 0);
        AddActivity a = open(2, "read");
        a.noteText.setText("Changed");
        // Closing without saving must leave the earlier stored text untouched and still finish the
        // editor.
        menu(a, R.id.action_close_no_save);
        assertEquals("Kept", sec.decode(column(2, "note")));
        assertTrue(a.isFinishing());
    }

    @Test
    public void blankNoteIsNotSaved() {
        AddActivity a = open(3, "create");
        a.noteText.setText("  \n ");
        menu(a, R.id.action_save);
        // Whitespace-only text counts as blank: no row is written, yet the editor still finishes.
        assertNull(column(3, "note"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void editLoadsNoteAndBackSavesSameRow() {
        addCategory(4, "Work");
        addNote(5, "Old text", "river", "pw", 1, 4);
        AddActivity a = open(5, "read");
        assertEquals("Old text", a.noteText.getText().toString());
        assertEquals("pw", a.passEdit.getText().toString());
        assertEquals("Work", a.spinCat.getSelectedItem());
        a.noteText.setText("New text");
        // Back saves into the same row and keeps its password, category and colour.
        a.onBackPressed();
        assertEquals("New text", sec.decode(column(5, "note")));
        assertEquals("pw", sec.decode(column(5, "pass")));
        assertEquals("4", column(5, "cat"));
        assertEquals("river", column(5, "color"));
    }

    @Test
    public void reminderIsScheduledAndUntickingCancelsIt() {
        AddActivity a = open(6, "create");
        a.noteText.setText("Call mom");
        a.notification.performClick();
        long when = remindAt(a, 1);
        menu(a, R.id.action_save);
        // The next alarm fires at the chosen minute and its broadcast carries the
        // SEND_NOTIFICATION action and the note id.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(when, alarm.getTriggerAtMs() / 1000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.zensario.SEND_NOTIFICATION", fired.getAction());
        assertEquals(6, fired.getIntExtra("id", -1));

        a = open(6, "read");
        assertTrue(a.notification.isChecked());
        // Unticking and saving cancels the alarm and stores the text "null" as the reminder time.
        a.notification.performClick();
        menu(a, R.id.action_save);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("null", column(6, "notification_datetime"));
    }

    @Test
    public void reminderInThePastIsRefused() {
        AddActivity a = open(7, "create");
        a.noteText.setText("Too late");
        a.notification.performClick();
        remindAt(a, -1);
        menu(a, R.id.action_save);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // A reminder in the past blocks the save: no alarm is set and the editor stays open.
        assertFalse(a.isFinishing());
        // Set right and saved again, the note keeps what was written since.
        a.noteText.setText("In time");
        remindAt(a, 1);
        menu(a, R.id.action_save);
        assertEquals("In time", sec.decode(column(7, "note")));
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void voiceMemoIsRecordedStoredEncodedPlayedAndDeleted() throws Exception {
        // The clip of note 8 lives in the Audio folder of the app's external files directory,
        // named after the note id.
        File clip = new File(context.getExternalFilesDir(null) + "/Audio/8.3gpp");
        byte[] sound = "AMR voice bytes".getBytes("UTF-8");
        AddActivity a = open(8, "create");
        a.btnRec.performClick();
        assertTrue(a.btnStop.isEnabled());
        a.btnStop.performClick();
        assertTrue(a.btnPlay.isEnabled());
        // The stand-in recorder writes no file: put the clip where it records to.
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), sound);
        menu(a, R.id.action_close_no_save); // a new note left unsaved keeps no clip
        assertFalse(clip.exists());
        a = open(8, "create");
        a.btnRec.performClick(); // saved while still recording: the recording is stopped first
        Files.write(clip.toPath(), sound);
        a.noteText.setText("Memo");
        menu(a, R.id.action_save);
        assertNull(shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getNotification(-10));
        // After saving, the clip on disk no longer matches the recorded bytes, since it is stored
        // encoded.
        assertFalse(Arrays.equals(sound, Files.readAllBytes(clip.toPath())));

        ActivityController<AddActivity> reading = editor(8, "read");
        Configuration turned = new Configuration(context.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        reading.configurationChange(turned); // the editor stays, so the clip is not decoded twice
        a = reading.get();
        // Opening the note must have decoded the stored clip back to the recorded bytes.
        assertArrayEquals(sound, Files.readAllBytes(clip.toPath()));
        // The shadow media player needs media info for a data source before it can play it; here
        // the clip lasts 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new MediaInfo(1000, 0));
        a.btnPlay.performClick();
        // Playing swaps the button to the pause icon; a second tap brings the play icon back.
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(a.btnPlay.getDrawable()).getCreatedFromResId());
        a.btnPlay.performClick();
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(a.btnPlay.getDrawable()).getCreatedFromResId());
        a.noteText.setText(" ");
        menu(a, R.id.action_save); // blank text: nothing is saved, and the clip is stored encoded again
        assertFalse(Arrays.equals(sound, Files.readAllBytes(clip.toPath())));
        a = open(8, "read");
        a.btnDel.performClick();
        // Deleting the memo removes the file and enables recording again.
        assertFalse(clip.exists());
        assertTrue(a.btnRec.isEnabled());
    }

    @Test
    public void shareSendsTextThroughChooser() {
        AddActivity a = open(9, "create");
        a.noteText.setText("Share me");
        menu(a, R.id.action_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Share me"));
        a.noteText.setText(" ");
        menu(a, R.id.action_share);
        // With blank text, sharing starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
