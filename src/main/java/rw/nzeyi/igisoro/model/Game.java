/*
 * Game screen contract: handles seek bar and toggle changes, and opens settings or reset dialogs.
 */
package rw.nzeyi.igisoro.model;

import android.widget.CompoundButton;
import android.widget.SeekBar;

public interface Game extends
        SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener {

    void showSettingsDialog();
    void showResetDialog();

}
