package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Stand-in for the drag-sort list of com.mobeta.android.dslv (not served by Maven Central): a ListView whose row,
 * dragged onto another row, is dropped there; the drop listener moves it. Removing by fling is not enabled, as in the
 * library without its attributes, so the remove listener is only kept.
 */
public class DragSortListView extends ListView
{
	public interface DropListener
	{
		void drop(int from, int to);
	}

	public interface RemoveListener
	{
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int from = INVALID_POSITION;
	private boolean dragging;

	public DragSortListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDropListener(DropListener listener)
	{
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener)
	{
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return drag(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return drag(ev) || super.onTouchEvent(ev);
	}

	/** Follows a row under the finger; true while it is being dragged and when it is dropped. */
	private boolean drag(MotionEvent ev)
	{
		int at = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			from = at;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Any move onto another row starts a drag, and no floating row is drawn, unlike the
			// library.
			dragging |= from != INVALID_POSITION && at != INVALID_POSITION && at != from;
			break;
		case MotionEvent.ACTION_UP:
			if (dragging && dropListener != null)
				dropListener.drop(from, at != INVALID_POSITION ? at
						: ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition());
			// fall through
		case MotionEvent.ACTION_CANCEL:
			boolean dropped = dragging;
			dragging = false;
			from = INVALID_POSITION;
			return dropped;
		}
		return dragging;
	}
}
