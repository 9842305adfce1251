// Stand-in for org.adw.library.widgets.discreteseekbar.DiscreteSeekBar (the
// DiscreteSeekBar library). It is a stand-in: a plain SeekBar does the work.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
