/*
 * Handles a note's reminder broadcast, which carries the note id as the "id" extra. It reads and
 * decodes that note, posts a notification whose tap opens the note in read mode, and then resets
 * the note's notification_datetime column. The sound comes from the system notifications folder.
 * Normally it is attached to the notification; when the "force_sound" setting is on, it is played
 * through the music stream at a raised volume, and the old volume is restored when playback
 * completes. A partial wake lock is held from the start of onReceive until this work is done.
 */
package com.zensario.zennotes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class NotificationReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "ZenNotesLog";
	int id;
	String subText;
	String text = "";
	Security sec;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(LOG_TAG, "Received");
		// With no extra, the id is -1, the query finds no row, no notification is posted, but the
		// update at the end still runs.
		id = intent.getIntExtra("id", -1);

		String android_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		sec = new Security(android_id);

		SharedPreferences prefs = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"YOUR TAG");
		wl.acquire();

		Log.d(LOG_TAG, "Sending notificatiom id=" + id);
		
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT note FROM notes WHERE id=" + id, null);

		if (c.moveToFirst()) {
			text = sec.decode(c.getString(c.getColumnIndex("note")));
			// Keeps only the first line when it starts within 150 characters, and then caps the
			// text at 150. The title is the first 20 characters plus "...", so a 30-character line
			// gives a 23-character title.
			if(text.contains("\n") && text.indexOf("\n") < 150){
				text = text.substring(0, text.indexOf("\n"));
			}
			if(text.length() > 150){
				text = text.substring(0, 150);
			}
			if(text.length() > 20){
				subText = text.substring(0, 20) + "...";
			}else{
				subText = text;
			}
			Log.d(LOG_TAG, "Readed from DB for notification id=" + id);

			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.putExtra("mode", "read");
			notificationIntent.putExtra("id", id);

			// Using the note id as the request code keeps one pending intent per note and replaces
			// an older one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			
			ArrayList<CharSequence> sounds = new ArrayList<CharSequence>();
			final File dir = new File("/system/media/audio/notifications");
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					sounds.add(f.getName());
				}
			}

			// The saved "notifi_sound" name is used when it is set. Otherwise the first file name
			// listed in the folder is used, or an empty name when the folder is empty or can't be
			// read.
			Uri sound = Uri.parse("file:///system/media/audio/notifications/"
					+ prefs.getString("notifi_sound", sounds.isEmpty() ? "" : sounds.get(0).toString()));

			Notification notification = new NotificationCompat.Builder(context)
					.setContentTitle(subText)
					.setContentText(text)
					.setTicker(context.getResources().getString(R.string.zennote_notification))
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_logo)
					.setLargeIcon(
							BitmapFactory.decodeResource(
									context.getResources(),
									R.drawable.ic_large_not)).getNotification();
			
			//Forcing custom sound
			final AudioManager mAudioManager = (AudioManager) context
			        .getSystemService(Context.AUDIO_SERVICE);
			// Saved before any change so the completion listener can set the music volume back.
			final int originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if(prefs.getBoolean("force_sound", false) == true){
				// The volume is set to the maximum divided by 1.6 and rounded; with a maximum of
				// 15 that is round(9.375) = 9.
				mAudioManager.setStreamVolume(
					    AudioManager.STREAM_MUSIC,
					    (int) Math.round(mAudioManager
					            .getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 1.6),
					        0);
				Log.d(LOG_TAG, "Max volume: " +  mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				
				MediaPlayer mp = MediaPlayer.create(context, sound);
				// MediaPlayer.create returns null when it can't prepare the file, and then no
				// sound is played on this path.
				if(mp != null) {
				    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				        @Override
				        public void onCompletion(MediaPlayer mp) {
				            // Restore volume to original level here
				        	if(prefs.getBoolean("force_sound", false) == true){
				        		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							                originalVolume, 0);
				        	}
				        	mp.release();
				        }
				    });
				    mp.start();
				}
			}else{
				// Without forcing, the sound plays with the notification on its own stream and at
				// the user's volume.
				notification.sound = sound;	
			}

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(id, notification);
		} 

		c.close();
		// This runs whether or not a row was found, and it stores the text 'null', not SQL NULL.
		db.execSQL("UPDATE notes SET notification_datetime='null' WHERE id="
				+ id);
		db.close();
		
		wl.release();
	}

}
