/*
 * Attribute id array and index constants that LineColorPicker passes to obtainStyledAttributes and
 * reads values by.
 */
package uz.shift.colorpicker;

public final class ColorPickerAttrs {
	public static final class Styleable {
		public static final int[] LineColorPicker = { 0x7f040078, 0x7f04015f, 
			0x7f040195 };
	
		public static final int LineColorPicker_colors = 0;
		public static final int LineColorPicker_orientation = 1;
		public static final int LineColorPicker_selectedColorIndex = 2;
	}
}
