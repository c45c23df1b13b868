package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/** Pages through the rows of a cursor, one fragment per row. */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /** The page for the row the cursor is on. */
    public abstract Fragment getFragment(Cursor cursor);

    /** Shows the new cursor's rows (null: none) and returns the old cursor. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        // The old cursor is returned, not closed; closing it is up to the caller.
        return oldCursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        // Called only for positions below getCount(), so the cursor is not null here.
        cursor.moveToPosition(position);
        return getFragment(cursor);
    }

    @Override
    public int getItemPosition(Object object) {
        // pages are made again after a swap
        return POSITION_NONE;
    }
}
