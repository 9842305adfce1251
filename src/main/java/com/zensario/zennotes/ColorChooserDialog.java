/*
 * Shows a single-choice list of colour names and reports the tapped entry to the host activity
 * through Callback, passing the position, the resolved colour and a darker shade of it. The
 * position indexes COLORS directly, so the names array and COLORS must list colours in the same
 * order.
 */
package com.zensario.zennotes;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog that lets the user pick one of the note colours.
 */
public class ColorChooserDialog {

    /**
     * Colour resources in list order; a position past its eight entries would throw.
     */
    private static final int[] COLORS = {
            R.color.turquoise,
            R.color.emerald,
            R.color.river,
            R.color.amethyst,
            R.color.carrot,
            R.color.alizarin,
            R.color.indigo,
            R.color.standart
    };

    public interface Callback {
        void onColorSelection(int index, int color, int darker);
    }

    public void show(final Activity activity, int preselect) {
        new MaterialDialog.Builder(activity)
                .title(R.string.select_color)
                .items(activity.getResources().getStringArray(R.array.colors))
                .itemsCallbackSingleChoice(preselect, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        int color = activity.getResources().getColor(COLORS[which]);
                        ((Callback) activity).onColorSelection(which, color, darker(color));
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * Cuts the HSV value to 80% and keeps hue, saturation and alpha; a colour with value 1.0 comes
     * back with value 0.8.
     */
    private static int darker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
