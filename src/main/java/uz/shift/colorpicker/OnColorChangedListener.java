/*
 * A single callback that receives the picked colour as an int.
 */
package uz.shift.colorpicker;

/**
 * Told of each colour the user picks on a LineColorPicker.
 */
public interface OnColorChangedListener {
	void onColorChanged(int color);
}
