/*
 * EditText that, when enabled, fills the full-width band of the line holding the selection start
 * before the text is drawn. The text therefore stays on top of the highlight.
 */
package de.elronex.v8test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that can paint the cursor's line with a light background.
 */
public class MyEditText extends EditText {
	private final Rect lineBounds = new Rect();
	private final Paint highlightPaint = new Paint();
	private boolean highlightCurrentLine;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The color is in ARGB form and is painted under the text in onDraw.
		highlightPaint.setColor(0x2200A0FF);
	}

	public void setEnableHighlightCurrentLine(boolean enable) {
		highlightCurrentLine = enable;
		// invalidate makes onDraw run again, so a toggle shows at once.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		// getLayout is null before the first layout pass, so nothing is highlighted then.
		if (highlightCurrentLine && layout != null) {
			getLineBounds(layout.getLineForOffset(getSelectionStart()), lineBounds);
			// Full visible width, also when the editor is scrolled horizontally.
			canvas.drawRect(getScrollX(), lineBounds.top, getScrollX() + getWidth(), lineBounds.bottom,
					highlightPaint);
		}
		// Called after the highlight, so the text is drawn over it.
		super.onDraw(canvas);
	}
}
