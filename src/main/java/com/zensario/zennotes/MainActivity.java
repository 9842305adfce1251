/*
 * Main screen of a notes app: it lists notes stored in SQLite through DBHelper, groups them into
 * categories shown in a navigation drawer, and hands creation and reading to AddActivity. Note
 * text and per-note passwords are stored encoded through the static Security instance and decoded
 * on read, and each action on a protected note first opens a password dialog. onCreate either
 * forwards to PassActivity, when an app password is set and the login marker is absent, or builds
 * the list, the add button and the drawer. readNotes refills the list and loadCats rebuilds the
 * drawer, and most edits call both afterwards. Two fields carry state between steps: curNote names
 * the note a pending dialog will act on, and curCat holds the category filter.
 */
package com.zensario.zennotes;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.nispok.snackbar.Snackbar;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements FolderSelectCallback so the folder picked during "save to file" comes back through
 * onFolderSelection, and ColorChooserDialog.Callback so a picked color comes back through
 * onColorSelection. Neither callback receives a note id; both act on the note held in curNote.
 */
public class MainActivity extends ActionBarActivity implements FolderSelectorDialog.FolderSelectCallback, ColorChooserDialog.Callback {

    /**
     * Ids passed to showDialog and matched in onCreateDialog. They must stay distinct, because the
     * activity builds a managed dialog once per id and reuses it afterwards.
     */
    private static final int DIALOG_CONFIRM_DELETE = 1;
    private static final int DIALOG_DELETE_ALL = 2;
    private static final int DIALOG_CHOSE_COLOR = 3;
    /**
     * Tag for all log output of this screen.
     */
    private static final String LOG_TAG = "ZenNotes";
    /**
     * When this value is typed into the password dialog of open, copy, share or save, it clears
     * that note's password instead of unlocking it. This happens only when the note's sec_pass
     * column is 1; otherwise it is compared like any other typed password.
     */
    private static final String NOTE_RESET = "5826832975";
    /**
     * Name of the SharedPreferences file that maps widgets to notes. WIDGET_NOTE_ID is the key
     * prefix and the widget id follows it, so widget 12 showing note 5 is stored as "note_id_12" =
     * 5.
     */
    public static final String WIDGET_NOTE_PREF = "widget_note_pref";
    public static final String WIDGET_NOTE_ID = "note_id_";
    /**
     * Static, and rebuilt in every onCreate from the device's ANDROID_ID. All encoding and
     * decoding of note text and passwords in this class goes through it, so it must exist before
     * the first readNotes call.
     */
    public static Security sec;
    /**
     * API level parsed from the legacy string field. It is compared against 19 to decide whether
     * the status bar is made translucent.
     */
    private final int SDK_V = Integer.valueOf(Build.VERSION.SDK);
    /**
     * Set in onCreate to an "Audio" subfolder of the app's external files directory. The folder
     * itself is created near the end of onCreate.
     */
    private String APP_AUDIO_DIR;
    private ListView notesList;
    /**
     * Every database access in this class opens its connection through this helper and closes it
     * again within the same method or callback.
     */
    private DBHelper dbHelper = new DBHelper(this);
    ArrayAdapter<String> adapter = null;
    /**
     * Rows of the current list in cursor order, each a map with "title", "id" and "color". keys
     * holds the same titles in reverse for display, so list position p corresponds to
     * notesArrayList index size - 1 - p.
     */
    ArrayList<HashMap<String, String>> notesArrayList;
    ArrayList<String> keys;
    /**
     * Largest note id found by setLastId. New notes are sent to AddActivity with lastId + 1 as
     * their index.
     */
    int lastId = 0;
    /**
     * Note that a pending delete, color or save-to-file dialog will act on. It must be set before
     * that dialog is shown, because the callbacks read this field rather than receiving an id.
     */
    int curNote;
    FloatingActionButton fab;
    SharedPreferences prefs;
    Resources res;
    /**
     * Launch intent kept so onBackPressed can still tell whether the activity was started to
     * configure a widget.
     */
    Intent geted;
    /**
     * Navigation drawer whose item identifiers carry meaning: 10000 is "all notes", 0 is the
     * general category, positive values are ids from the cats table, and -2 is the "add category"
     * entry.
     */
    Drawer.Result result;
    /**
     * Category id to name, refilled on every loadCats call.
     */
    HashMap<Integer, String> catsMap;
    Intent widget;
    MenuItem searchItem;
    SearchView searchView;
    /**
     * Category filter passed to readNotes; -1 means all notes. It changes only when a drawer item
     * is chosen, so resume, search and delete refreshes keep the same filter.
     */
    private int curCat = -1;

    /**
     * Sets or clears only the translucent-status bit in the window flags and leaves other flags as
     * they are. The annotation marks the flag as API 19, and onCreate calls this only at that
     * level or above.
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
        // Changes to the attributes object take effect only once they are written back to the
        // window.
        win.setAttributes(winParams);
    }

    /**
     * Prepares the Security object, the audio path and the settings before anything else. The rest
     * of setup runs only when no app password is pending; otherwise control passes to PassActivity
     * and this instance finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        sec = new Security(android_id);

        APP_AUDIO_DIR = getExternalFilesDir(null).toString() + "/Audio";
        Log.d(LOG_TAG, "========================START========================");
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        res = getResources();
        // Logs the stored theme name, using a fixed fallback string when the "theme" key is
        // absent.
        Log.d(LOG_TAG, "Loaded theme: " + prefs.getString("theme", "YOBA, ETO TI?"));
        super.onCreate(savedInstanceState);
        // On API 19+ the status bar becomes translucent, and SystemBarTintManager paints a view in
        // the action bar color beneath it, so the bar still looks colored.
        if(SDK_V >= 19){
            setTranslucentStatus(true);
        }
        setContentView(R.layout.activity_main);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.actionbar_color);


        geted = getIntent();


        // The gate applies only when a non-zero "pass_hash" is stored and the intent lacks a
        // "loged" extra equal to PassActivity.LOGED_KEY. Extras and action are copied so the same
        // request (widget configure, shared text, open note) can be handled once the app is
        // unlocked.
        if(!PassActivity.LOGED_KEY.equals(geted.getStringExtra("loged")) && prefs.getInt("pass_hash", 0)!=0){
            Intent intent = new Intent(this, PassActivity.class);
            if(geted.getExtras()!=null) {
                intent.putExtras(geted.getExtras());
            }
            intent.setAction(geted.getAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT); // a widget host's request is answered after the password
            startActivity(intent);
            finish();
        }else {

            // A "read" request with an id other than -1 opens that note at once. It still goes
            // through readNote, so the note's own password is asked for.
            if ((geted.getStringExtra("mode") != null) && (geted.getStringExtra("mode").equals("read")) && (geted.getIntExtra("id", -1)!=-1)) {
                readNote(geted.getIntExtra("id", -1));
            }

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.actionbar_bg));
            actionBar.setTitle(res.getString(R.string.app_name));

            notesList = (ListView) findViewById(R.id.notesList);
            // Called before the drawer exists and with curCat still -1, so the first load shows
            // all notes. loadCats waits until after the drawer is built because it needs result.
            readNotes("", curCat);

            fab = (FloatingActionButton) findViewById(R.id.fab_add);

            fab.attachToListView(notesList);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new note's category comes from the selected drawer item. "All notes"
                    // (10000) maps to the general category 0 and any other identifier is passed
                    // unchanged; with category 3 selected and lastId 7, AddActivity receives cat 3
                    // and index 8.
                    int cat;
                    if(result.getDrawerItems().get(result.getCurrentSelection()).getIdentifier() == 10000){
                        cat = 0;
                    }else{
                        cat = result.getDrawerItems().get(result.getCurrentSelection()).getIdentifier();
                    }
                    Intent intent = new Intent(getApplicationContext(), AddActivity.class);
                    intent.putExtra("index", lastId + 1);
                    intent.putExtra("mode", "create");
                    Log.d(LOG_TAG, "Cur cat sended: "+result.getDrawerItems().get(result.getCurrentSelection()).getIdentifier());
                    intent.putExtra("cat", cat);
                    Log.d(LOG_TAG, "Creating note id = " + (lastId + 1));
                    startActivity(intent);
                }
            });
            // During widget configuration only picking an existing note applies, so the add button
            // is hidden.
            if((geted.getAction() != null) && (geted.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE))){
                fab.hide();
            }
            notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Converts the display position back to notesArrayList order. With 5 notes,
                    // tapping the top row (position 0) uses index 4, the last row the cursor
                    // returned.
                    int pos = notesArrayList.size() - 1 - position;
                    final int noteId = Integer.parseInt(notesArrayList.get(pos).get("id"));
                    Log.d(LOG_TAG, "Clicked on note id = " + noteId);
                    readNote(noteId);
                }
            });

            // Text shared from another app (ACTION_SEND) and a "create" request both open
            // AddActivity in "create and write" mode, prefilled with the given text.
            if ((geted.getAction() != null) && (geted.getAction().equals(Intent.ACTION_SEND))) {
                createNote(geted.getStringExtra(Intent.EXTRA_TEXT));
            }

            if ((geted.getStringExtra("mode") != null) && (geted.getStringExtra("mode").equals("create"))) {
                createNote(geted.getStringExtra("text"));
            }

            // A long press opens the note menu. The picked index maps by order to delete, open,
            // copy, share, color and save, so the order of R.array.note_context_menu must match
            // the switch below.
            notesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // Uses the same reversed position mapping as the tap handler; the title only
                    // goes to the log.
                    final int noteId = Integer.parseInt(notesArrayList.get(notesArrayList.size() - i - 1).get("id"));
                    final String text = notesArrayList.get(notesArrayList.size() - i - 1).get("title");

                    Log.d(LOG_TAG, "Context menu dialog for item id=" + noteId + "; text= " + text);
                    new MaterialDialog.Builder(MainActivity.this).items(res.getStringArray(R.array.note_context_menu)).itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            Log.d(LOG_TAG, "Context menu dialog for item id=" + noteId + "; text= " + text);
                            final SQLiteDatabase db;
                            Cursor c;
                            String passString;
                            switch (i) {
                                // Delete. A note whose decoded password is non-empty is deleted
                                // only after that password is typed; otherwise the shared confirm
                                // dialog deletes curNote.
                                case 0:
                                    curNote = noteId;
                                    db = dbHelper.getWritableDatabase();

                                    passString = "";
                                    // The stored password is encoded, so it is decoded before the
                                    // emptiness test. When no row matches, passString stays empty
                                    // and the note is treated as unprotected.
                                    c = db.rawQuery("SELECT pass FROM notes WHERE id=" + curNote, null);
                                    if (c != null)
                                        if (c.moveToFirst()) {
                                            passString = sec.decode(c.getString(c.getColumnIndex("pass")));
                                        }
                                    c.close();
                                    db.close();
                                    if (!passString.isEmpty()) {
                                        MaterialDialog.Builder passd = new MaterialDialog.Builder(MainActivity.this);
                                        View dialog_view = LayoutInflater.from(MainActivity.this).inflate(R.layout.note_pass, null);
                                        Button btnOK = (Button) dialog_view.findViewById(R.id.btnSetNotePass);
                                        final EditText passEdit = (EditText) dialog_view.findViewById(R.id.notePass);
                                        final TextView writePass = (TextView) dialog_view.findViewById(R.id.writeNotePass);

                                        passd.customView(dialog_view, true);
                                        final MaterialDialog passDialog = passd.show();

                                        passEdit.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        // Forces the soft keyboard open, since focusing the field
                                        // in a freshly shown dialog does not bring up the keyboard
                                        // by itself.
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                                        final String finalPass = passString;

                                        btnOK.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String passCode = passEdit.getText().toString();
                                                // Only the exact password deletes here; this dialog
                                                // has no reset-code branch.
                                                if (finalPass.equals(passCode)) {
                                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                    db.execSQL("DELETE FROM notes WHERE id=" + curNote);
                                                    db.close();
                                                    passDialog.hide();
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                                                    // After the delete both the list and the drawer
                                                    // badges are refreshed. "curent" keeps the drawer
                                                    // selection at its position.
                                                    readNotes("", curCat);
                                                    loadCats("curent");
                                                } else {
                                                    // On a wrong password the dialog shows a red
                                                    // message, shakes the field for 700 ms and clears it
                                                    // for another try. The dialog stays open.
                                                    writePass.setText(R.string.wrong_pass);
                                                    writePass.setTextColor(Color.parseColor("#D50000"));
                                                    YoYo.with(Techniques.Shake)
                                                            .duration(700)
                                                            .playOn(passEdit);
                                                    passEdit.setText("");
                                                }
                                            }

                                        });
                                    } else {
                                        // curNote was set above, and it is the note the confirm
                                        // dialog's listener deletes.
                                        showDialog(DIALOG_CONFIRM_DELETE);

                                    }
                                    break;
                                case 1:
                                    readNote(noteId);
                                    break;
                                case 2:
                                    copyNote(noteId);
                                    break;
                                case 3:
                                    shareNote(noteId);
                                    break;
                                case 4:
                                    setNoteColor(noteId);
                                    break;
                                case 5:
                                    saveNote(noteId);
                                    break;
                            }
                        }
                    }).show();

                    return true;
                }
            });
            // Widget configuration mode. This replaces the tap listener set earlier, so a tap
            // binds the note to the widget instead of opening it.
            if ((geted.getAction() != null && geted.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE))) {
                Log.d(LOG_TAG, "Widget configure[2]");
                Bundle extras = geted.getExtras();
                // Value kept when the intent carries no extras.
                int widgetID = -66;
                if (extras != null) {
                    widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                }
                // Without a valid widget id there is nothing to configure, so the activity
                // finishes.
                if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    finish();
                }
                // The widget host expects its widget id back in the result intent.
                final Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

                final int finalWidgetID = widgetID;
                notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int pos = notesArrayList.size() - 1 - position;
                        final int noteId = Integer.parseInt(notesArrayList.get(pos).get("id"));
                        Log.d(LOG_TAG, "Setted id for widget id = " + noteId);
                        // Stores the choice under "note_id_" plus the widget id and commits it
                        // synchronously before NoteWidget draws. The activity then finishes so the
                        // host receives RESULT_OK.
                        SharedPreferences sp = getSharedPreferences(WIDGET_NOTE_PREF, MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt(WIDGET_NOTE_ID + finalWidgetID, noteId);
                        editor.commit();
                        setResult(RESULT_OK, resultValue);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MainActivity.this);
                        NoteWidget.updateWidget(MainActivity.this, appWidgetManager, sp, finalWidgetID);
                        finish();
                    }
                });
            }

            // The home button shows a menu icon. The drawer listener and onOptionsItemSelected
            // swap it for a back arrow as the drawer opens and closes.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            // The drawer is built without items; loadCats adds them after build.
            result = new Drawer()
                    .withActivity(this)
                    .withTranslucentActionBarCompatibility(SDK_V >= 19)
                    .withOnDrawerListener(new Drawer.OnDrawerListener() {
                        @Override
                        public void onDrawerOpened(View view) {
                            Log.d(LOG_TAG, "Drawer opened");
                            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                        }

                        @Override
                        public void onDrawerClosed(View view) {
                            Log.d(LOG_TAG, "Drawer closed");
                            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
                        }

                        @Override
                        public void onDrawerSlide(View view, float slideOffset) {
                        }
                    })
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long pos, IDrawerItem iDrawerItem) {
                            if (iDrawerItem != null) {
                                int id = iDrawerItem.getIdentifier();
                                Log.d(LOG_TAG, "CLICKED DRAWER ITEM ID=" + id);
                                if (id == 10000) {
                                    Log.d(LOG_TAG, "All notes drawer item clicked");
                                    actionBar.setTitle(R.string.app_name);
                                    readNotes("", -1);
                                    curCat = -1;
                                } else if (id == -2) {
                                    Log.d(LOG_TAG, "Creating new category");
                                    new MaterialDialog.Builder(MainActivity.this)
                                            .title(R.string.write_cat_name)
                                            .input("", "", new MaterialDialog.InputCallback() {
                                                @Override
                                                public void onInput(MaterialDialog materialDialog, CharSequence name) {
                                                    // The new category id is one past the largest
                                                    // existing id, so with categories 1, 2 and 5 the new
                                                    // one gets 6.
                                                    int lastCatId = 0;
                                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                    Cursor c = db.rawQuery("SELECT MAX(id) AS max_id FROM cats", null);
                                                    if (c != null)
                                                        if (c.moveToFirst()) {
                                                            lastCatId = c.getInt(c.getColumnIndex("max_id"));
                                                        }
                                                    ContentValues cv = new ContentValues();
                                                    cv.put("id", lastCatId + 1);
                                                    cv.put("name", name.toString());
                                                    db.insert("cats", null, cv);
                                                    c.close();
                                                    db.close();
                                                    // Rebuilds the drawer with "none" so no old
                                                    // selection is restored, then selects the new
                                                    // category and loads its notes.
                                                    loadCats("none");
                                                    result.setSelectionByIdentifier(lastCatId + 1);
                                                    readNotes("", lastCatId + 1);
                                                }
                                            })
                                            .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                                            .show();


                                } else if (id >= 0) {
                                    // The general category and any id without a cats row get the
                                    // general_cat title.
                                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                                    Cursor c = db.rawQuery("SELECT name FROM cats WHERE id=" + id, null);
                                    if (c.moveToFirst()) {
                                        actionBar.setTitle(c.getString(c.getColumnIndex("name")));
                                    } else {
                                        actionBar.setTitle(res.getString(R.string.general_cat));
                                    }
                                    c.close();
                                    db.close();
                                    // Updating curCat makes later refreshes keep this filter.
                                    readNotes("", id);
                                    curCat = id;
                                }
                            }

                        }
                    })
                    .withOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l, final IDrawerItem iDrawerItem) {
                            // The category menu opens only for identifiers above 0 other than
                            // 10000, which excludes "all notes", the general category and the "add
                            // category" entry.
                            final int id = iDrawerItem.getIdentifier();
                            Log.d(LOG_TAG, "Long click on drawable item, yay");
                            if (id > 0 && id != 10000) {
                                new MaterialDialog
                                        .Builder(MainActivity.this)
                                        .items(res.getStringArray(R.array.cat_context_menu))
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                                switch (i) {
                                                    // Deleting a category moves its notes to the general
                                                    // category 0 rather than deleting them. It then
                                                    // rebuilds the drawer with "all" selected and lists
                                                    // all notes.
                                                    case 0:
                                                        new MaterialDialog.Builder(MainActivity.this)
                                                                .title(R.string.are_you_sure)
                                                                .content(R.string.deleting_cat)
                                                                .positiveText(R.string.yes)
                                                                .negativeText(R.string.no)
                                                                .callback(new MaterialDialog.ButtonCallback() {

                                                                    @Override
                                                                    public void onPositive(MaterialDialog dialog) {
                                                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                                        db.execSQL("DELETE FROM cats WHERE id=" + id);
                                                                        db.execSQL("UPDATE notes SET cat=0 WHERE cat=" + id);
                                                                        db.close();
                                                                        loadCats("all");
                                                                        readNotes("", -1);
                                                                        result.setSelectionByIdentifier(10000);
                                                                    }
                                                                })
                                                                .show();
                                                        materialDialog.hide();
                                                        break;
                                                    // Rename. The current name is read first so the
                                                    // input starts with it, and the new name is bound as
                                                    // a query argument.
                                                    case 1:
                                                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                                                        Cursor c = db.rawQuery("SELECT name FROM cats WHERE id=" + id, null);
                                                        c.moveToFirst();
                                                        String curName = c.getString(c.getColumnIndex("name"));
                                                        c.close();
                                                        db.close();
                                                        new MaterialDialog.Builder(MainActivity.this)
                                                                .title(R.string.enter_new_name)
                                                                .input("", curName, new MaterialDialog.InputCallback() {
                                                                    @Override
                                                                    public void onInput(MaterialDialog materialDialog, CharSequence newName) {
                                                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                                        db.execSQL("UPDATE cats SET name=? WHERE id=" + id, new Object[]{newName.toString()});
                                                                        db.close();
                                                                        loadCats("curent");
                                                                    }
                                                                })
                                                                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                                                                .show();
                                                        materialDialog.hide();
                                                        break;
                                                    // Emptying a category deletes only its notes whose
                                                    // pass column is the empty string. Every other note
                                                    // stays where it is.
                                                    case 2:
                                                        new MaterialDialog.Builder(MainActivity.this)
                                                                .title(R.string.are_you_sure)
                                                                .content(R.string.deleting_all_in_cat)
                                                                .positiveText(R.string.yes)
                                                                .negativeText(R.string.no)
                                                                .callback(new MaterialDialog.ButtonCallback() {

                                                                    @Override
                                                                    public void onPositive(MaterialDialog dialog) {
                                                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                                        db.execSQL("DELETE FROM notes WHERE pass='' AND cat=" + id);
                                                                        db.close();
                                                                        loadCats("curent");
                                                                        readNotes("", curCat);
                                                                    }
                                                                })
                                                                .show();
                                                        materialDialog.hide();
                                                        break;
                                                }
                                            }
                                        }).show();
                            }
                            return false;
                        }
                    })
                    .build();
            // First fill of the drawer, selecting "all notes" to match the unfiltered list loaded
            // earlier.
            loadCats("all");
            // Creates the audio folder and any missing parents; an existing folder is left as it
            // is.
            File dir = new File(APP_AUDIO_DIR);
            dir.mkdirs();

            // Requests a banner ad for the main screen's AdView.
            AdView mAdView = (AdView) findViewById(R.id.adViewMain);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        }

    }

    /**
     * Entry point for saving to a file. After any password check, and with external storage
     * mounted, it sets curNote and opens FolderSelectorDialog. The actual write happens later in
     * saveNote(File), reached through onFolderSelection.
     */
    private void saveNote(final int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String passString = "";
        Cursor c = db.rawQuery("SELECT pass FROM notes WHERE id=" + id, null);
        if (c != null)
            if (c.moveToFirst()) {
                passString = sec.decode(c.getString(c.getColumnIndex("pass")));
            }
        c.close();
        db.close();
        if (!passString.isEmpty()) {
            MaterialDialog.Builder passd = new MaterialDialog.Builder(MainActivity.this);
            View dialog_view = LayoutInflater.from(MainActivity.this).inflate(R.layout.note_pass, null);
            final Button btnOK = (Button) dialog_view.findViewById(R.id.btnSetNotePass);
            final EditText passEdit = (EditText) dialog_view.findViewById(R.id.notePass);
            final TextView writePass = (TextView) dialog_view.findViewById(R.id.writeNotePass);

            passd.customView(dialog_view, true);
            final MaterialDialog d = passd.show();

            passEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            final String finalPass = passString;

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String passCode = passEdit.getText().toString();
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // sec_pass is read when the button is pressed, so it reflects the row at that
                    // moment.
                    Cursor c = db.rawQuery("SELECT sec_pass FROM notes WHERE id=" + id, null);
                    c.moveToFirst();
                    // The reset code is tested before the password. When it is typed and sec_pass
                    // is 1, the password is cleared and the save continues as if the note were
                    // unlocked; with sec_pass 0 the code counts only as an ordinary typed
                    // password.
                    if (NOTE_RESET.equals(passCode) && c.getInt(c.getColumnIndex("sec_pass")) == 1) {
                        db.execSQL("UPDATE notes SET pass='' WHERE id=" + id);
                        d.hide();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                        Snackbar.with(MainActivity.this)
                                .textColor(Color.BLACK)
                                .color(Color.WHITE)
                                .text(res.getString(R.string.pass_reset))
                                .show(MainActivity.this);
                        if (isExternalStorageWritable()) {
                            curNote = id;
                            new FolderSelectorDialog().show(MainActivity.this);
                        } else {
                            Snackbar.with(MainActivity.this)
                                    .textColor(Color.BLACK)
                                    .color(Color.WHITE)
                                    .text(res.getString(R.string.sd_not_found))
                                    .show(MainActivity.this);
                        }
                    } else {
                        if (finalPass.equals(passCode)) {
                            d.hide();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                            if (isExternalStorageWritable()) {
                                curNote = id;
                                new FolderSelectorDialog().show(MainActivity.this);
                            } else {
                                Snackbar.with(MainActivity.this)
                                        .textColor(Color.BLACK)
                                        .color(Color.WHITE)
                                        .text(res.getString(R.string.sd_not_found))
                                        .show(MainActivity.this);
                            }
                        } else {
                            writePass.setText(R.string.wrong_pass);
                            writePass.setTextColor(Color.parseColor("#D50000"));
                            YoYo.with(Techniques.Shake)
                                    .duration(700)
                                    .playOn(passEdit);
                            passEdit.setText("");
                        }
                    }
                    c.close();
                    db.close();

                }

            });
        } else {
            // An unprotected note goes straight to the folder picker, or shows a storage message
            // when external storage is not mounted.
            if (isExternalStorageWritable()) {
                curNote = id;
                new FolderSelectorDialog().show(MainActivity.this);
            } else {
                Snackbar.with(MainActivity.this)
                        .textColor(Color.BLACK)
                        .color(Color.WHITE)
                        .text(res.getString(R.string.sd_not_found))
                        .show(MainActivity.this);
            }
        }
    }

    /**
     * Rebuilds the drawer in full: an "all" item with the total note count, the general category
     * with its count, one item per cats row with its count, then "add category". sel decides the
     * selection afterwards: "all" picks 10000, "curent" restores the previous position, and any
     * other value leaves it to the caller.
     */
    private void loadCats(String sel) {
        // The position is taken before removeAllItems and restored by index. It points to the same
        // item only if the items before it are unchanged.
        int selPos = result.getCurrentSelection();
        result.removeAllItems();
        Cursor c;
        // A new map is created, so deleted categories drop out of it.
        catsMap = new HashMap<Integer, String>();
        SQLiteDatabase cats = dbHelper.getReadableDatabase();

        c = cats.query("cats", null, null, null, null, null, null);
        Cursor buf;
        buf = cats.rawQuery("SELECT COUNT(id) AS count FROM notes", null);
        if (buf.moveToFirst()) {
            // The badge shows the row count of the whole notes table.
            result.addItem(new PrimaryDrawerItem().withName(res.getString(R.string.all)).withIdentifier(10000).withBadge(String.valueOf(buf.getInt(buf.getColumnIndex("count")))));
        }
        buf.close();

        buf = cats.rawQuery("SELECT COUNT(id) AS count FROM notes WHERE cat=0", null);
        if (buf.moveToFirst()) {
            result.addItem(new PrimaryDrawerItem().withName(res.getString(R.string.general_cat)).withIdentifier(0).withBadge(String.valueOf(buf.getInt(buf.getColumnIndex("count")))));
        }
        buf.close();

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String name = c.getString(c.getColumnIndex("name"));
                    Integer id = c.getInt(c.getColumnIndex("id"));
                    catsMap.put(id, name);
                    // One COUNT query per category; the badge counts notes whose cat equals that
                    // id.
                    buf = cats.rawQuery("SELECT COUNT(id) as co FROM notes WHERE cat=" + id, null);
                    if (buf.moveToFirst()) {
                        result.addItem(new PrimaryDrawerItem().withName(name).withIdentifier(id).withBadge(String.valueOf(buf.getInt(buf.getColumnIndex("co")))));
                    }
                    buf.close();
                }
                while (c.moveToNext());
            }
            c.close();
        }
        // Not checkable, so tapping it starts the add-category dialog instead of making it the
        // selection.
        result.addItem(new PrimaryDrawerItem().withName(res.getString(R.string.add_cat)).withIcon(FontAwesome.Icon.faw_plus).withIdentifier(-2).withCheckable(false));
        if (sel.equals("all")) {
            result.setSelectionByIdentifier(10000);
        } else if (sel.equals("curent")) {
            result.setSelection(selPos);
        }
    }

    /**
     * Writes the note in curNote, decoded and followed by the from_zennotes text, to a .txt file
     * in the chosen folder. The name is the first 20 characters cut at the first line break, with
     * slashes removed, plus "-" and the id; "Shopping\nmilk" with id 4 becomes "Shopping-4.txt". A
     * snackbar reports the outcome.
     */
    private void saveNote(File folder) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT note, id FROM notes WHERE id=" + curNote, null);
        if (c != null) {

            if (c.moveToFirst()) {

                String text = sec.decode(c.getString(c.getColumnIndex("note")));
                text += res.getString(R.string.from_zennotes);
                final Integer id = c.getInt(c.getColumnIndex("id"));
                String curTitle = text;
                if (curTitle.length() >= 20) {
                    curTitle = curTitle.substring(0, 20);
                }
                if (curTitle.contains("\n")) {
                    if (curTitle.indexOf("\n") < curTitle.length()) {
                        curTitle = curTitle.substring(0, curTitle.indexOf("\n"));
                    }
                }
                try {
                    // Slashes are removed because they would be read as directory separators in
                    // the path.
                    File note = new File(folder, curTitle.replace("/", "") + "-" + id + ".txt");
                    // An existing file with the same name is replaced.
                    if (note.exists()) {
                        note.delete();
                        note.createNewFile();
                    }

                    BufferedWriter bw = new BufferedWriter(new FileWriter(note));
                    bw.write(text);
                    bw.close();
                    // The file's existence after writing decides between the success and error
                    // snackbar.
                    if (note.exists()) {
                        Snackbar.with(MainActivity.this)
                                .textColor(Color.BLACK)
                                .color(Color.WHITE)
                                .text(res.getString(R.string.suc_write))
                                .show(MainActivity.this);
                    } else {
                        Log.d(LOG_TAG, "Dont find file :(");
                        Snackbar.with(MainActivity.this)
                                .textColor(Color.BLACK)
                                .color(Color.WHITE)
                                .text(res.getString(R.string.error))
                                .show(MainActivity.this);

                    }
                } catch (Exception e) {

                    // Any exception while creating or writing the file ends in the generic error
                    // snackbar plus a stack trace in the log.
                    Snackbar.with(MainActivity.this)
                            .textColor(Color.BLACK)
                            .color(Color.WHITE)
                            .text(res.getString(R.string.error))
                            .show(MainActivity.this);
                    e.printStackTrace();
                }
            }
            c.close();
        }
        db.close();
    }

    /**
     * True only for MEDIA_MOUNTED; read-only mounts and absent media give false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Preselects the note's current color in ColorChooserDialog. The stored lowercase name is
     * capitalized to match R.array.colors, so "emerald" becomes "Emerald"; a name not in the array
     * gives index -1. The pick arrives in onColorSelection, which writes to curNote.
     */
    private void setNoteColor(int id) {
        curNote = id;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String curNoteColorName = "";
        Cursor c = db.rawQuery("SELECT color FROM notes WHERE  id=" + id, null);
        if (c != null)
            if (c.moveToFirst()) {
                curNoteColorName = c.getString(c.getColumnIndex("color")).substring(0, 1).toUpperCase() + c.getString(c.getColumnIndex("color")).substring(1, c.getString(c.getColumnIndex("color")).length());
            }
        c.close();
        db.close();
        int curNoteColor = Arrays.asList(res.getStringArray(R.array.colors)).indexOf(curNoteColorName);
        new ColorChooserDialog().show(this, curNoteColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        loadCats("curent");
        readNotes("", curCat);
    }

    /**
     * Opens the editor prefilled with the given text. Index lastId + 1 is one past the largest id
     * loaded so far.
     */
    private void createNote(String extra) {
        Intent intent = new Intent(this, AddActivity.class);
        intent.putExtra("index", lastId + 1);
        intent.putExtra("mode", "create and write");
        intent.putExtra("text", extra);
        Log.d(LOG_TAG, "Geted note from other app, note id = " + (lastId + 1));
        startActivity(intent);
    }

    /**
     * Opens AddActivity in "read" mode for note i, asking for the note's password first when one
     * is set. The reset-code path only clears the password and shows a snackbar; it does not open
     * the note.
     */
    private void readNote(final int i) {
        final Intent intent = new Intent(this, AddActivity.class);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String passString = "";
        Cursor c = db.rawQuery("SELECT pass FROM notes WHERE id=" + i, null);
        if (c != null)
            if (c.moveToFirst()) {
                passString = sec.decode(c.getString(c.getColumnIndex("pass")));
            }
        c.close();
        db.close();
        if (!passString.isEmpty()) {
            MaterialDialog.Builder passd = new MaterialDialog.Builder(MainActivity.this);
            View dialog_view = LayoutInflater.from(MainActivity.this).inflate(R.layout.note_pass, null);
            Button btnOK = (Button) dialog_view.findViewById(R.id.btnSetNotePass);
            final EditText passEdit = (EditText) dialog_view.findViewById(R.id.notePass);
            final TextView writePass = (TextView) dialog_view.findViewById(R.id.writeNotePass);

            passd.customView(dialog_view, true);
            final MaterialDialog d = passd.show();

            passEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            final String finalPass = passString;
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String passCode = passEdit.getText().toString();
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    Cursor c = db.rawQuery("SELECT sec_pass FROM notes WHERE id=" + i, null);
                    c.moveToFirst();
                    // Same reset rule as in saveNote: the code works only when this note's
                    // sec_pass is 1.
                    if (NOTE_RESET.equals(passCode) && c.getInt(c.getColumnIndex("sec_pass")) == 1) {
                        db.execSQL("UPDATE notes SET pass='' WHERE id=" + i);
                        d.hide();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                        Snackbar.with(MainActivity.this)
                                .textColor(Color.BLACK)
                                .color(Color.WHITE)
                                .text(res.getString(R.string.pass_reset))
                                .show(MainActivity.this);
                    } else {
                        // The right password hides the dialog, opens the note and then hides the
                        // keyboard.
                        if (finalPass.equals(passCode)) {
                            Intent intent = new Intent(MainActivity.this, AddActivity.class);
                            intent.putExtra("index", i);
                            intent.putExtra("mode", "read");
                            Log.d(LOG_TAG, "Reading note id = " + i);
                            d.hide();
                            startActivity(intent);
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                        } else {
                            writePass.setText(R.string.wrong_pass);
                            writePass.setTextColor(Color.parseColor("#D50000"));
                            YoYo.with(Techniques.Shake)
                                    .duration(700)
                                    .playOn(passEdit);
                            passEdit.setText("");
                        }
                    }
                    c.close();
                    db.close();

                }

            });
        } else {
            // An unprotected note opens directly.
            intent.putExtra("index", i);
            intent.putExtra("mode", "read");
            Log.d(LOG_TAG, "Reading note id = " + i);
            startActivity(intent);
        }

    }

    /**
     * Searches across all categories.
     */
    void readNotes(String find) {
        readNotes(find, -1);
    }

    /**
     * Rebuilds the list for a category (-1 for all) and a search text. Each note is decoded and
     * kept when the search is empty or its lowercased text contains the lowercased query. Its
     * title is at most 50 characters and ends before its first line break: "Buy milk\nand bread"
     * gives "Buy milk". An adapter is set only when at least one note is kept.
     */
    void readNotes(String find, long cat) {
        SQLiteDatabase notes = dbHelper.getWritableDatabase();
        // The old adapter is detached first, so when nothing matches the list shows empty instead
        // of the previous results.
        notesList.setAdapter(null);
        Cursor c = null;
        String buf = "";
        notesArrayList = new ArrayList<HashMap<String, String>>();
        // Any value other than -1 becomes a WHERE filter on the cat column.
        if (cat != -1) {
            buf = "WHERE cat=" + cat;
        }
        Log.d(LOG_TAG, "Reading notes, SQL:  SELECT * FROM notes " + buf);
        if (buf.isEmpty()) {
            c = notes.query("notes", null, null, null, null, null, null);
        } else {
            c = notes.rawQuery("SELECT * FROM notes " + buf, null);
        }
        if (c != null) {
            if (c.moveToFirst()) {
                int idColIndex = c.getColumnIndex("id");
                int noteColIndex = c.getColumnIndex("note");
                int colorColIndex = c.getColumnIndex("color");
                notesArrayList = new ArrayList<HashMap<String, String>>();
                keys = new ArrayList<String>();
                do {
                    String curTitle = "";
                    HashMap<String, String> notesMap = new HashMap<String, String>();
                    curTitle = sec.decode(c.getString(noteColIndex));
                    // The search runs on the whole decoded text, not just the title, and ignores
                    // case through toLowerCase.
                    if (find.isEmpty() || curTitle.toLowerCase().contains(find.toLowerCase())) {
                        if (curTitle != null) {
                            if (curTitle.length() >= 50) {
                                curTitle = curTitle.substring(0, 50);
                            }
                            if (curTitle.contains("\n")) {
                                if (curTitle.indexOf("\n") < curTitle.length()) {
                                    curTitle = curTitle.substring(0, curTitle.indexOf("\n"));
                                }
                            }
                            notesMap.put("title", curTitle);
                            notesMap.put("id", String.valueOf(c.getInt(idColIndex)));
                            Log.d(LOG_TAG, "Loaded color from db=" + c.getString(colorColIndex) + "; id =" + c.getInt(idColIndex));
                            notesMap.put("color", c.getString(colorColIndex));
                            notesArrayList.add(notesMap);
                            keys.add(notesMap.get("title"));
                        }
                    }


                } while (c.moveToNext());
            }
            c.close();
            // Это нужно обязательно закрывать, как и соединения в остальных методах этого класса.
            notes.close(); // Это нужно обязательно закрывать
        }
        // lastId is refreshed on every load and comes from MAX(id) over all notes, whatever filter
        // is active.
        setLastId();
        if (notesArrayList.size() > 0) {
            Log.d(LOG_TAG, "Last id =" + lastId);
            // keys is reversed so the last row read appears first. notesArrayList keeps cursor
            // order, which is why each lookup by list position uses size - 1 - position.
            Collections.reverse(keys);
            Log.d(LOG_TAG, "Notes count = " + keys.size());
            adapter = new ArrayAdapter<String>(this, R.layout.list_item, keys) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView)view.findViewById(android.R.id.text1);
                    // Uses the same reversed mapping to fetch this row's color name.
                    String color = notesArrayList.get(notesArrayList.size() - position - 1).get("color");
                    Log.d(LOG_TAG, "Loaded theme for item position=" + position + "; color=" + color + "; text=" + tv.getText());
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = getContext().getTheme();
                    // Text is set to white first. A named color then sets the matching color
                    // resource as background, and "standart" applies the theme's list text
                    // appearance and the theme's R.attr.color as background.
                    tv.setTextColor(Color.WHITE);
                    if (color.equals("turquoise")) {
                        tv.setBackgroundColor(res.getColor(R.color.turquoise));
                    }
                    if (color.equals("emerald")) {
                        tv.setBackgroundColor(res.getColor(R.color.emerald));
                    }
                    if (color.equals("river")) {
                        tv.setBackgroundColor(res.getColor(R.color.river));
                    }
                    if (color.equals("amethyst")) {
                        tv.setBackgroundColor(res.getColor(R.color.amethyst));
                    }
                    if (color.equals("carrot")) {
                        tv.setBackgroundColor(res.getColor(R.color.carrot));
                    }
                    if (color.equals("alizarin")) {
                        tv.setBackgroundColor(res.getColor(R.color.alizarin));
                    }
                    if (color.equals("indigo")) {
                        tv.setBackgroundColor(res.getColor(R.color.indigo));
                    }
                    if(color.equals("standart")){
                        Log.d(LOG_TAG, "Default color for item ="+position);
                        // Theme attributes are resolved each time a row is drawn, so the default
                        // style follows whichever theme is active.
                        theme.resolveAttribute(R.attr.textAppearanceListItem, typedValue, true);
                        int cl = typedValue.data;
                        tv.setTextAppearance(getContext(), cl);
                        TypedValue colorValue = new TypedValue();
                        theme.resolveAttribute(R.attr.color, colorValue, true);
                        cl = colorValue.data;
                        tv.setBackgroundColor(cl);
                    }
                    return view;
                }
            };
            notesList.setAdapter(adapter);
        }
    }

    /**
     * Shows an asset HTML page in a dialog with a WebView. It picks "<page>-<language>.html" for
     * the device language and falls back to English, so on a German device "help" loads
     * "help-de.html" if it exists and "help-en.html" otherwise.
     */
    private void showInfo(String page) {
        List<String> assets = null;
        try {
            // Lists the root of the assets folder to test whether the localized page exists.
            assets = Arrays.asList(getResources().getAssets().list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .customView(R.layout.webview, false)
                .positiveText("OK")
                .build();
        WebView webView = (WebView) dialog.getCustomView().findViewById(R.id.infoWebView);
        if (assets.contains(page + "-" + Locale.getDefault().getLanguage() + ".html")) {
            webView.loadUrl("file:///android_asset/" + page + "-" + Locale.getDefault().getLanguage() + ".html");
        } else {
            webView.loadUrl("file:///android_asset/" + page + "-" + "en" + ".html");
        }

        dialog.show();
    }

    /**
     * Reads the largest note id in the whole table into lastId.
     */
    private void setLastId() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT MAX(id) AS max_id FROM NOTES", null);
        if (c != null)
            if (c.moveToFirst()) {
                lastId = c.getInt(c.getColumnIndex("max_id"));
            }
        c.close();
    }

    private boolean checkPass(int id) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The search action filters as the user types. Each text change reruns readNotes with the
        // query in the current category, and collapsing the action restores the full list for
        // curCat.
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                readNotes("", curCat);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false on submit leaves the default submit handling to SearchView;
                // filtering has already happened on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                readNotes(s, curCat);
                return false;
            }
        });
        return true;
    }

    /**
     * Builds the dialogs behind showDialog: the confirm dialog for deleting curNote, the confirm
     * dialog for deleting all notes without a password, and a color list that writes to curNote.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_CONFIRM_DELETE) {
            AlertDialogWrapper.Builder adb = new AlertDialogWrapper.Builder(this);

            adb.setTitle(R.string.are_you_sure);
            adb.setMessage(R.string.deleting);
            adb.setPositiveButton(R.string.yes, delteDialogListener);
            adb.setNegativeButton(R.string.no, delteDialogListener);

            dialog = adb.create();
        } else if (id == DIALOG_DELETE_ALL) {
            AlertDialogWrapper.Builder adb = new AlertDialogWrapper.Builder(this);

            adb.setTitle(R.string.are_you_sure);
            adb.setMessage(R.string.deleting_all);
            adb.setPositiveButton(R.string.yes, delteAllDialogListener);
            adb.setNegativeButton(R.string.no, delteAllDialogListener);

            dialog = adb.create();
        } else if (id == DIALOG_CHOSE_COLOR) {
            // Display names whose lowercase form is stored, so "Carrot" is saved as "carrot", a
            // name readNotes maps to a color resource.
            final Item[] items = {
                    new Item("Turquoise", R.drawable.rr_t),
                    new Item("Emerald", R.drawable.rr_e),
                    new Item("River", R.drawable.rr_r),
                    new Item("Amethyst", R.drawable.rr_am),
                    new Item("Carrot", R.drawable.rr_c),
                    new Item("Alizarin", R.drawable.rr_al),
                    new Item("Standart", R.drawable.rr_al)
            };

            ListAdapter adapter = new ArrayAdapter<Item>(
                    this,
                    android.R.layout.select_dialog_item,
                    android.R.id.text1,
                    items) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);

                    tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                    // Converts 5 dp to pixels, rounding to the nearest: at density 2.0, 5 * 2.0 +
                    // 0.5 = 10.5, which truncates to 10 px.
                    int dp5 = (int) (5 * res.getDisplayMetrics().density + 0.5f);
                    tv.setCompoundDrawablePadding(dp5);

                    return v;
                }
            };
            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setTitle(R.string.select_color);
            adb.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Writes the color, re-selects the current drawer position and reloads the
                    // list for that item's identifier.
                    db.execSQL("UPDATE notes SET color='" + items[item].text.toLowerCase() + "' WHERE id=" + curNote);
                    db.close();
                    Log.d(LOG_TAG, "Note id= " + curNote + " setted color=" + items[item].text.toLowerCase());
                    int selPos = result.getCurrentSelection();
                    result.setSelection(selPos);
                    readNotes("", result.getDrawerItems().get(selPos).getIdentifier());
                }
            });

            dialog = adb.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Pairs a label with a drawable id for the color list. toString returns the label because
     * ArrayAdapter shows toString in text1.
     */
    public static class Item {
        public final String text;
        public final int icon;

        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    ;

    /**
     * Sends the decoded note, followed by the from_zennotes text, through a chooser as text/plain.
     * A note with a password is shared only after the password check, and the reset-code path
     * clears the password and then shares as well.
     */
    private void shareNote(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String passString = "";
        // Selects the whole row so the unprotected branch can read the note text from this same
        // cursor.
        Cursor c = db.rawQuery("SELECT * FROM notes WHERE id=" + id, null);
        if (c != null)
            if (c.moveToFirst())
                passString = sec.decode(c.getString(c.getColumnIndex("pass")));

        if (!passString.isEmpty()) {
            MaterialDialog.Builder passd = new MaterialDialog.Builder(MainActivity.this);
            View dialog_view = LayoutInflater.from(MainActivity.this).inflate(R.layout.note_pass, null);
            Button btnOK = (Button) dialog_view.findViewById(R.id.btnSetNotePass);
            final EditText passEdit = (EditText) dialog_view.findViewById(R.id.notePass);
            final TextView writePass = (TextView) dialog_view.findViewById(R.id.writeNotePass);

            passd.customView(dialog_view, true);
            final MaterialDialog d = passd.show();

            passEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            final String finalPass = passString;
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String passCode = passEdit.getText().toString();
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    Cursor c = db.rawQuery("SELECT sec_pass FROM notes WHERE id=" + id, null);
                    c.moveToFirst();
                    if (NOTE_RESET.equals(passCode) && c.getInt(c.getColumnIndex("sec_pass")) == 1) {
                        db.execSQL("UPDATE notes SET pass='' WHERE id=" + id);
                        d.hide();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                        Snackbar.with(MainActivity.this)
                                .textColor(Color.BLACK)
                                .color(Color.WHITE)
                                .text(res.getString(R.string.pass_reset))
                                .show(MainActivity.this);
                        // After a reset the note text is queried again, since the first cursor
                        // held only sec_pass.
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        String text;
                        c.close();
                        c = db.rawQuery("SELECT note FROM notes WHERE id=" + id, null);
                        if (c != null)
                            if (c.moveToFirst()) {
                                text = sec.decode(c.getString(c.getColumnIndex("note")));
                                text += res.getString(R.string.from_zennotes);
                                c.close();
                                db.close();
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share_via)));
                            }
                    } else {
                        // The right password hides the dialog and keyboard, then reads and shares
                        // the note the same way.
                        if (finalPass.equals(passCode)) {
                            d.hide();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                            String text;
                            c.close();
                            c = db.rawQuery("SELECT note FROM notes WHERE id=" + id, null);
                            if (c != null)
                                if (c.moveToFirst()) {
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    text = sec.decode(c.getString(c.getColumnIndex("note")));
                                    text += res.getString(R.string.from_zennotes);
                                    c.close();
                                    db.close();
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                    startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share_via)));
                                }
                        } else {
                            writePass.setText(R.string.wrong_pass);
                            writePass.setTextColor(Color.parseColor("#D50000"));
                            YoYo.with(Techniques.Shake)
                                    .duration(700)
                                    .playOn(passEdit);
                            passEdit.setText("");
                        }
                    }
                    c.close();
                    db.close();

                }

            });
        } else {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The cursor is still on the row found at the start of the method.
            String text = sec.decode(c.getString(c.getColumnIndex("note")));
            text += res.getString(R.string.from_zennotes);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share_via)));
        }
        c.close();
        db.close();
    }

    /**
     * Puts the decoded note on the clipboard under the zennotes_label label. A note with a
     * password is copied only after the password check, and the reset-code path clears the
     * password and then copies.
     */
    private void copyNote(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String passString = "";
        Cursor c = db.rawQuery("SELECT pass FROM notes WHERE id=" + id, null);
        if (c != null)
            if (c.moveToFirst())
                passString = sec.decode(c.getString(c.getColumnIndex("pass")));

        // Once the password is known to be set, the cursor is left open for the dialog branch and
        // closed at the end of the method.
        if (!passString.isEmpty()) {
            MaterialDialog.Builder passd = new MaterialDialog.Builder(MainActivity.this);
            View dialog_view = LayoutInflater.from(MainActivity.this).inflate(R.layout.note_pass, null);
            final Button btnOK = (Button) dialog_view.findViewById(R.id.btnSetNotePass);
            final EditText passEdit = (EditText) dialog_view.findViewById(R.id.notePass);
            final TextView writePass = (TextView) dialog_view.findViewById(R.id.writeNotePass);

            passd.customView(dialog_view, true);
            final MaterialDialog d = passd.show();

            passEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            final String finalPass = passString;
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String passCode = passEdit.getText().toString();
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    Cursor c = db.rawQuery("SELECT sec_pass FROM notes WHERE id=" + id, null);
                    c.moveToFirst();
                    if (NOTE_RESET.equals(passCode) && c.getInt(c.getColumnIndex("sec_pass")) == 1) {
                        db.execSQL("UPDATE notes SET pass='' WHERE id=" + id);
                        d.hide();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                        Snackbar.with(MainActivity.this)
                                .textColor(Color.BLACK)
                                .color(Color.WHITE)
                                .text(res.getString(R.string.pass_reset))
                                .show(MainActivity.this);
                        String text;
                        c.close();
                        // The reset path queries the note row, then queries it again for the text
                        // it copies.
                        c = db.rawQuery("SELECT note FROM notes WHERE id=" + id, null);
                        if (c != null)
                            if (c.moveToFirst()) {
                                c.close();
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                c = db.rawQuery("SELECT note FROM notes WHERE id=" + id, null);
                                if (c != null)
                                    if (c.moveToFirst()) {
                                        text = sec.decode(c.getString(c.getColumnIndex("note")));
                                        ClipData clip = ClipData.newPlainText(res.getString(R.string.zennotes_label), text);
                                        clipboard.setPrimaryClip(clip);
                                        c.close();
                                        db.close();
                                    }
                            }
                    } else {
                        if (finalPass.equals(passCode)) {
                            d.hide();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            String note;
                            c.close();
                            c = db.rawQuery("SELECT note FROM notes WHERE id=" + id, null);
                            if (c != null)
                                if (c.moveToFirst()) {
                                    note = sec.decode(c.getString(c.getColumnIndex("note")));
                                    ClipData clip = ClipData.newPlainText(res.getString(R.string.zennotes_label), note);
                                    clipboard.setPrimaryClip(clip);
                                    c.close();
                                    db.close();
                                }
                        } else {
                            writePass.setText(R.string.wrong_pass);
                            writePass.setTextColor(Color.parseColor("#D50000"));
                            YoYo.with(Techniques.Shake)
                                    .duration(700)
                                    .playOn(passEdit);
                            passEdit.setText("");
                        }
                    }
                    c.close();
                    db.close();
                }

            });
        } else {
            // Unprotected note: the pass cursor is replaced by a query for the note text.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            String note;
            c.close();
            c = db.rawQuery("SELECT note FROM notes WHERE id=" + id, null);
            if (c != null)
                if (c.moveToFirst()) {
                    note = sec.decode(c.getString(c.getColumnIndex("note")));
                    ClipData clip = ClipData.newPlainText(res.getString(R.string.zennotes_label), note);
                    clipboard.setPrimaryClip(clip);
                    c.close();
                    db.close();
                }
        }
        c.close();
        db.close();

    }

    /**
     * Handles the menu actions. "clean" asks before deleting all notes without a password,
     * settings opens SettingsActivity, about and help show asset pages, and home toggles the
     * drawer and swaps the icon.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_clean) {
            showDialog(DIALOG_DELETE_ALL);

        }

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        if (id == R.id.action_about) {
            showInfo("about");
        }

        if (id == R.id.action_help) {
            showInfo("help");
        }
        if (id == android.R.id.home) {
            if (result.isDrawerOpen()) {
                result.closeDrawer();
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            } else {
                result.openDrawer();
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            if(geted.getAction() != null && geted.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
                setResult(RESULT_CANCELED, widget);
            }
            if(searchView.isShown()){
                searchItem.collapseActionView();
                searchView.clearFocus();
            }else {
                finish();
                System.exit(0);
            }
        }
    }

    @Override
    public void onFolderSelection(File folder) {
        saveNote(folder);
    }

    /**
     * The positive button deletes curNote and refreshes the list and drawer counts; the negative
     * button does nothing.
     */
    DialogInterface.OnClickListener delteDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL("DELETE FROM notes WHERE id=" + curNote);
                    db.close();
                    readNotes("", curCat);
                    loadCats("curent");
                    break;
            }
        }
    };
    /**
     * Deletes each note whose pass column equals the encoded empty string. Passwords are stored
     * encoded, so the comparison uses the encoded form and notes with a password survive.
     */
    DialogInterface.OnClickListener delteAllDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    SQLiteDatabase notes = dbHelper.getWritableDatabase();

                    notes.execSQL("DELETE FROM notes WHERE pass='" + sec.encode("") + "'");

                    // Это нужно обязательно закрывать до обновления списка и ящика категорий ниже.
                    notes.close(); // Это нужно обязательно закрывать
                    readNotes("", curCat);
                    loadCats("curent");
                    break;
            }
        }
    };

    @Override
    public void onColorSelection(int index, int color, int darker) {
        String colorStr = res.getStringArray(R.array.colors)[index].toLowerCase();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("UPDATE notes SET color='" + colorStr + "' WHERE id=" + curNote);
        db.close();
        int cat = result.getDrawerItems().get(result.getCurrentSelection()).getIdentifier();
        if (cat == 10000) {
            readNotes("", -1);
        } else {
            readNotes("", cat);
        }

    }

}
