/*
 * Stand-in for the drag-and-drop list library (com.commonsware.cwac.tlv), which no registry
 * serves. A ListView whose rows are dragged by their grab handle (the view named by the grabber
 * attribute of R.styleable.TouchListView); on release it calls DropListener.drop(from, to) once
 * and reorders nothing itself.
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.belsatix.audiobookplayer.R;

public class TouchListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	private final int grabberId;
	private DropListener dropListener;
	private int dragFrom = INVALID_POSITION;
	private View draggedRow;

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		a.recycle();
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View grabber = row == null ? null : row.findViewById(grabberId);
				if (grabber != null && grabber.getVisibility() == VISIBLE) {
					Rect hit = new Rect();
					grabber.getHitRect(hit);
					// the grabber's rectangle relative to its row, moved to the list's coordinates
					for (View p = (View) grabber.getParent(); p != row && p != null; p = (View) p.getParent()) {
						hit.offset(p.getLeft(), p.getTop());
					}
					hit.offset(row.getLeft(), row.getTop());
					if (hit.contains(x, y)) {
						dragFrom = position;
						draggedRow = row;
						// Here the dragged row is only dimmed in place and the list does not
						// scroll during a drag, unlike the library's TouchListView, which drags a
						// floating image of the row that follows the finger.
						row.setAlpha(0.5f);
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			draggedRow.setAlpha(1f);
			draggedRow = null;
			if (action == MotionEvent.ACTION_UP) {
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (to == INVALID_POSITION) {
					to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
				}
				dropListener.drop(from, to);
			}
		}
		return true;
	}
}
