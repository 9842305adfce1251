/*
 * Draws home-screen widgets that each show the start of one note and open that note when tapped.
 * Both onUpdate and onReceive pass each widget id to updateWidget. updateWidget looks up the note
 * id saved under WIDGET_NOTE_ID plus the widget id, reads and decodes that note from the database,
 * and sends a RemoteViews to the manager. The static Security is rebuilt from the device's
 * ANDROID_ID on every call to updateWidget.
 */
package com.zensario.zennotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

public class NoteWidget extends AppWidgetProvider {

	private static final String LOG_TAG = "ZenNotesLog";
	static Security sec;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		SharedPreferences sp = context.getSharedPreferences(MainActivity.WIDGET_NOTE_PREF, Context.MODE_PRIVATE);

		for (int wid : appWidgetIds) {			
			updateWidget(context, appWidgetManager, sp, wid);
		}
	}
	
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sp, int wid){
		String android_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		sec = new Security(android_id);
		
		int nid = sp.getInt(MainActivity.WIDGET_NOTE_ID + wid, -1);
		Log.d(LOG_TAG, "Updating widget note link. [1]");
		// A widget with no saved note id keeps the default -1, so no RemoteViews is built or sent
		// for it.
		if (nid != -1) {
			Log.d(LOG_TAG, "Updating widget note link. [2]");
			RemoteViews widgetView = new RemoteViews(
					context.getPackageName(),
					R.layout.widget_note);

			String curTitle = "";

			DBHelper dbHelper = new DBHelper(context);
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor c = db.rawQuery("SELECT note FROM notes WHERE id=" + nid,
					null);
			if (c != null && c.moveToFirst()) {
				// The decoded text is cut to 15 characters and then at its first newline; for
				// example "Buy milk\nand eggs" becomes "Buy milk\nand eg" and then "Buy milk".
				if(sec.decode(c.getString(c.getColumnIndex("note"))).length()>15 ){
					curTitle = sec.decode(c.getString(c.getColumnIndex("note"))).substring(0, 15);
				}else{
					curTitle = sec.decode(c.getString(c.getColumnIndex("note")));
				}
				if(curTitle.indexOf("\n")<= curTitle.length() - 1 && curTitle.contains("\n")){
					curTitle = curTitle.substring(0, curTitle.indexOf("\n")); 
				}
			} else {
				// When the row is missing, the title stays empty, but the widget is still updated
				// and a tap still opens this id.
				Log.d(LOG_TAG, "Invalid ID!!!!! [widget update]");
			}

			c.close();
			db.close();

			Intent newNote = new Intent(context, MainActivity.class);
			newNote.putExtra("mode", "read");
			newNote.putExtra("id", nid);
			// Using the widget id as the request code keeps one PendingIntent per widget, and
			// FLAG_CANCEL_CURRENT replaces an older one so its extras point at the current note.
			PendingIntent pIntent = PendingIntent.getActivity(
					context, wid, newNote,
					PendingIntent.FLAG_CANCEL_CURRENT);
			widgetView.setOnClickPendingIntent(R.id.widget_note_layout,
					pIntent);

			widgetView.setTextViewText(R.id.noteWidgetTitle, curTitle);

			appWidgetManager.updateAppWidget(wid, widgetView);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// After the superclass has handled the broadcast, every broadcast this provider receives,
		// not only update requests, refreshes all of its widgets.
		super.onReceive(context, intent);

		AppWidgetManager man = AppWidgetManager.getInstance(context);
		int ids[] = man.getAppWidgetIds(new ComponentName(context, getClass()));
		
		SharedPreferences sp = context.getSharedPreferences(MainActivity.WIDGET_NOTE_PREF, Context.MODE_PRIVATE);
		
		for (int wid : ids) {
			updateWidget(context, man, sp, wid);
		}
	}

}
