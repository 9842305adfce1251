/*
 * Lets the user walk the external storage one folder at a time and hands the folder shown when
 * Choose is pressed to the activity, which must implement FolderSelectCallback. show sets
 * currentFolder before listItems runs, and each tap first moves currentFolder and then calls
 * listItems again, which rebuilds subFolders so list positions and folders stay in step.
 * Auto-dismiss is off so taps only navigate; the positive button closes the dialog itself.
 */
package com.zensario.zennotes;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for browsing the external storage and choosing a folder.
 */
public class FolderSelectorDialog {

    private File currentFolder;
    private File[] subFolders;

    public interface FolderSelectCallback {
        void onFolderSelection(File folder);
    }

    public void show(final Activity activity) {
        currentFolder = Environment.getExternalStorageDirectory();
        new MaterialDialog.Builder(activity)
                .title(currentFolder.getAbsolutePath())
                .items(listItems())
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // When the folder has a parent, entry 0 is "..", so positions shift down
                        // by one: tap 0 becomes -1 and goes up, tap 3 opens subFolders[2]; at the
                        // root there is no "..", so tap 3 opens subFolders[3].
                        File parent = currentFolder.getParentFile();
                        if (parent != null) {
                            which--;
                        }
                        currentFolder = which < 0 ? parent : subFolders[which];
                        dialog.setTitle(currentFolder.getAbsolutePath());
                        dialog.setItems(listItems());
                    }
                })
                .positiveText(R.string.choose)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        ((FolderSelectCallback) activity).onFolderSelection(currentFolder);
                    }
                })
                .autoDismiss(false)
                .show();
    }

    private CharSequence[] listItems() {
        List<File> folders = new ArrayList<File>();
        // listFiles gives null for an unreadable folder, which here yields an empty list instead
        // of an error.
        File[] files = currentFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    folders.add(f);
                }
            }
        }
        // Sorted by path so the names keep a stable order between refreshes.
        Collections.sort(folders);
        subFolders = folders.toArray(new File[folders.size()]);
        List<CharSequence> items = new ArrayList<CharSequence>();
        if (currentFolder.getParentFile() != null) {
            items.add("..");
        }
        for (File f : subFolders) {
            items.add(f.getName());
        }
        return items.toArray(new CharSequence[items.size()]);
    }
}
