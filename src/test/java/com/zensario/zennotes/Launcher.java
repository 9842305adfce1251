package com.zensario.zennotes;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: does the host's part. It starts MainActivity from the MAIN/LAUNCHER intent the
 * manifest declares, on a device with an ANDROID_ID and the stand-in notification sounds, and
 * prints what the screen shows. Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends AppTest {

    /** Puts stubs/sounds into the device's notification sound folder when that folder is missing or empty. */
    static void installDevice(Context context) throws Exception {
        File sounds = new File("/system/media/audio/notifications");
        sounds.mkdirs();
        String[] present = sounds.list();
        if (present != null && present.length == 0) {
            for (File f : new File("stubs/sounds").listFiles()) {
                Files.copy(f.toPath(), new File(sounds, f.getName()).toPath());
            }
        }
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5b1c0e7f2a9d4c38");
    }

    @Test
    public void start() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        StringBuilder screen = new StringBuilder("== " + main.getSupportActionBar().getTitle() + " ==\nDrawer:\n");
        for (IDrawerItem item : main.result.getDrawerItems()) {
            PrimaryDrawerItem entry = (PrimaryDrawerItem) item;
            screen.append("  ").append(entry.getName())
                    .append(entry.getBadge() == null ? "" : " (" + entry.getBadge() + ")").append('\n');
        }
        ListAdapter rows = ((ListView) main.findViewById(R.id.notesList)).getAdapter();
        screen.append("Notes: ").append(rows == null ? 0 : rows.getCount()).append('\n');
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            screen.append("  ").append(rows.getItem(i)).append('\n');
        }
        System.out.print(screen);
    }
}
