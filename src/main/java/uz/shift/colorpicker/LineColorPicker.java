/*
 * Draws a horizontal or vertical strip of equal color cells and lets the user select one by touch,
 * notifying an optional listener. The palette comes from a layout attribute or setColors, and the
 * cell size is the view length divided by the color count, recomputed on size change and on
 * setColors. The selected cell is drawn full thickness and the others are inset by 8 percent.
 * Selection is kept by color value, not index, and survives state save and restore.
 */
package uz.shift.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LineColorPicker extends View {
	private boolean pressed;
	private int orientation;
	private Paint paint;
	private int selectedColor;
	/**
	 * Stays false until a color is chosen, so no cell is highlighted even though selectedColor
	 * already holds colors[0].
	 */
	boolean hasSelection;
	int[] colors;
	private Rect bounds;
	private int cellSize, viewWidth, viewHeight;
	private OnColorChangedListener listener;

	public LineColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(isInEditMode()){
			// preview palette for the layout editor
			colors = DefaultPalette.COLORS;
		}else{
			// A one-element array keeps colors[0] valid below until a palette is loaded.
			colors = new int[1];
		}
		this.bounds = new Rect();
		
		this.hasSelection =false;

		this.selectedColor = this.colors[0];
		this.orientation = 0;
		this.pressed = false;
		this.paint = new Paint();
		this.paint.setStyle(Paint.Style.FILL);
		
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ColorPickerAttrs.Styleable.LineColorPicker, 0, 0);
        try {
        	this.orientation = a.getInteger(ColorPickerAttrs.Styleable.LineColorPicker_orientation,0);
        	if(!isInEditMode()){
	        	int colorsId = a.getResourceId(ColorPickerAttrs.Styleable.LineColorPicker_colors, -1);
	        	// The -1 default marks an absent attribute; a palette is applied only for a
	        	// positive id.
	        	if(colorsId>0){
	        		int[] colors = context.getResources().getIntArray(colorsId);
	        		this.setColors(colors);
	        	}
        	}
        	int selectedIndex = a.getInteger(ColorPickerAttrs.Styleable.LineColorPicker_selectedColorIndex, -1);
        	if(selectedIndex!=-1){
        		int[] colors = this.getColors();
        		// Applied only if the index is in range; no listener is set yet, so no callback
        		// fires. cellSize stays 0 until onSizeChanged, because the view size is still 0.
        		if(selectedIndex<(colors!=null?colors.length:0))
        			this.setSelectedColorPosition(selectedIndex);
        	}
        } finally {
            a.recycle();
        }
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// orientation 0 is horizontal
		if(this.orientation == 0)
		{
			drawHorizontal(canvas);
		}else{
			drawVertical(canvas);
		}
	}
	private void drawVertical(Canvas canvas)
	{
		this.bounds.left = 0;
		this.bounds.top = 0;
		this.bounds.right = canvas.getWidth();
		this.bounds.bottom = 0;
		// Unselected cells are inset 8 percent of the width on each side, e.g. a width of 50 gives
		// 4 px.
		int padding = Math.round(canvas.getWidth()*0.08f);
		for (int i = 0; i < this.colors.length; i++)
		{
			this.paint.setColor(this.colors[i]);
			// Cells are stacked, each starting at the previous bottom; rounding can leave a gap,
			// e.g. height 100 with 3 colors gives cellSize 33 and the last cell ends at 99.
			this.bounds.top = this.bounds.bottom;
			this.bounds.bottom += cellSize;

			// Matches by value, so repeated palette colors are all drawn as selected.
			if(this.hasSelection && this.colors[i] == this.selectedColor)
			{
				this.bounds.left = 0;
				this.bounds.right = canvas.getWidth();
			}else{
				this.bounds.left = padding;
				this.bounds.right = canvas.getWidth()-padding;
			}
			
			canvas.drawRect(this.bounds, this.paint);
		}
	}

	private void drawHorizontal(Canvas canvas)
	{
		this.bounds.left = 0;
		this.bounds.top = 0;
		this.bounds.right = 0;
		this.bounds.bottom = canvas.getHeight();
		// Same scheme as drawVertical with the axes swapped.
		int padding = Math.round(canvas.getHeight()*0.08f);
		for (int i = 0; i < this.colors.length; i++)
		{
			this.paint.setColor(this.colors[i]);
			this.bounds.left = this.bounds.right;
			this.bounds.right += this.cellSize;

			if(this.hasSelection && this.colors[i] == this.selectedColor)
			{
				this.bounds.top = 0;
				this.bounds.bottom = canvas.getHeight();
			}else{
				this.bounds.top = padding;
				this.bounds.bottom = canvas.getHeight()-padding;
			}
			
			canvas.drawRect(this.bounds, this.paint);
		}
		
	}

	private void notifyListener(int color)
	{
		if(this.listener!=null)
			this.listener.onColorChanged(color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Always returns true so the view keeps getting the MOVE and UP events of the gesture.
		switch (e.getAction())
		{
			case MotionEvent.ACTION_CANCEL:
				this.pressed = false;
				break;
			case MotionEvent.ACTION_OUTSIDE:
				this.pressed = false;
				break;
			
			case MotionEvent.ACTION_DOWN:
				this.pressed = true;
				break;

			case MotionEvent.ACTION_MOVE:
			{
				// Dragging selects the cell under the finger; setSelectedColor ignores repeats, so
				// the listener fires only on change.
				setSelectedColor(this.colorAt(e.getX(), e.getY()));
			}
			break;
			case MotionEvent.ACTION_UP:
			{
				setSelectedColor(this.colorAt(e.getX(), e.getY()));
				// performClick runs only if DOWN was seen and no cancel or outside event reset the
				// flag.
				if(pressed)
					performClick();
			}
			break;
		}
		return true;
	}

	/**
	 * A shared edge belongs to the earlier cell. Points past the last cell return the current
	 * color, e.g. width 100, 3 colors, cellSize 33: x 99.5 matches no cell.
	 */
	private int colorAt(float x, float y)
	{
		if(this.orientation == 0)
		{
			int left = 0;
			for (int i = 0; i < this.colors.length; i++)
			{
    			int right = left + this.cellSize;
				if(left<=x && right>=x)
					return this.colors[i];
				left = right;
			}
		}else{
			int top = 0;
			for (int i = 0; i < this.colors.length; i++)
			{
				int bottom = top + this.cellSize;
				if(y>=top && y<=bottom)
					return this.colors[i];
				top = bottom;
			}
		}
		return this.selectedColor;
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
	    Parcelable superState = super.onSaveInstanceState();
	 
	    //Store the current view data / State in the SavedState class
	    SavedState ss = new SavedState(superState);
	    // Only the selection is saved; the palette must come again from attributes or setColors.
	    ss.selectedColor = this.selectedColor;
	    ss.hasSelection = this.hasSelection;
	    return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
	    if(!(state instanceof SavedState))
	    {
	        super.onRestoreInstanceState(state);
	    }
	    else
	    {
	        SavedState ss = (SavedState) state;
	        super.onRestoreInstanceState(ss.getSuperState());
	     
	        //Read the view state data from the SavedState class
	        selectedColor = ss.selectedColor;
	        // Restored without invalidate or a listener callback.
	        hasSelection = ss.hasSelection;
	    }
	}
	
	static class SavedState extends BaseSavedState
	{
		int selectedColor;
		boolean hasSelection;
	    SavedState(Parcelable superState) {
	        super(superState);
	    }
	    /**
	     * Reads must follow writeToParcel's order: color, then the flag as 1 or 0.
	     */
	    private SavedState(Parcel in) {
	        super(in);
	        this.selectedColor = in.readInt();
	        this.hasSelection = (in.readInt() == 1);
	    }
	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeInt(selectedColor);
	        out.writeInt(hasSelection?1:0);
	    }
	    public static final Parcelable.Creator<SavedState> CREATOR
	            = new Parcelable.Creator<SavedState>() {
	        public SavedState readFromParcel(Parcel in) {
	            return new SavedState(in);
	        }
	        public SavedState[] newArrayOfSize(int size) {
	            return new SavedState[size];
	        }
		@Override
		public SavedState createFromParcel(Parcel source) {
			return readFromParcel(source);
		}
		@Override
		public SavedState[] newArray(int size) {
			return newArrayOfSize(size);
		}
	    };
	}
	@Override
	public boolean performClick() {
	    return super.performClick();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The sizes are stored before computeCellSize reads them.
		viewWidth = w; viewHeight = h;
		this.computeCellSize();  
	    super.onSizeChanged(w, h, oldw, oldh);
	}
	public int getColor()
	{
		return this.selectedColor;
	}
	public void setSelectedColor(int color)
	{
		// Ignores colors outside the palette and re-selection of the current color; the first pick
		// of colors[0] still goes through because hasSelection is false.
		if(containsColor(this.colors, color) && (!this.hasSelection || this.selectedColor != color))
		{
			this.selectedColor = color;
			this.hasSelection = true;
			this.invalidate();
			this.notifyListener(color);
		}
	}
	public void setSelectedColorPosition(int position)
	{
		// No bounds check here; the caller must pass a valid index.
		setSelectedColor(this.colors[position]);
	}

	public void setColors(int[] colors)
	{
		// Keeps the caller's array itself; a selection still in the new palette is kept, otherwise
		// it falls back to colors[0] without changing hasSelection.
		this.colors = colors;
		
		if(!containsColor(this.colors, this.selectedColor))
			this.selectedColor = colors[0];
		
		this.computeCellSize();
		this.invalidate();
	}
	/**
	 * Rounded to the nearest pixel, e.g. width 320 with 6 colors gives 53.33 and so 53; it is 0
	 * before the first layout.
	 */
	private int computeCellSize(){
		if(this.orientation == 0)
			this.cellSize = Math.round(viewWidth/(1f*colors.length));
		else 
			this.cellSize = Math.round(viewHeight/(1f*colors.length));
		
		return this.cellSize;
	}
	public int[] getColors()
	{
		return this.colors;
	}
	private boolean containsColor(int[] colors, int color)
	{
		boolean contains = false;
		for (int i = 0; i < colors.length; i++)
		{
			if(colors[i] == color)
			{
				contains = true;
				break;
			}
		}
		return contains;
	}
	public void setOnColorChangedListener(OnColorChangedListener listener)
	{
		this.listener = listener;
	}
}
