/*
 * A KeyboardView that, after the default drawing, repaints delete, cancel, newline and -101 keys
 * on a coloured background and draws their label or icon on top. The background drawable is chosen
 * once in the constructor from the Gemini preference, so the colour stays fixed for the life of
 * the view.
 */
package mobil.slayer.smarttyper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import prefs.AppPrefs;

public class SlayerBoardView extends KeyboardView {
    private final List<Keyboard.Key> keys = new ArrayList<>();
    private Paint textPaint = new Paint();
    private Drawable keyDrawable;

    public SlayerBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Centre alignment makes the x passed to drawText the middle of the key; the y is used as
        // the text baseline, so labels sit slightly above vertical centre.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40);
        textPaint.setColor(Color.BLACK);
        var geminiEnabled = AppPrefs.isGeminiEnabled(context);
        var drawId = (geminiEnabled) ? R.drawable.gemini_blue : R.drawable.red_primary;
        keyDrawable = ContextCompat.getDrawable(getContext(), drawId);
    }

    @Override
    public boolean onLongPress(Keyboard.Key popupKey) {
        return super.onLongPress(popupKey);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Runs over every key of the current layout on each draw, so the highlight follows layout
        // switches.
        for (Keyboard.Key key : getKeyboard().getKeys()) {

            // Special keys (delete, cancel, newline, prompt) get a highlighted background
            if (key.codes[0] == Keyboard.KEYCODE_DELETE
                    || key.codes[0] == Keyboard.KEYCODE_CANCEL
                    || key.codes[0] == 10
                    || key.codes[0] == -101) {
                // The same drawable is re-bounded and drawn for each highlighted key, covering
                // what super.onDraw painted there.
                keyDrawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                keyDrawable.draw(canvas);

                if (key.label != null) {
                    canvas.drawText(key.label.toString(),
                            key.x + key.width / 2,
                            key.y + key.height / 2,
                            textPaint);
                } else {
                    // Centres the icon at its intrinsic size: a 100-pixel-wide key with a 48-pixel
                    // icon gets an offset of (100 - 48) / 2 = 26 from key.x.
                    int iconX = key.x + (key.width - key.icon.getIntrinsicWidth()) / 2;
                    int iconY = key.y + (key.height - key.icon.getIntrinsicHeight()) / 2;
                    key.icon.setBounds(iconX, iconY, iconX + key.icon.getIntrinsicWidth(), iconY + key.icon.getIntrinsicHeight());
                    key.icon.draw(canvas);
                }
            }
        }
    }

}
