/*
 * Edits a single note. onCreate takes the note index and a mode from the launching intent, builds
 * the form, fills the category spinner from the cats table, then init fills the form from the
 * notes row (read mode) or from prefs and intent extras (create modes). An optional voice memo
 * lives in a per-note 3gpp file under the app's external Audio directory. A MediaRecorder and a
 * MediaPlayer, tracked by the isRec/isPlay/isPause flags, drive four buttons whose enabled states
 * are reset on every transition. saveNote writes the row through sec.encode, schedules or cancels
 * a reminder alarm, broadcasts the update and finishes; exit finishes without writing.
 */
package com.zensario.zennotes;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class AddActivity extends ActionBarActivity {
    /**
     * Spinner adapter built by loadCats from the category names; init's create mode calls
     * notifyDataSetChanged on it after choosing the selection.
     */
    ArrayAdapter<String> adapter;
    ScrollView scrollPanel;
    SlidingUpPanelLayout panel;
    EditText noteText;
    /**
     * readOnly toggles whether noteText can take focus, secPass is stored as a 0/1 flag, and
     * notification decides whether a reminder datetime is saved and an alarm set.
     */
    CheckBox readOnly, secPass, notification;
    ImageView arrow;
    Spinner spinCat;
    SharedPreferences prefs;
    /**
     * Reminder moment. init and saveNote fill it from the n_* fields, passing n_month - 1 because
     * Calendar months start at 0 while n_month holds 1 to 12.
     */
    Calendar cal;
    ImageButton btnRec, btnPlay, btnStop, btnDel;
    Button btnTime, btnDate;
    EditText passEdit;
    final String LOG_TAG = "ZenNotes";
    /**
     * pass holds the decoded password of a read note and is copied into passEdit; saving reads
     * passEdit, not this field. color is only read from the row in init.
     */
    String pass = "", color;
    /**
     * Parses the SDK level from Build.VERSION.SDK; onCreate compares it with 19 to decide on
     * translucent status.
     */
    private final int SDK_V = Integer.valueOf(Build.VERSION.SDK);
    /**
     * Note id from the "index" extra. It keys the notes row, names the audio file, is the request
     * code of the alarm PendingIntent and is the extra of both broadcasts.
     */
    int id = 0;
    /**
     * Reminder parts. n_month is stored 1-based: the date picker's month index 2 becomes 3. They
     * are saved in the order minute.hour.day.month.year.
     */
    int n_day, n_month, n_year, n_minute, n_hour;
    Security sec;
    TextView textDate, textTime;
    File audio;
    /**
     * Maps between spinner positions and cats row ids, with position 0 and id 0 both meaning the
     * general category. For cats rows with ids 5 and 9, loctoglob maps 1→5 and 2→9, and globtoloc
     * maps 5→1 and 9→2.
     */
    HashMap<Integer, Integer> loctoglob, globtoloc;
    private DBHelper dbHelper;
    private MediaPlayer mp;
    private MediaRecorder mr;
    /**
     * Spinner position last reported by the selection listener; saveNote turns it into a cats id
     * through loctoglob.
     */
    private Integer cat_s;
    /**
     * Directory of the per-note audio files, built in onCreate from getExternalFilesDir(null).
     */
    private String APP_AUDIO_DIR;
    /**
     * isRec is true from record's start until recordStop; isPlay is true while playing and isPause
     * while paused. The stop and play buttons choose their action from these flags.
     */
    private boolean isRec = false, isPlay = false, isPause = false;
    private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";
    private static final String FRAG_TAG_TIME_PICKER = "timePickerDialogFragment";
    /**
     * Action of the broadcast sent with the note id after a successful save.
     */
    private static final String ACTION_NOTE_UPDATED = "com.zensario.zennotes.NOTE_UPDATE";
    Resources res;

    /**
     * The helper is created here so it already exists when onCreate calls loadCats and init.
     */
    public AddActivity() {
        dbHelper = new DBHelper(this);
    }

    /**
     * Sets or clears only FLAG_TRANSLUCENT_STATUS in the window attributes, keeping every other
     * flag bit; onCreate calls it with true on API 19 and above.
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "settings" preferences supply the theme, the font size, the default for secPass and
        // the default colour used by this screen.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        res = getResources();
        Log.d(LOG_TAG, "Loaded theme: " + prefs.getString("theme", "YOBA, ETO TI?"));
        super.onCreate(savedInstanceState);
        // The translucent flag exists only from API 19; the tint manager below then colours the
        // area behind the status bar.
        if (SDK_V >= 19) {
            setTranslucentStatus(true);
        }
        Intent geted = getIntent();
        // The intent must carry extras with "index"; init also reads "mode" from it without a null
        // check.
        id = geted.getExtras().getInt("index");
        APP_AUDIO_DIR = getExternalFilesDir(null).toString() + "/Audio";
        setContentView(R.layout.activity_add);
        final String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        sec = new Security(android_id);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.actionbar_color);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.actionbar_bg));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" +
                res.getString(R.string.title_activity_add) + "</font>"));
        noteText = (EditText) findViewById(R.id.noteText);
        notification = (CheckBox) findViewById(R.id.enable_notifications);
        btnTime = (Button) findViewById(R.id.btnTime);
        btnDate = (Button) findViewById(R.id.btnDate);
        textDate = (TextView) findViewById(R.id.textSetedDate);
        textTime = (TextView) findViewById(R.id.textSetedTime);
        passEdit = (EditText) findViewById(R.id.passEdit);
        readOnly = (CheckBox) findViewById(R.id.readOnly);
        secPass = (CheckBox) findViewById(R.id.setCurNoteSecPass);
        scrollPanel = (ScrollView) findViewById(R.id.scrollPanel);
        // The options scroll view stays disabled while the sliding panel is collapsed; the panel
        // listener enables it on expand and disables it on collapse.
        scrollPanel.setEnabled(false);
        scrollPanel.scrollTo(-1, -1);
        spinCat = (Spinner) findViewById(R.id.spinCategory);
        // Must run before init, which reads globtoloc and the adapter to select the note's
        // category.
        loadCats();
        btnRec = (ImageButton) findViewById(R.id.btnRec);
        btnStop = (ImageButton) findViewById(R.id.btnStop);
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnDel = (ImageButton) findViewById(R.id.btnDel);
        // Same path that record writes to and playStart reads from: <dir>/<id>.3gpp.
        audio = new File(APP_AUDIO_DIR + '/' + id + ".3gpp");
        Log.d(LOG_TAG, "App audio dir=" + APP_AUDIO_DIR +
                "  ; Audio exists=" + audio.exists() +
                "; path=" + audio.getAbsolutePath());
        // An existing memo is decoded in place so MediaPlayer can read it, and recording is
        // disabled until the memo is deleted. With no file, only the record button stays enabled.
        if (audio.exists()) {
            sec.decodeFile(audio);//decoding for playing
            btnRec.setEnabled(false);
            btnStop.setEnabled(false);

        } else {
            btnPlay.setEnabled(false);
            btnStop.setEnabled(false);
            btnDel.setEnabled(false);
        }
        btnRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                record();
            }
        });
        // Stop ends whichever of recording or playback is active; with neither active it does
        // nothing.
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRec) {
                    recordStop();
                } else if (isPlay || isPause) {
                    playStop();
                }
            }
        });
        // Play cycles through three states: playing goes to paused, paused resumes, and anything
        // else starts a fresh player.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlay) {
                    playPause();
                } else if (isPause) {
                    playCon();
                } else {
                    playStart();
                }
            }
        });
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delAudio();
            }
        });
        // While read-only is checked, noteText cannot take focus, so its text cannot be edited.
        readOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noteText.setFocusableInTouchMode(!readOnly.isChecked());
                noteText.setFocusable(!readOnly.isChecked());
            }
        });
        panel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        arrow = (ImageView) findViewById(R.id.arrowButton);
        // On collapse and on expand the arrow spins 180° around its drawable's centre for 150 ms
        // and its image flips. Expanding also hides the keyboard and enables the options scroll
        // view.
        panel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
            }

            @Override
            public void onPanelCollapsed(View view) {
                RotateAnimation anim = new RotateAnimation(180f, 0f,
                        arrow.getDrawable().getBounds().width() / 2,
                        arrow.getDrawable().getBounds().height() / 2);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(150);
                arrow.startAnimation(anim);
                arrow.setImageDrawable(res.getDrawable(android.R.drawable.arrow_down_float));
                scrollPanel.setEnabled(false);
            }

            @Override
            public void onPanelExpanded(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
                RotateAnimation anim = new RotateAnimation(180f, 0f,
                        arrow.getDrawable().getBounds().width() / 2,
                        arrow.getDrawable().getBounds().height() / 2);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(150);
                arrow.startAnimation(anim);
                arrow.setImageDrawable(res.getDrawable(android.R.drawable.arrow_up_float));
                scrollPanel.setEnabled(true);
            }

            @Override
            public void onPanelAnchored(View view) {
            }

            @Override
            public void onPanelHidden(View view) {
            }
        });

        // Toggling the reminder enables or disables the pickers and clears the shown date and
        // time. The n_* fields keep their old values, so a later save uses whatever was last
        // picked or loaded.
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnTime.setEnabled(notification.isChecked());
                btnDate.setEnabled(notification.isChecked());
                textDate.setText("");
                textTime.setText("");
            }
        });
        // The time picker opens at the current time in 24-hour mode. The label is not zero-padded,
        // so 09:05 shows as "9:5".
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                Calendar buf = Calendar.getInstance();
                RadialTimePickerDialog timePickerDialog = RadialTimePickerDialog
                        .newInstance(new RadialTimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute) {
                                n_hour = hourOfDay;
                                n_minute = minute;
                                textTime.setText((hourOfDay) + ":" + (minute));
                            }
                        }, buf.get(Calendar.HOUR_OF_DAY), buf.get(Calendar.MINUTE), true);
                timePickerDialog.setThemeDark(false);
                timePickerDialog.show(fm, FRAG_TAG_TIME_PICKER);

            }
        });
        // The date picker opens on today. Its month index is 0-based, so index 2 is stored in
        // n_month as 3 and shown as "day.3.year".
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                Calendar buf = Calendar.getInstance();
                CalendarDatePickerDialog datePickerDialog = CalendarDatePickerDialog
                        .newInstance(new CalendarDatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                                n_day = dayOfMonth;
                                n_month = monthOfYear + 1;
                                n_year = year;
                                textDate.setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
                            }
                        }, buf.get(Calendar.YEAR), buf.get(Calendar.MONTH), buf.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show(fm, FRAG_TAG_DATE_PICKER);

            }
        });
        // Created before init, because read mode sets it to the loaded reminder time to check
        // whether that time is still ahead.
        cal = Calendar.getInstance();
        init();
        Log.d(LOG_TAG, "System=" + (System.currentTimeMillis()) +
                "; Calendar=" + cal.getTimeInMillis());


    }

    /**
     * Resumes the paused player from where it stopped and switches the play button to its pause
     * icon.
     */
    private void playCon() {
        mp.start();
        isPause = false;
        isPlay = true;
        btnPlay.setEnabled(true);
        btnStop.setEnabled(true);
        btnDel.setEnabled(true);
        btnRec.setEnabled(false);
        btnPlay.setImageResource(R.drawable.ic_pause_white_24dp);
    }

    /**
     * Releases both player and recorder, removes the memo file, and leaves only the record button
     * enabled so a new memo can be made.
     */
    private void delAudio() {
        releasePlayer();
        releaseRecorder();
        if (audio.exists()) {
            audio.delete();
        }
        btnPlay.setEnabled(false);
        btnStop.setEnabled(false);
        btnDel.setEnabled(false);
        btnRec.setEnabled(true);
    }

    /**
     * Pauses playback without releasing the player, so playCon can resume it; the play button
     * shows its play icon again.
     */
    private void playPause() {
        if (mp != null) {
            isPause = true;
        }
        mp.pause();
        isPlay = false;
        btnPlay.setEnabled(true);
        btnStop.setEnabled(true);
        btnDel.setEnabled(true);
        btnRec.setEnabled(false);
        btnPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
    }

    /**
     * Releases the player instead of only stopping it, so the next press goes through playStart
     * and builds a new one. The completion listener also calls this. Record stays disabled because
     * the file still exists.
     */
    public void playStop() {
        if (mp != null) {
            isPause = false;
            isPlay = false;
            releasePlayer();
            btnPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            btnPlay.setEnabled(true);
            btnStop.setEnabled(false);
            btnDel.setEnabled(true);
            btnRec.setEnabled(false);
        }
    }

    /**
     * With no player, or a player that is not playing, it drops both media objects and prepares a
     * new player on the note's file. The flags and buttons are set only after prepare succeeds, so
     * a missing or unreadable file leaves the state as it was and just prints the exception.
     */
    public void playStart() {
        try {
            if (mp == null || !mp.isPlaying()) {
                releasePlayer();
                releaseRecorder();

                mp = new MediaPlayer();
                mp.setDataSource(APP_AUDIO_DIR + '/' + id + ".3gpp");
                mp.prepare();
                isPlay = true;
                btnPlay.setEnabled(true);
                btnStop.setEnabled(true);
                btnDel.setEnabled(true);
                btnRec.setEnabled(false);
                btnPlay.setImageResource(R.drawable.ic_pause_white_24dp);
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        playStop();
                    }
                });
            } else {
                mp.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases and clears the recorder; with no recorder it does nothing, so repeated calls are
     * harmless.
     */
    private void releaseRecorder() {
        if (mr != null) {
            mr.release();
            mr = null;
        }
    }

    /**
     * Releases and clears the player; with no player it does nothing, so repeated calls are
     * harmless.
     */
    private void releasePlayer() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    /**
     * Frees native media resources even if the activity ends without exit or save.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        releaseRecorder();
    }

    /**
     * Fills the spinner with the general category at position 0 (id 0), followed by each cats row
     * in query order. Both maps are rebuilt so positions and ids match the list.
     */
    private void loadCats() {
        SQLiteDatabase cats = dbHelper.getReadableDatabase();
        Cursor c = cats.query("cats", null, null, null, null, null, null);
        loctoglob = new HashMap<Integer, Integer>();
        globtoloc = new HashMap<Integer, Integer>();
        ArrayList<String> catsList = new ArrayList<String>();
        int buf = 1;
        loctoglob.put(0, 0);
        globtoloc.put(0, 0);
        catsList.add(getResources().getString(R.string.general_cat));
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String name = c.getString(c.getColumnIndex("name"));
                    // This local id shadows the note id field within the loop.
                    Integer id = c.getInt(c.getColumnIndex("id"));
                    catsList.add(name);
                    loctoglob.put(buf, id);
                    globtoloc.put(id, buf);
                    buf++;
                } while (c.moveToNext());
            }
            c.close();
        }
        adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, catsList);
        // Records every reported selection, including the one made when the adapter is set or
        // setSelection is called.
        spinCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                cat_s = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinCat.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hides the keyboard whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
    }

    /**
     * Leaves without saving the form. A recording still running is stopped. A read note's recording
     * is encoded again; a new note's recording is deleted.
     */
    void exit() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
        recordStop();
        // Unlike init, this checks mode for null. In the two create modes the memo file is
        // deleted, because nothing was saved.
        if (getIntent().getStringExtra("mode") != null &&
                getIntent().getStringExtra("mode").equals("read")) {
            sec.encodeFile(audio);
        } else if (audio.exists()) {
            audio.delete();
        }
        finish();
    }

    /**
     * Reads the index again and applies the font size from prefs, with a default of 16. It then
     * fills the form for one of three modes: "read", "create and write" or "create". Any other
     * non-null mode leaves the form blank.
     */
    void init() {
        Intent geted = getIntent();
        id = geted.getExtras().getInt("index");
        Log.d(LOG_TAG, "Loading font size = " + prefs.getInt("font_size", 666));
        noteText.setTextSize(prefs.getInt("font_size", 16));
        if (geted.getStringExtra("mode").equals("read")) {
            Log.d(LOG_TAG, "Reading note in AddActivity id = " + id);
            SQLiteDatabase notes = dbHelper.getWritableDatabase();
            // Loads the whole row for this note id; a missing row is only logged and the form
            // stays empty.
            Cursor c = notes.rawQuery("SELECT * FROM notes WHERE id=" + id, null);
            if (c != null && c.moveToFirst()) {
                // The note text and password are stored encoded and are passed through sec.decode
                // before being shown.
                noteText.setText(sec.decode(c.getString(c.getColumnIndex("note"))));
                color = c.getString(c.getColumnIndexOrThrow("color"));
                pass = sec.decode(c.getString(c.getColumnIndex("pass")));
                passEdit.setText(pass);
                // The row stores a global cats id; globtoloc turns it into the spinner position.
                int loaded = globtoloc.get(c.getInt(c.getColumnIndex("cat")));
                Log.d(LOG_TAG, "Loaded category: " + loaded);
                spinCat.setSelection(loaded);
                Log.d(LOG_TAG, "Notification datetime = " +
                        c.getString(c.getColumnIndex("notification_datetime")));
                // The column holds the literal text "null" when no reminder is set. Otherwise it
                // holds minute.hour.day.month.year; for example, "30.8.1.2.<year>" means 8:30 on
                // day 1 of month 2.
                if (!c.getString(c.getColumnIndex("notification_datetime")).equals("null")) {
                    String[] bufDate = c.getString(c.getColumnIndex("notification_datetime")).split("\\.");
                    if (bufDate.length != 0) {
                        Log.d(LOG_TAG, "Notification datetime2 = " +
                                c.getString(c.getColumnIndex("notification_datetime")));
                        n_minute = Integer.parseInt(bufDate[0]);
                        n_hour = Integer.parseInt(bufDate[1]);
                        n_day = Integer.parseInt(bufDate[2]);
                        n_month = Integer.parseInt(bufDate[3]);
                        n_year = Integer.parseInt(bufDate[4]);
                        cal.set(n_year, n_month - 1, n_day, n_hour, n_minute);
                        // A reminder is restored into the form only while it is still ahead. A
                        // past one leaves the checkbox unchecked, so the next save writes "null".
                        if (cal.after(Calendar.getInstance())) {
                            notification.setChecked(true);
                            btnDate.setEnabled(true);
                            btnTime.setEnabled(true);
                            textDate.setText(n_day + "." + n_month + "." + n_year);
                            textTime.setText(n_hour + ":" + n_minute);
                        }
                    }
                }
                // A stored read_only of 1 checks the box and applies the same focus lock as the
                // checkbox listener.
                if (c.getInt(c.getColumnIndex("read_only")) == 1) {
                    readOnly.setChecked(true);
                    noteText.setFocusableInTouchMode(false);
                    noteText.setFocusable(false);
                }
                if (c.getInt(c.getColumnIndex("sec_pass")) == 1) {
                    secPass.setChecked(true);
                }
                Log.d(LOG_TAG, "Readed note id = " + id);
            } else {
                Log.d(LOG_TAG, "SQL error while geting note text, id = " + id);
            }
            c.close();
            // Opening an existing note keeps the keyboard hidden.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else if (geted.getStringExtra("mode").equals("create and write")) {
            secPass.setChecked(prefs.getBoolean("sec_note_pass", true));
            noteText.setText(geted.getStringExtra("text"));
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else if (geted.getStringExtra("mode").equals("create")) {
            secPass.setChecked(prefs.getBoolean("sec_note_pass", true));
            Log.d(LOG_TAG, "recieved cat: " + geted.getIntExtra("cat", 0));
            spinCat.setSelection(globtoloc.get(geted.getIntExtra("cat", 0)));
            adapter.notifyDataSetChanged();
            noteText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Starts a new memo. Any previous file is deleted, then AMR-NB audio in a 3GPP container is
     * recorded to the note's path. isRec is set before start so Stop can end the recording.
     */
    private void record() {
        try {
            releaseRecorder();
            releasePlayer();

            if (audio.exists()) {
                audio.delete();
            }
            mr = new MediaRecorder();
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setOutputFile(APP_AUDIO_DIR + '/' + id + ".3gpp");
            mr.prepare();
            isRec = true;
            mr.start();
            // Tapping the recording notification brings this activity back; CLEAR_TOP with
            // SINGLE_TOP reuses the running instance instead of stacking a new one.
            Intent notificationIntent = new Intent(this, AddActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            @SuppressWarnings("deprecation")
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(res.getString(R.string.recording))
                    .setContentText(res.getString(R.string.click_to_open))
                    .setTicker(res.getString(R.string.recording))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(res,
                                    R.drawable.ic_large_not)).getNotification();

            // Marks the notification as ongoing, so it cannot be swiped away while recording.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Id -10 is the same id recordStop cancels.
            mNotifyMgr.notify(-10, notification);

            // While recording, only Stop is enabled.
            btnPlay.setEnabled(false);
            btnStop.setEnabled(true);
            btnDel.setEnabled(false);
            btnRec.setImageResource(R.drawable.ic_mic_white_24dp);
            btnRec.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
        }
    }

    /**
     * The recorder is only stopped here, and only while it records, so leaving the editor can call
     * this in any state. It is released later by releaseRecorder(), which runs on the next record,
     * play, delete or onDestroy.
     */
    public void recordStop() {
        if (mr != null && isRec) {
            mr.stop();
            isRec = false;
            btnRec.setImageResource(R.drawable.ic_mic_none_white_24dp);
            btnPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            btnPlay.setEnabled(true);
            btnStop.setEnabled(false);
            btnDel.setEnabled(true);
            btnRec.setEnabled(false);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the ongoing notification that record posted.
            mNotifyMgr.cancel(-10);
        }
    }

    /**
     * A note that is blank after trimming only shows a snackbar. Otherwise the from_zennotes text
     * is appended and a share chooser opens with it as plain text.
     */
    private void shareNote() {
        String text = noteText.getText().toString();
        if (!text.trim().equals("")) {
            text = text + res.getString(R.string.from_zennotes);
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share_via)));
        } else {
            Snackbar.with(this)
                    .textColor(Color.BLACK)
                    .color(Color.WHITE)
                    .text(getResources().getString(R.string.note_empty))
                    .show(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    /**
     * Writes the form to the notes row, handles the reminder alarm, broadcasts the update, encodes
     * the memo and finishes. The early return for a past reminder time keeps the activity open
     * after the row has already been written.
     */
    public void saveNote() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
        Log.d(LOG_TAG, "Saving note...");
        String text = noteText.getText().toString();
        text = sec.encode(text);
        SQLiteDatabase notes = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("note", text);
        // Read mode updates the existing row one column at a time; the create modes build one
        // ContentValues row instead.
        if (getIntent().getExtras().getString("mode").equals("read")) {
            notes.execSQL("UPDATE notes SET note=? WHERE id=" + id, new Object[]{text});
            notes.execSQL("UPDATE notes SET pass=? WHERE id=" + id,
                    new Object[]{sec.encode(passEdit.getText().toString())});
            // Uses the same minute.hour.day.month.year format that init parses; "null" marks no
            // reminder.
            if (notification.isChecked()) {
                notes.execSQL("UPDATE notes SET notification_datetime='" +
                        n_minute + "." +
                        n_hour + "." +
                        n_day + "." +
                        n_month + "." + n_year
                        + "' WHERE id=" + id);
            } else {
                notes.execSQL("UPDATE notes SET notification_datetime='null' WHERE id=" + id);
            }
            if (readOnly.isChecked()) {
                notes.execSQL("UPDATE notes SET read_only=1 WHERE id=" + id);
            } else {
                notes.execSQL("UPDATE notes SET read_only=0 WHERE id=" + id);
            }
            if (secPass.isChecked()) {
                notes.execSQL("UPDATE notes SET sec_pass=1 WHERE id=" + id);
            } else {
                notes.execSQL("UPDATE notes SET sec_pass=0 WHERE id=" + id);
            }
            // Stores the global cats id for the selected spinner position.
            notes.execSQL("UPDATE notes SET cat=" + loctoglob.get(cat_s) +
                    " WHERE id=" + id);
            Log.d(LOG_TAG, "Updating note, id = " + id);
        } else {
            cv.put("id", id);
            // New notes get the colour from the "def color" preference, or "standart" when it is
            // unset.
            cv.put("color", prefs.getString("def color", "standart"));
            cv.put("pass", sec.encode(passEdit.getText().toString()));
            if (notification.isChecked()) {
                cv.put("notification_datetime", (n_minute + "." + n_hour + "." + n_day + "." + n_month + "." + n_year));
            } else {
                cv.put("notification_datetime", "null");
            }
            if (readOnly.isChecked()) {
                cv.put("read_only", 1);
            } else {
                cv.put("read_only", 0);
            }
            if (secPass.isChecked()) {
                cv.put("sec_pass", 1);
            } else {
                cv.put("sec_pass", 0);
            }
            cv.put("cat", loctoglob.get(cat_s));
            // CONFLICT_REPLACE lets a row that already has this id be replaced instead of failing
            // the insert.
            long rowID = notes.insertWithOnConflict("notes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            Log.d(LOG_TAG, "Inserted note, id = " + id + "; rowID = " + rowID);
        }

        notes.close();
        // cal is set even when the reminder is off, but it is only used when the box is checked.
        // Zeroing seconds makes the alarm fire at the start of the chosen minute.
        cal.set(n_year, n_month - 1, n_day, n_hour, n_minute);
        cal.set(Calendar.SECOND, 0);
        String NOTIFICATION = "com.zensario.SEND_NOTIFICATION";

        Intent nIntent = new Intent(NOTIFICATION);
        nIntent.putExtra("id", id);
        // Using the note id as request code gives each note its own PendingIntent, so cancel and
        // set affect only this note's alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, nIntent, 0);
        AlarmManager aManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (notification.isChecked()) {
            // A reminder time that is not in the future shows a warning and returns before the
            // broadcast and finish, so the user can pick a new time.
            if (cal.after(Calendar.getInstance())) {
                // Cancels any earlier alarm for this note before setting the new one.
                aManager.cancel(pendingIntent);
                Log.d(LOG_TAG, "System time=" + (System.currentTimeMillis()) +
                        ";  Calendar=" + cal.getTimeInMillis());
                Log.d(LOG_TAG, "Calendar date = " + cal.get(Calendar.MINUTE) +
                        ":" + cal.get(Calendar.HOUR_OF_DAY) + " " + cal.get(Calendar.MONTH) + "." +
                        cal.get(Calendar.YEAR));
                // RTC_WAKEUP fires at wall-clock time and wakes the device if needed.
                aManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                Log.d(LOG_TAG, "Setted notification " + n_hour + ":" + n_minute + " " + n_day + "." + n_month + "." + n_year);
            } else {
                Log.d(LOG_TAG, cal.toString());
                Snackbar.with(this)
                        .textColor(Color.BLACK)
                        .color(Color.WHITE)
                        .type(SnackbarType.MULTI_LINE)
                        .text(getResources().getString(R.string.incorrect_notifi))
                        .show(this);
                return;
            }
        } else {
            // Turning the reminder off cancels any alarm this note had.
            aManager.cancel(pendingIntent);
            Log.d(LOG_TAG, "Notification disabled");
        }
        Intent noteUpdated = new Intent(ACTION_NOTE_UPDATED);
        noteUpdated.putExtra("id", id);
        sendBroadcast(noteUpdated);
        // A recording still running is stopped, and one left decoded for playback is encoded again,
        // before the activity finishes.
        recordStop();
        if (audio.exists()) {
            sec.encodeFile(audio);
        }
        finish();
    }

    /**
     * Save with blank text (after trim) exits without writing. Share and close-without-save are
     * handled here, and any other item goes to the superclass. Handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            if (!noteText.getText().toString().trim().equals("")) {
                saveNote();
            } else {
                exit();
            }
        }

        else if (item.getItemId() == R.id.action_share) {
            shareNote();
        }

        else if (item.getItemId() == R.id.action_close_no_save) exit();

        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Back follows the same rule as the save button: non-blank text is saved, blank text leaves
     * without writing.
     */
    @Override
    public void onBackPressed() {
        if (!noteText.getText().toString().trim().equals("")) {
            saveNote();
        } else {
            exit();
        }
    }
}
