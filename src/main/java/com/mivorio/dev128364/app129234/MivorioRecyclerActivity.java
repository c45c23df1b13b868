package com.mivorio.dev128364.app129234;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose content is a grid of items (R.id.recycler) backed by a cursor. The subclass makes
 * the adapter and gives the grid's measures; swapCursor hands the adapter new data.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    /** An adapter whose items come from a cursor. */
    public interface CursorAdapter {
        void swapCursor(Cursor cursor);
    }

    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    /** Called once in onCreate; the adapter must implement {@link CursorAdapter}. */
    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtilsProvider getItemBindingUtils();

    /** Space between items, in dp. */
    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** The narrowest an item may be, in dp. */
    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate must already have set a layout holding R.id.recycler; otherwise
        // findViewById gives null and the calls below throw.
        recyclerView = findViewById(R.id.recycler);
        Configuration configuration = getResources().getConfiguration();
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Columns fit the screen width, capped at maxSpans, but minSpans wins when it is larger.
        // E.g. 411 dp / 120 dp = 3, max 4, min 2 gives 3. A min size of 0 divides to infinity,
        // which casts to Integer.MAX_VALUE, so maxSpans decides.
        int spans = Math.max(getLayoutMinSpans(), Math.min(maxSpans, (int) (configuration.screenWidthDp / getLayoutMinSpanSize())));
        // GridLayoutManager rejects a span count below 1, which minSpans 0 on a narrow screen
        // would give.
        recyclerView.setLayoutManager(new GridLayoutManager(this, Math.max(1, spans)));
        // dp to px, e.g. 4 dp at density 2.75 is 11 px. Every item gets it on all four sides, so
        // neighbours sit 2 × space apart and the grid edge gets 1 × space.
        final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(space, space, space, space);
            }
        });
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /** Hands the cursor (null: none) to the adapter. */
    protected void swapCursor(Cursor cursor) {
        ((CursorAdapter) adapter).swapCursor(cursor);
    }
}
