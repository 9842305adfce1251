/*
 * Drives NotificationReceiver and NoteWidget through Robolectric shadows and checks where their
 * taps lead. The reminder test stores notes, gives one a pending reminder time, calls onReceive
 * directly and inspects the posted notification and its PendingIntent. The widget test binds a
 * widget through MainActivity's configure flow, edits the note in AddActivity, and checks that the
 * widget redraws and opens the note. assertOpensNote is the shared check that an intent opens one
 * note in MainActivity in read mode.
 */
package com.zensario.zennotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends AppTest {

    /**
     * A tap must open MainActivity with mode "read" and the note id under "id"; the -1 default
     * makes a missing extra fail.
     */
    void assertOpensNote(Intent open, int id) {
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("read", open.getStringExtra("mode"));
        assertEquals(id, open.getIntExtra("id", -1));
    }

    @Test
    public void reminderPostsNotificationThatOpensNote() {
        addNote(3, "Buy milk\nand bread", "standart", "", 0, 0);
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        // A reminder time is written straight into the row, so the receiver has one to clear.
        db.execSQL("UPDATE notes SET notification_datetime='30.9.1.6.2030' WHERE id=3");
        db.close();
        // onReceive is called as a plain method, so it runs on the test thread before the next
        // line.
        new NotificationReceiver().onReceive(context,
                new Intent("com.zensario.SEND_NOTIFICATION").putExtra("id", 3));
        // The notification is looked up by note id, so the receiver must post it under that id.
        Notification n = shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getNotification(3);
        // Only the first line of the note is shown as the notification text.
        assertEquals("Buy milk", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensNote(shadowOf(n.contentIntent).getSavedIntent(), 3);
        // Firing clears the reminder; column reports it as "null".
        assertEquals("null", column(3, "notification_datetime"));
        // A second reminder shown beside it leaves the first one's tap working.
        addNote(4, "Call Bob", "standart", "", 0, 0);
        new NotificationReceiver().onReceive(context, new Intent("com.zensario.SEND_NOTIFICATION").putExtra("id", 4));
        // Posting note 4 must not cancel note 3's PendingIntent, so both taps keep working.
        assertFalse(shadowOf(n.contentIntent).isCanceled());
        // With no notification sounds on the device the reminder still shows, and the wake lock is let go.
        for (File f : new File("/system/media/audio/notifications").listFiles()) f.delete();
        addNote(5, "Water plants", "standart", "", 0, 0);
        new NotificationReceiver().onReceive(context, new Intent("com.zensario.SEND_NOTIFICATION").putExtra("id", 5));
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getNotification(5));
        // The wake lock taken during the last onReceive must be released on this path too.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void widgetShowsChosenNoteRefreshesAndOpensIt() {
        addNote(4, "Shopping\nmilk", "standart", "", 0, 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget returns a new widget id using NoteWidget and its layout, with no note
        // chosen yet.
        int wid = widgets.createWidget(NoteWidget.class, R.layout.widget_note);
        // The configure action with that id puts the list into picking mode; setup() resumes it so
        // the rows exist.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)).setup().get();
        // Row 0 is note 4, the only note.
        shadowOf((ListView) main.findViewById(R.id.notesList)).performItemClick(0);
        // The host keeps the widget only on RESULT_OK with the same widget id returned.
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(wid, shadowOf(main).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // getViewFor renders the widget's current views, so the title shows the note's first line.
        View view = widgets.getViewFor(wid);
        assertEquals("Shopping", ((TextView) view.findViewById(R.id.noteWidgetTitle)).getText().toString());

        // AddActivity takes the note id under "index", not "id" as the tap intent does.
        AddActivity edit = Robolectric.buildActivity(AddActivity.class, new Intent()
                .putExtra("index", 4).putExtra("mode", "read")).setup().get();
        edit.noteText.setText("Groceries");
        // Back saves the edit, and idling the main looper runs any posted widget update before the
        // view is read again.
        edit.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        view = widgets.getViewFor(wid);
        assertEquals("Groceries", ((TextView) view.findViewById(R.id.noteWidgetTitle)).getText().toString());

        // Clicking the widget root fires its PendingIntent, recorded as a start on the
        // application.
        view.performClick();
        assertOpensNote(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 4);
    }
}
