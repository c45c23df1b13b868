/*
 * Reports whether the nested-scrolling web view can still scroll horizontally in a given
 * direction, using the current scroll offset and the scrollable range that Android's scroll
 * computations expose.
 */
package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView
{
    // Constructors ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public ExtendedWebView(Context context)
    {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // Public Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public final boolean hasHorizontalScrollRoom(int direction)
    {
        int offset = this.computeHorizontalScrollOffset();
        // The range is the largest reachable offset. For example, content 1000 wide in a 400
        // extent gives 600, so direction 1 reports room only while the offset is below 599.
        int range = this.computeHorizontalScrollRange() - this.computeHorizontalScrollExtent();
        if (range == 0) return false;

        if (direction < 0)
        {
            return offset > 0;
        }
        else
        {
            return offset < range - 1;
        }
    }
}
