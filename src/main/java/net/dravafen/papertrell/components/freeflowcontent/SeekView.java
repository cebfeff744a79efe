/*
 * Draws a horizontal track at a fixed y of 45 pixels with a thumb bitmap, splits the track into
 * MAX_PROGRESS equal blocks and turns touches into a zero-based block index. initSeekBar must run
 * first, since it sets the geometry, paints and bitmaps that onDraw and onTouchEvent read;
 * onConfigChanged later recomputes the geometry for a new width. During a drag, each change of
 * index goes to SeekBarListener.onProgressChanged, and the last index goes to onStopProgress on
 * release. setSeekProgress moves the thumb from code without notifying. prevPageIndex holds the
 * last index reached by touch and is shared by the touch, layout and positioning paths.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.dravafen.papertrell.R;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class SeekView extends View {
	private Context				mContext;
	private int					LINE_START_X, line_original_end_x;
	private int					LINE_START_Y	= 45;
	private int					LINE_END_X;
	private int					LINE_END_Y		= 45;
	private Paint				paintLine, paintHighlightedLine;
	private Paint				paintThumbNormal, paintThumbSelected;
	private Bitmap				bmpThumbNormal, bmpThumbSelected;
	private boolean				dragStarted		= false;
	private Resources			res;
	private int					thumbHalfWidth;
	private float				thumbYPos;
	private int					MAX_PROGRESS	= 5;
	private SeekBarListener		seekListener;
	/**
	 * Pixel width of one block, kept as a float so the division by MAX_PROGRESS is not truncated.
	 */
	private float				no_of_blocks;
	private float				currXPos		= 0;
	private int					seek_width;
	private int					prevPageIndex;

	public SeekView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		this.mContext = pContext;
	}

	public void initSeekBar(int pViewWidth, int pMaxProgress, SeekBarListener pListener) {
		this.MAX_PROGRESS = pMaxProgress;
		this.seekListener = pListener;
		prevPageIndex = 0;
		// Centres the track on the display: with a display width of 700 and pViewWidth 500, the
		// track runs from 100 to 600.
		LINE_START_X = (DisplayUtils.CURRENT_DISPLAY_WIDTH - pViewWidth) / 2;
		LINE_END_X = LINE_START_X + pViewWidth;
		line_original_end_x = LINE_END_X + LINE_START_X;
		currXPos = LINE_START_X;

		paintLine = new Paint();
		paintLine.setAntiAlias(true);
		paintLine.setStyle(Paint.Style.FILL);
		paintLine.setAntiAlias(true);
		paintLine.setColor(Color.parseColor("#a38aaf"));
		paintLine.setStrokeWidth(3);

		paintHighlightedLine = new Paint();
		paintHighlightedLine.setAntiAlias(true);
		paintHighlightedLine.setStyle(Paint.Style.FILL);
		paintHighlightedLine.setAntiAlias(true);
		paintHighlightedLine.setColor(Color.parseColor("#ffffaf"));
		paintHighlightedLine.setStrokeWidth(5);

		paintThumbNormal = new Paint();
		paintThumbSelected = new Paint();

		res = getResources();
		bmpThumbNormal = BitmapFactory.decodeResource(res, R.drawable.slide_point);
		bmpThumbSelected = BitmapFactory.decodeResource(res, R.drawable.slide_point_ontouch);

		// Centres the thumb bitmap vertically on the track line; the half width lets onDraw centre
		// it horizontally on currXPos.
		thumbYPos = LINE_START_Y - (bmpThumbNormal.getHeight() / 2);
		thumbHalfWidth = bmpThumbNormal.getWidth() / 2;

		seek_width = LINE_END_X - LINE_START_X;
		// Continuing the example, 500 / 5 gives 100 pixels per block.
		no_of_blocks = ((float) seek_width / (float) MAX_PROGRESS);
		Utils.Logd("seek cwidth ", "seek cwidth :" + seek_width);
		Utils.Logd("seek cno_of_blocks ", "seek cno_of_blocks :" + no_of_blocks);
		Utils.Logd("seek cMAX_PROGRESS ", "seek cMAX_PROGRESS :" + MAX_PROGRESS);
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		super.onDraw(pCanvas);
		pCanvas.drawLine(LINE_START_X, LINE_START_Y, LINE_END_X, LINE_END_Y, paintLine);
		pCanvas.drawLine(LINE_START_X, LINE_START_Y, currXPos, LINE_END_Y, paintHighlightedLine);
		try {
			if (dragStarted) {
				if (bmpThumbSelected != null && !bmpThumbSelected.isRecycled())
					pCanvas.drawBitmap(bmpThumbSelected, currXPos - thumbHalfWidth, thumbYPos, paintThumbSelected);
			} else {
				if (bmpThumbNormal != null && !bmpThumbNormal.isRecycled())
					pCanvas.drawBitmap(bmpThumbNormal, currXPos - thumbHalfWidth, thumbYPos, paintThumbNormal);
			}
		} catch (Exception err) {

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		switch (pEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float xpos = pEvent.getX();
				float ypos = pEvent.getY();
				// The hit area reaches half a thumb width past the track end, and y runs from 35
				// up to but not including 80. A down outside it still returns true, but the moves
				// that follow then return false.
				if ((xpos > LINE_START_X && xpos < LINE_END_X + thumbHalfWidth) && (ypos >= LINE_START_Y - 10 && ypos < (LINE_START_Y + LINE_END_Y - 10))) {
					dragStarted = true;
					currXPos = xpos;
					// The tap point's block becomes the current index, as a move would make it.
					int downIndex = (int) Math.ceil(((int) (xpos - LINE_START_X)) / no_of_blocks);
					if (downIndex == 0)
						downIndex = 1;
					// A tap in the extra half thumb past the end can land one block too far: x 610
					// with a half width of 20 gives ceil(510 / 100) = 6, and min(5, 4) keeps it at
					// the last index 4.
					downIndex = Math.min(downIndex - 1, MAX_PROGRESS - 1);
					if (downIndex != prevPageIndex && seekListener != null)
						seekListener.onProgressChanged(downIndex);
					prevPageIndex = downIndex;
					invalidate();
				} else {
					dragStarted = false;
				}
				Utils.Logd("seek downpos ", "seek downpos :xpos:" + xpos + " :yPos:" + ypos);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragStarted)
					return false;

				xpos = pEvent.getX();
				Utils.Logd("seek movepos ", "seek movepos :xpos:" + xpos + " :yPos:" + pEvent.getY());
				// Moves outside the track are ignored but still consumed
				if (xpos > (LINE_START_X + seek_width) || xpos < LINE_START_X)
					break;

				int xPosInSeek = (int) (xpos - LINE_START_X);
				// x 350 gives 250 / 100 = 2.5, ceil 3, minus one is 2. An offset of 0 gives 0,
				// which is raised to 1 so the result is 0 rather than -1.
				int currIndex = (int) Math.ceil((xPosInSeek / no_of_blocks));
				if (currIndex == 0)
					currIndex = 1;
				currIndex = currIndex - 1;

				if (currIndex >= MAX_PROGRESS) {
					currIndex = MAX_PROGRESS - 1;
				}
				// Only a change of block notifies the listener, so moves within one block redraw
				// the thumb but send no callback.
				if (currIndex != prevPageIndex) {
					if(seekListener != null)
						seekListener.onProgressChanged(currIndex);
					Utils.Logd("seek currIndex ", "seek currIndex:" + currIndex + ":xPosInSeek:" + xPosInSeek);
				}
				prevPageIndex = currIndex;

				currXPos = xpos;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				if (dragStarted) {
					if (seekListener != null)
						seekListener.onStopProgress(prevPageIndex);
					Utils.Logd("seek ACTION_UP ", "seek ACTION_UP :");
				}
				dragStarted = false;
				invalidate();
				break;

		}
		return true;
	}

	public void setSeekProgress(int pCurrentProgress) {
		// Index 0 stays at the track start and the last index snaps to the track end; any other
		// index sits at its block's left edge plus half a thumb. In the example, index 2 gives 100
		// + 200 + half width and index 4 gives 600. prevPageIndex is left unchanged.
		currXPos = LINE_START_X + (pCurrentProgress * no_of_blocks);
		if (pCurrentProgress == MAX_PROGRESS - 1) {
			currXPos = LINE_START_X + seek_width;
		} else if (pCurrentProgress != 0)
			currXPos += thumbHalfWidth;
		Utils.Logd("seek csetSeekProgress", "seek csetSeekProgress :" + pCurrentProgress + " : currXPos:" + currXPos);
		invalidate();
	}

	/**
	 * Takes the new view width and keeps MAX_PROGRESS, then puts the thumb back on the last
	 * touched index.
	 */
	public void onConfigChanged(int pViewWidth) {
		LINE_START_X = (DisplayUtils.CURRENT_DISPLAY_WIDTH - pViewWidth) / 2;
		LINE_END_X = LINE_START_X + pViewWidth;
		seek_width = LINE_END_X - LINE_START_X;
		no_of_blocks = ((float) seek_width / (float) MAX_PROGRESS);
		line_original_end_x = LINE_END_X + LINE_START_X;
		setSeekProgress(prevPageIndex);
	}

	public interface SeekBarListener {
		public void onProgressChanged(int pProgress);

		public void onStopProgress(int pProgress);
	}
}
