/*
 * Shows the settings screen and saves each choice into the private "settings" SharedPreferences as
 * soon as the user confirms it. onCreate wires the views to listeners. Checkboxes write their
 * boolean on each tap. Buttons open dialogs whose confirm handlers write the password hash, the
 * font size, the notification sound file name or the default color name. The app-password checkbox
 * is enabled only while a nonzero pass_hash is stored, and both onCreate and the password dialog
 * keep it in step. The default color can arrive through onColorSelection or through
 * colorDialogListener, and both store the lowercased entry of R.array.colors under "def color".
 */
package com.zensario.zennotes;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Implements ColorChooserDialog.Callback so the chooser shown from btnSetNoteColor reports the
 * picked index back through onColorSelection.
 */
public class SettingsActivity extends ActionBarActivity implements ColorChooserDialog.Callback {
    /**
     * Dialog id matched in onCreateDialog to build the plain list version of the default-color
     * picker.
     */
    final int DEF_COLOR_DIALOG = 2;
    private static final String LOG_TAG = "ZenNotes";
    @TargetApi(19)
    // Можно вынести метод в отдельный класс, чтобы вызывать в любом активити
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Only this one bit is set or cleared, leaving the other window flags as they were;
        // setAttributes is what applies the change to the window.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
    SharedPreferences prefs;
    /**
     * Build.VERSION.SDK holds the API level as a string, so it is parsed once here to gate the
     * translucent status bar.
     */
    private final int SDK_V = Integer.valueOf(Build.VERSION.SDK);
    Button btnSetAppPass, btnSetFontSize, btnSetNotifiSound, btnSetNoteColor;
    CheckBox swSetSecNotePass, swSetSecAppPass, swSetForceSound;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every listener below uses this same prefs instance, so it is assigned first, before
        // anything that could fire.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        Log.d(LOG_TAG, "Loaded theme: " + prefs.getString("theme", "YOBA, ETO TI?"));
        super.onCreate(savedInstanceState);
        // The translucent status flag exists only from API 19, matching @TargetApi; the tint
        // manager below then paints actionbar_color behind the now transparent status bar.
        if(SDK_V >= 19){
            setTranslucentStatus(true);
        }
        setContentView(R.layout.activity_settings);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.actionbar_color);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
        // The title is wrapped in an HTML font tag so it renders white whatever the theme's title
        // color is.
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.title_activity_settings) + "</font>"));
        btnSetAppPass = (Button) findViewById(R.id.setAppPass);
        btnSetFontSize = (Button) findViewById(R.id.setFontSize);
        btnSetNotifiSound = (Button) findViewById(R.id.setNotifiSound);
        btnSetNoteColor = (Button) findViewById(R.id.setNoteColor);
        swSetForceSound = (CheckBox) findViewById(R.id.setForceSound);
        swSetSecAppPass = (CheckBox) findViewById(R.id.setSecAppPass);
        swSetSecNotePass = (CheckBox) findViewById(R.id.setSecNotePass);
        btnSetAppPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder passd = new MaterialDialog.Builder(SettingsActivity.this);
                View dialog_view = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.set_pass, null);
                final Button btnOK = (Button) dialog_view.findViewById(R.id.btnSetPass);
                final EditText passEdit = (EditText) dialog_view.findViewById(R.id.passWr);
                passd.customView(dialog_view, true);
                // show() returns the live dialog, which is kept in d so the OK handler can close
                // it after saving.
                final MaterialDialog d =  passd.show();
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the String hashCode of the entered text is stored, never the text.
                        // A hash of 0 is treated as "no password": it disables the app-password
                        // checkbox, matching the check in onCreate.
                        int hash = passEdit.getText().toString().hashCode();
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putInt("pass_hash", hash);
                        ed.commit();
                        if (hash != 0) {
                            swSetSecAppPass.setEnabled(true);
                        } else {
                            swSetSecAppPass.setEnabled(false);
                        }
                        Log.d(LOG_TAG, "Setted pass");
                        d.hide();
                    }
                });
            }
        });
        btnSetFontSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSize();
            }
        });

        btnSetNoteColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String curColorName = prefs.getString("def color", "standart");
                // Stored names are lowercase, so the first letter is raised to match the array
                // entries, e.g. "red" becomes "Red". If no entry matches, indexOf yields -1 and
                // that is passed to the chooser unchanged.
                curColorName = curColorName.substring(0, 1).toUpperCase() + curColorName.substring(1, curColorName.length());
                int index = Arrays.asList(getResources().getStringArray(R.array.colors)).indexOf(curColorName);
                ColorChooserDialog dia = new ColorChooserDialog();
                dia.show(SettingsActivity.this, index);
            }
        });
        // With no stored hash the checkbox is disabled, but it still shows the saved sec_app_pass
        // value set just below.
        if (prefs.getInt("pass_hash", 0) == 0) {
            swSetSecAppPass.setEnabled(false);
        }
        // Both security options default to true when never saved, while force_sound further down
        // defaults to false.
        swSetSecAppPass.setChecked(prefs.getBoolean("sec_app_pass", true));
        swSetSecNotePass.setChecked(prefs.getBoolean("sec_note_pass", true));
        // Click listeners are used rather than change listeners, so the setChecked calls above do
        // not write back; only user taps are saved.
        swSetSecAppPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("sec_app_pass", swSetSecAppPass.isChecked());
                ed.commit();
            }
        });
        swSetSecNotePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("sec_note_pass", swSetSecNotePass.isChecked());
                ed.commit();
            }
        });
        swSetForceSound.setChecked(prefs.getBoolean("force_sound", false));
        swSetForceSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("force_sound", swSetForceSound.isChecked());
                ed.commit();
            }
        });
        btnSetNotifiSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ArrayList<CharSequence> sounds = new ArrayList<CharSequence>();
                // listFiles returns null when the directory can't be read, which leaves the list
                // empty. Display names drop ".ogg" and turn underscores into spaces, e.g.
                // "Soft_Bell.ogg" becomes "Soft Bell".
                File[] files = new File("/system/media/audio/notifications").listFiles();
                if (files != null) {
                    for (File f : files) {
                        sounds.add(f.getName().replace("_", " ").replace(".ogg", ""));
                    }
                }
                // When nothing is saved, the fallback is the first listed sound turned back into
                // file form. The stored file name is mapped back to display form to find the
                // preselected row, and the index is -1 if it isn't listed.
                final String oldSound = prefs.getString("notifi_sound", sounds.isEmpty() ? "" : sounds.get(0).toString().replace(" ", "_") + ".ogg");
                Log.d(LOG_TAG, "Old sound: " + oldSound);
                final CharSequence[] items = new CharSequence[sounds.size()];
                sounds.toArray(items);
                // alwaysCallSingleChoiceCallback makes onSelection run on every tap rather than
                // only on the positive button, so each tap both previews and saves that sound.
                new MaterialDialog.Builder(SettingsActivity.this)
                        .title(R.string.setSound)
                        .items(items)
                        .itemsCallbackSingleChoice(
                                sounds.indexOf(oldSound.replace("_", " ").replace(".ogg", "")),
                                new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        Uri notification = Uri.parse("file:///system/media/audio/notifications/" + text.toString().replace(" ", "_") + ".ogg");
                                        Log.d(LOG_TAG, "System notification path: " + notification.toString());
                                        Log.d(LOG_TAG, "On selection");
                                        if (dialog.isShowing()) {
                                            // MediaPlayer.create returns null when the file can't
                                            // be prepared; playback is then skipped, but the name
                                            // is still saved below.
                                            MediaPlayer mp = MediaPlayer.create(SettingsActivity.this, notification);
                                            if (mp != null) {
                                                mp.start();
                                            }
                                        }
                                        SharedPreferences.Editor ed = prefs.edit();
                                        ed.putString("notifi_sound", text.toString().replace(" ", "_") + ".ogg");
                                        Log.d(LOG_TAG, "Notification sound setted: " + text.toString().replace(" ", "_") + ".ogg");
                                        ed.commit();
                                        // Returning true accepts the tap, so the radio selection
                                        // moves to this item.
                                        return true;
                                    }
                                })
                        .alwaysCallSingleChoiceCallback()
                        .positiveText(R.string.choose)
                        .show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }
    /**
     * Handles taps in the list dialog built by onCreateDialog; which is the tapped position in
     * R.array.colors, and the name is stored lowercased just as onColorSelection does.
     */
    DialogInterface.OnClickListener colorDialogListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor ed = prefs.edit();
                    String[] colors = getResources().getStringArray(R.array.colors);
                    String color = colors[which];
                    Log.d(LOG_TAG, "Default color changed: " + color);
                    ed.putString("def color", color.toLowerCase());
                    ed.commit();
                }
            };
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DEF_COLOR_DIALOG:
                AlertDialogWrapper.Builder adb = new AlertDialogWrapper.Builder(this);
                adb.setTitle(R.string.select_color);
                adb.setIcon(android.R.drawable.ic_dialog_info);
                adb.setItems(getResources().getStringArray(R.array.colors), colorDialogListener);
                dialog = adb.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * Opens the font size picker. The seek bar starts at the stored font_size, or 16 when unset,
     * and the OK button saves its current progress. The listener is attached after show() because
     * it needs the returned dialog to close it.
     */
    void setSize() {
        AlertDialogWrapper.Builder d = new AlertDialogWrapper.Builder(this);
        d.setTitle(R.string.chose_font_size);
        View dialog_view = LayoutInflater.from(this).inflate(R.layout.number_picker_dialog, null);
        d.setView(dialog_view);
        final Button btnOK = (Button) dialog_view.findViewById(R.id.btnOk);
        final DiscreteSeekBar np = (DiscreteSeekBar) dialog_view.findViewById(R.id.fontSize);
        np.setProgress(prefs.getInt("font_size", 16));
        final Dialog ad = d.show();
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("font_size", np.getProgress());
                ed.commit();
                // commit writes synchronously, so this read returns the value just stored, and the
                // fallback only matters for the log line.
                Log.d(LOG_TAG, "Font size changed = " + prefs.getInt("font_size", 666));
                ad.hide();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings menu item is consumed here without any action.
            return true;
        }

        // Every other item, including Home/Up, goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly. Every choice is already committed when it is made, so
        // nothing needs saving on exit.
        finish();
    }

    @Override
    public void onColorSelection(int index, int color, int darker) {
        // index is a position in R.array.colors, the same array the note-color button searches.
        // The stored lowercased name therefore round-trips through its capitalize-then-indexOf
        // lookup. The color and darker values are ignored.
        String colorStr = getResources().getStringArray(R.array.colors)[index].toLowerCase();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("def color", colorStr);
        ed.commit();
    }
}
