/*
 * Holds a fixed, ordered array of thirteen colour ints; the private constructor keeps the class
 * from being instantiated.
 */
package uz.shift.colorpicker;

/**
 * Colours a LineColorPicker shows in the layout editor, before the app gives it its own.
 */
public final class DefaultPalette {
	public static final int[] COLORS = {
			0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3,
			0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFFCDDC39, 0xFFFFEB3B,
			0xFFFF9800, 0xFF795548, 0xFF9E9E9E };

	private DefaultPalette() {
	}
}
