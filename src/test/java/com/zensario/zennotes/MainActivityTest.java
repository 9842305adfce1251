/*
 * Exercises MainActivity, the notes list with its category drawer, through Robolectric: notes and
 * categories are written straight into the database, the activity is started, and the list,
 * drawer, dialogs and started intents are inspected. The static helpers act on the latest
 * MaterialDialog and on the list view, so each step relies on the dialog opened by the step before
 * it still being the latest one. Started activities are read from a queue, so each intent can be
 * checked once, and null means nothing was started.
 */
package com.zensario.zennotes;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * setup() runs create, start and resume, so the list and drawer are filled before the test
     * reads them.
     */
    MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    MainActivity start() {
        // The launch intent is the MAIN/LAUNCHER one the manifest declares, as a home screen would
        // send.
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.notesList);
    }

    /**
     * Items are the titles shown in the rows; a list with no adapter gives an empty list instead
     * of failing.
     */
    static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<String>();
        ListView list = list(main);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps entry i of the latest list dialog. */
    static void choose(int i) {
        MaterialDialog d = dialog();
        // The row view is built through the adapter so the dialog's click handler gets a real
        // view; position and id are both i.
        d.onItemClick(d.getListView(), d.getListView().getAdapter().getView(i, null, d.getListView()), i, i);
    }

    static void longPressRow(MainActivity main, int position) {
        ListView list = list(main);
        // Calls the long-click listener directly with a null view, so the handler must work from
        // the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    /** Types into the note password dialog and presses its button. */
    static void enterNotePass(String pass) {
        // The password dialog is a custom view with the field notePass, the button btnSetNotePass
        // and the message text writeNotePass used below.
        View v = dialog().getCustomView();
        ((EditText) v.findViewById(R.id.notePass)).setText(pass);
        v.findViewById(R.id.btnSetNotePass).performClick();
    }

    Intent nextStarted(MainActivity main) {
        // Pops the next started intent, or null when there is none.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listsNotesNewestFirstWithFirstLineTitleOnItsColour() {
        // Note 2 is the newer note and must come first; its title is cut to its first 50
        // characters, and note 1's title is its first line only.
        addNote(1, "Shopping\nmilk", "turquoise", "", 0, 0);
        addNote(2, "A very long first line that goes on and on beyond fifty characters", "standart", "", 0, 0);
        MainActivity main = start();
        assertEquals(2, rows(main).size());
        assertEquals("A very long first line that goes on and on beyond ", rows(main).get(0));
        assertEquals("Shopping", rows(main).get(1));
        ListView list = list(main);
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        // The row background is the colour named in the note's color column.
        assertEquals(context.getResources().getColor(R.color.turquoise), ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void drawerCountsCategoriesAndFiltersByTheTappedOne() {
        addCategory(1, "Work");
        addNote(1, "Report", "standart", "", 0, 1);
        addNote(2, "Groceries", "standart", "", 0, 0);
        MainActivity main = start();
        List<String> entries = new ArrayList<String>();
        for (Object item : main.result.getDrawerItems()) {
            entries.add(((PrimaryDrawerItem) item).getName() + " " + ((PrimaryDrawerItem) item).getBadge());
        }
        // Each category shows its note count as a badge; General counts the notes with cat 0, and
        // the add action has no badge.
        assertEquals("[All 2, General 1, Work 1, Add category null]", entries.toString());
        // Selecting identifier 1 shows only the Work notes and sets the title; identifier 0 is
        // General.
        main.result.setSelectionByIdentifier(1, true);
        assertEquals("Work", main.getSupportActionBar().getTitle());
        assertEquals("[Report]", rows(main).toString());
        main.result.setSelectionByIdentifier(0, true);
        assertEquals("General", main.getSupportActionBar().getTitle());
        assertEquals("[Groceries]", rows(main).toString());
    }

    @Test
    public void addsRenamesAndDeletesCategories() {
        addNote(1, "Old", "standart", "", 0, 0);
        MainActivity main = start();
        // The add action is the last drawer entry.
        int add = main.result.getDrawerItems().size() - 1;
        shadowOf(main.result.getListView()).performItemClick(add);
        dialog().cancel(); // "Add category" is an action: the list stays where it was
        // Cancelling the add dialog leaves the selection on identifier 10000.
        assertEquals(10000, main.result.getDrawerItems().get(main.result.getCurrentSelection()).getIdentifier());
        shadowOf(main.result.getListView()).performItemClick(add);
        dialog().getInputEditText().setText("Home");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The new category gets id 1, appears at drawer index 2 and becomes the selection.
        assertEquals("Home", ((PrimaryDrawerItem) main.result.getDrawerItems().get(2)).getName());
        assertEquals(1, main.result.getDrawerItems().get(main.result.getCurrentSelection()).getIdentifier());
        addNote(2, "Kept", "standart", "secret", 0, 1);
        addNote(3, "Dropped", "standart", "", 0, 1);

        // General is selected first so the list afterwards shows only notes with cat 0.
        main.result.setSelectionByIdentifier(0, true);
        longPressCategory(main, 1);
        choose(2); // delete all its notes without a password
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting all notes of the category spares those with a password: note 3 goes, note 2
        // stays.
        assertNull(column(3, "note"));
        assertEquals("Kept", sec.decode(column(2, "note")));
        assertEquals("[Old]", rows(main).toString());

        longPressCategory(main, 1);
        choose(1); // rename
        dialog().getInputEditText().setText("House");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("House", ((PrimaryDrawerItem) main.result.getDrawerItems().get(2)).getName());

        longPressCategory(main, 1);
        choose(0); // delete: its notes go to General
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting the category moves its remaining notes to cat 0 and leaves three drawer
        // entries.
        assertEquals("0", column(2, "cat"));
        assertEquals(3, main.result.getDrawerItems().size());
    }

    void longPressCategory(MainActivity main, int id) {
        // The drawer works in positions, so the category id is turned into its current position
        // first.
        int pos = main.result.getPositionFromIdentifier(id);
        main.result.getOnDrawerItemLongClickListener().onItemLongClick(
                main.result.getListView(), null, pos, pos, main.result.getDrawerItems().get(pos));
    }

    @Test
    public void searchFiltersAsYouTypeAndCollapsingShowsAll() {
        addNote(1, "Buy milk", "standart", "", 0, 0);
        addNote(2, "Call Anna", "standart", "", 0, 0);
        MainActivity main = start();
        MenuItemCompat.expandActionView(main.searchItem);
        // Matching ignores case: "MILK" finds "Buy milk".
        main.searchView.setQuery("MILK", false);
        assertEquals("[Buy milk]", rows(main).toString());
        MenuItemCompat.collapseActionView(main.searchItem);
        // Collapsing the search clears the filter.
        assertEquals(2, rows(main).size());
    }

    @Test
    public void plusButtonCreatesANoteInTheCurrentCategory() {
        addCategory(1, "Work");
        addNote(4, "Existing", "standart", "", 0, 0);
        MainActivity main = start();
        main.result.setSelectionByIdentifier(1, true);
        main.findViewById(R.id.fab_add).performClick();
        Intent add = nextStarted(main);
        assertEquals(AddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("create", add.getStringExtra("mode"));
        // With 4 as the only stored id, the new note gets index 5, and its category is the one
        // selected in the drawer.
        assertEquals(5, add.getIntExtra("index", 0));
        assertEquals(1, add.getIntExtra("cat", -1));
    }

    @Test
    public void tappingARowOpensItsNote() {
        addNote(7, "Plain", "standart", "", 0, 0);
        MainActivity main = start();
        // Tapping a note without a password opens it read-only at once.
        shadowOf(list(main)).performItemClick(0);
        Intent read = nextStarted(main);
        assertEquals("read", read.getStringExtra("mode"));
        assertEquals(7, read.getIntExtra("index", 0));
    }

    @Test
    public void notePasswordGateShakesOnWrongResetsOnlyWhenAllowedOpensOnRight() {
        addNote(1, "Locked", "standart", "pw", 0, 0);
        addNote(2, "Resettable", "standart", "pw", 1, 0);
        MainActivity main = start();
        // Rows run newest first, so row 1 is note 1.
        shadowOf(list(main)).performItemClick(1); // note 1, the older one
        enterNotePass("nope");
        // A wrong password shows a message and empties the field while the dialog stays open.
        assertEquals("Wrong password", ((TextView) dialog().getCustomView().findViewById(R.id.writeNotePass)).getText().toString());
        assertEquals("", ((EditText) dialog().getCustomView().findViewById(R.id.notePass)).getText().toString());
        enterNotePass("5826832975");
        // Note 1 has sec_pass 0, so the reset code neither clears its password nor opens it.
        assertEquals("pw", sec.decode(column(1, "pass")));
        assertNull(nextStarted(main));
        enterNotePass("pw");
        assertEquals(1, nextStarted(main).getIntExtra("index", 0));

        shadowOf(list(main)).performItemClick(0); // note 2 allows the reset code
        enterNotePass("5826832975");
        // Note 2 has sec_pass 1, so the reset code clears its stored password to the empty string
        // without opening the note.
        assertEquals("", column(2, "pass"));
        assertNull(nextStarted(main));
    }

    @Test
    public void contextMenuDeletesOpensCopiesSharesColoursAndSaves() throws Exception {
        addNote(1, "Keep me\nsecond line", "standart", "", 0, 0);
        addNote(2, "Delete me", "standart", "", 0, 0);
        MainActivity main = start();
        longPressRow(main, 0);
        // Context menu entries are, in order: delete, open, copy, share, colour and save to file.
        choose(0);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Note 2 is row 0 as the newer note, so it is the one deleted.
        assertNull(column(2, "note"));
        assertEquals("[Keep me]", rows(main).toString());

        longPressRow(main, 0);
        choose(1);
        assertEquals(1, nextStarted(main).getIntExtra("index", 0));

        longPressRow(main, 0);
        choose(2);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(ClipboardManager.class);
        // Copy puts the full text, not only the title, on the clipboard.
        assertEquals("Keep me\nsecond line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPressRow(main, 0);
        choose(3);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Keep me\nsecond line"));

        longPressRow(main, 0);
        choose(4);
        // The colour dialog lists colours in the order of ColorChooserDialog's COLORS, so entry 2
        // stores "river".
        choose(2); // River
        assertEquals("river", column(1, "color"));

        // Saving to a file needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        longPressRow(main, 0);
        choose(5);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The file is named after the first line and the note id, as in "Keep me-1.txt", and holds
        // the full text.
        File saved = new File(Environment.getExternalStorageDirectory(), "Keep me-1.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").startsWith("Keep me\nsecond line"));
    }

    @Test
    public void deletingANoteWithAPasswordAsksForIt() {
        addNote(1, "Secret", "standart", "pw", 0, 0);
        MainActivity main = start();
        longPressRow(main, 0);
        choose(0);
        enterNotePass("bad");
        // A wrong password leaves the note in place; the right one deletes it and the first drawer
        // badge drops to 0.
        assertEquals("Secret", sec.decode(column(1, "note")));
        enterNotePass("pw");
        assertNull(column(1, "note"));
        assertEquals("0", ((PrimaryDrawerItem) main.result.getDrawerItems().get(0)).getBadge());
    }

    @Test
    public void cleanDeletesEveryNoteWithoutAPassword() {
        addNote(1, "Open", "standart", "", 0, 0);
        addNote(2, "Locked", "standart", "pw", 0, 0);
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_clean);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Clean removes only notes whose password is empty; the locked note stays listed.
        assertNull(column(1, "note"));
        assertEquals("[Locked]", rows(main).toString());
    }

    @Test
    public void aboutAndHelpShowTheBundledPages() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_about);
        WebView page = (WebView) dialog().getCustomView().findViewById(R.id.infoWebView);
        // Both menu items load the bundled HTML asset for the current language, here English.
        assertEquals("file:///android_asset/about-en.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(main).clickMenuItem(R.id.action_help);
        page = (WebView) dialog().getCustomView().findViewById(R.id.infoWebView);
        assertEquals("file:///android_asset/help-en.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void textSentFromAnotherAppOpensTheEditorWithIt() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "From the web");
        // The manifest must offer MainActivity for plain-text SEND intents.
        assertFalse(context.getPackageManager().queryIntentActivities(send.setPackage(context.getPackageName()), 0).isEmpty());
        MainActivity main = start(send.setClass(context, MainActivity.class));
        Intent add = nextStarted(main);
        // MainActivity hands the text to the editor in "create and write" mode, and the editor
        // starts with it.
        assertEquals("create and write", add.getStringExtra("mode"));
        AddActivity editor = Robolectric.buildActivity(AddActivity.class, add).setup().get();
        assertEquals("From the web", editor.noteText.getText().toString());
    }

    @Test
    public void readIntentFromOutsideOpensThatNote() {
        addNote(3, "Reminder note", "standart", "", 0, 0);
        // An outside caller passes the note as "id", while the editor is opened with it as
        // "index".
        MainActivity main = start(new Intent(context, MainActivity.class).putExtra("mode", "read").putExtra("id", 3));
        Intent read = nextStarted(main);
        assertEquals(3, read.getIntExtra("index", 0));
        assertEquals("read", read.getStringExtra("mode"));
    }

    @Test
    public void settingsActionOpensSettings() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings item starts SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
