/*
 * Binds one track row to a TrackViewModel and a TrackItem: it puts the model's title, subtitle,
 * duration, their visibility and artwork into the row's views, and it sends clicks and long clicks
 * on the row back to the model. setVariable and onFieldChange only set bits in dirtyFlags and ask
 * for a rebind. executeBindings later takes and clears those bits and writes only the views whose
 * mask is hit. The two listeners are built in the constructor and attached on any pass that
 * follows invalidateAll, and dirtyFlags is read and written only under the binding's own lock.
 */
package com.mivorio.dev128364.app129234.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev128364.app129234.R;
import com.mivorio.dev128364.app129234.TrackItem;
import com.mivorio.dev128364.app129234.TrackViewModel;
import com.mivorio.dev128364.app129234.generated.callback.OnClickListener;
import com.mivorio.dev128364.app129234.generated.callback.OnLongClickListener;

public final class GuidedItemAltBinding extends ViewDataBinding implements OnClickListener.Listener, OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the guideline's resource id to slot 5 of the view array; the other five views have no
     * entry here, so mapBindings finds them by their binding tags.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final Guideline guideline;
    public final TextView titleText;
    public final TextView durationText;
    public final ImageView artImage;
    public final ConstraintLayout rootLayout;
    public final TextView subtitleText;
    private final View.OnLongClickListener longClickListener;
    private final View.OnClickListener clickListener;
    private TrackViewModel viewModel;
    private GuidedItemAltBinding rootBinding;
    private int position;
    private TrackItem item;
    /**
     * Each bit marks one input as stale: 0x1 the whole model, 0x2 observed slot 1, 0x8 the item,
     * 0x10 to 0x200 single model properties and 0x400 a full rebind; 0x800 to 0x4000 are set only
     * on the local copy inside executeBindings.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.guideline, 5);
    }

    public GuidedItemAltBinding(DataBindingComponent bindingComponent, View root) {
        // The 2 reserves two observed-object slots, which onFieldChange receives as localFieldId 0
        // and 1.
        super(bindingComponent, root, 2);
        // Collects the row's 6 views into one array by slot: 0 root, 1 art, 2 subtitle, 3
        // duration, 4 title, 5 guideline.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.guideline = (Guideline) bindings[5];
        this.titleText = (TextView) bindings[4];
        // Each view found by its tag has that tag cleared once it is mapped; the guideline, found
        // by id, is left alone.
        this.titleText.setTag(null);
        this.durationText = (TextView) bindings[3];
        this.durationText.setTag(null);
        this.artImage = (ImageView) bindings[1];
        this.artImage.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.subtitleText = (TextView) bindings[2];
        this.subtitleText.setTag(null);
        // Stores this binding on the root view so it can be looked up from the view later.
        setRootTag(root);
        // Both listeners call back into this binding, _internalCallbackOnClick for a click and
        // _internalCallbackOnLongClick for a long click, so they are built once and kept.
        this.longClickListener = new OnLongClickListener(this, 2);
        this.clickListener = new OnClickListener(this, 1);
        // Starts with every view stale, so the first pass fills all views and wires both
        // listeners.
        invalidateAll();
    }

    /**
     * Replaces all pending bits with 0x400 alone; every mask tested in executeBindings includes
     * 0x400, so the next pass refreshes every view and reattaches the listeners.
     */
    @Override
    public final void invalidateAll() {
        synchronized(this) {
            // bit 0x400 requests the one-time listener setup
            dirtyFlags = 1024;
        }
        requestRebind();
    }

    /**
     * Reports only this binding's own bits; setting the item (0x8) makes it true even though no
     * view depends on that bit.
     */
    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts four ids: 9 the view model, 36 a binding of this same type, 14 the row position and
     * 50 the item; any other id returns false. Only ids 9 and 50 set a bit, notify observers with
     * that id and request a rebind, while 36 and 14 are only stored.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        int propertyId = 9;
        if (9 == variableId) {
            TrackViewModel model = (TrackViewModel) variable;
            // Moves the slot-0 observation to the new model, so that its property changes reach
            // onFieldChange with localFieldId 0.
            updateRegistration(0, model);
            this.viewModel = model;
            synchronized(this) {
                dirtyFlags |= 0x1;
            }
        } else {
            if (36 == variableId) {
                this.rootBinding = (GuidedItemAltBinding) variable;
                return true;
            }
            if (14 == variableId) {
                // Unboxing means a null position throws NullPointerException.
                this.position = (Integer) variable;
                return true;
            }
            // From here propertyId equals the variable id 50, which notifyPropertyChanged reports
            // below.
            propertyId = 50;
            if (50 != variableId) {
                return false;
            }
            this.item = (TrackItem) variable;
            synchronized(this) {
                // Bit 0x8 lies outside every view mask, so a new item repaints nothing; the click
                // handlers read it when they are called.
                dirtyFlags |= 0x8;
            }
        }
        notifyPropertyChanged(propertyId);
        super.requestRebind();
        return true;
    }

    /**
     * Routes a property change by the slot it was observed in; true tells the base class a rebind
     * is needed, false that the change is ignored.
     */
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onFieldChangeGroup(fieldId);
            case 1 :
                return onFieldChangeOther(fieldId);
            default :
                return false;
        }
    }

    /**
     * Turns each property id of the view model into one dirty bit: 0 to 0x1, 2 to 0x10, 28 to
     * 0x20, 10 to 0x40, 22 to 0x80, 38 to 0x100 and 3 to 0x200; any other id returns false. For
     * example, id 10 sets 0x40, which only the duration visibility mask 0x441 contains.
     */
    private boolean onFieldChangeGroup(int fieldId) {
        // field id 0 stands for all properties
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1;
            }
            return true;
        }
        if (fieldId == 2) {
            synchronized(this) {
                    dirtyFlags |= 0x10;
            }
            return true;
        }
        if (fieldId == 28) {
            synchronized(this) {
                    dirtyFlags |= 0x20;
            }
            return true;
        }
        if (fieldId == 10) {
            synchronized(this) {
                    dirtyFlags |= 0x40;
            }
            return true;
        }
        if (fieldId == 22) {
            synchronized(this) {
                    dirtyFlags |= 0x80;
            }
            return true;
        }
        if (fieldId == 38) {
            synchronized(this) {
                    dirtyFlags |= 0x100;
            }
            return true;
        }
        if (fieldId == 3) {
            synchronized(this) {
                    dirtyFlags |= 0x200;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 1 reacts only to id 0, which sets 0x2; no view mask in executeBindings contains that
     * bit.
     */
    private boolean onFieldChangeOther(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2;
            }
            return true;
        }
        return false;
    }

    /**
     * Each view mask is 0x400 plus 0x1 plus the bit of the one property that view shows, so a full
     * rebind or a new model refreshes everything and a single property change updates only its own
     * view; 0x7f1 is the union of these masks. A value that is computed but whose mask is not hit
     * is never written to a view.
     */
    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Taking and clearing the bits in one locked step means a change that arrives during this
        // pass sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Read once, so every view in this pass sees the same model.
        TrackViewModel viewModel = this.viewModel;
        String viewModelTitle;
        int titleVisibility;
        TrackViewModel.ArtCache.ArtEntry artEntry;
        int durationVisibility;
        CharSequence viewModelSubtitle;
        CharSequence viewModelDuration;

        // When no view bit is set, as after only the item changed, no model getter runs and no
        // view is written.
        if ((dirtyFlags & 0x7f1) != 0) {
            viewModelTitle = (dirtyFlags & 0x601) != 0 && viewModel != null ? viewModel.getTitle() : null;
            long durationVisibleFlags = dirtyFlags & 0x441;
            // Starts as GONE; only a true answer from isTitleVisible below raises it to VISIBLE.
            titleVisibility = View.GONE;
            if (durationVisibleFlags != 0) {
                boolean durationVisible;
                // A missing model counts as not visible, so the duration is hidden.
                if (viewModel != null) {
                    durationVisible = viewModel.isDurationVisible();
                } else {
                    durationVisible = false;
                }
                if (durationVisibleFlags != 0) {
                    dirtyFlags |= durationVisible ? 0x4000 : 0x2000;
                }
                if (!durationVisible) {
                    durationVisibility = View.GONE;
                } else {
                    durationVisibility = View.VISIBLE;
                }
            } else {
                durationVisibility = View.VISIBLE;
            }
            long titleVisibleFlags = dirtyFlags & 0x501;
            if (titleVisibleFlags != 0) {
                boolean titleVisible;
                if (viewModel != null) {
                    titleVisible = viewModel.isTitleVisible();
                } else {
                    titleVisible = false;
                }
                if (titleVisibleFlags != 0) {
                    dirtyFlags |= titleVisible ? 0x1000 : 0x800;
                }
                if (titleVisible) {
                    titleVisibility = View.VISIBLE;
                }
            } else {
                titleVisibility = View.VISIBLE;
            }
            viewModelSubtitle = (dirtyFlags & 0x421) != 0 && viewModel != null ? viewModel.getSubtitle() : null;
            viewModelDuration = (dirtyFlags & 0x481) != 0 && viewModel != null ? viewModel.getDuration() : null;
            // Art is looked up with the fixed argument -1, and the entry's targetSize is set to
            // the model's thumbSize before loadArt; with no model, or no entry, loadArt receives
            // null.
            if ((dirtyFlags & 0x411) != 0) {
                int thumbSize;
                if (viewModel != null) {
                    thumbSize = viewModel.thumbSize;
                    artEntry = viewModel.getArt(-1);
                } else {
                    artEntry = null;
                    thumbSize = 0;
                }
                if (artEntry != null) {
                    // Writes into the returned entry itself, so the size goes with it into
                    // loadArt.
                    artEntry.targetSize = thumbSize;
                } else {
                    artEntry = null;
                }
            } else {
                artEntry = null;
            }
        } else {
            viewModelTitle = null;
            viewModelDuration = null;
            artEntry = null;
            viewModelSubtitle = null;
            durationVisibility = View.VISIBLE;
            titleVisibility = View.VISIBLE;
        }
        if ((dirtyFlags & 0x501) != 0) {
            this.titleText.setVisibility(titleVisibility);
        }
        if ((dirtyFlags & 0x601) != 0) {
            TextViewBindingAdapter.setText(this.titleText, viewModelTitle);
        }
        if ((dirtyFlags & 0x441) != 0) {
            this.durationText.setVisibility(durationVisibility);
        }
        if ((dirtyFlags & 0x481) != 0) {
            TextViewBindingAdapter.setText(this.durationText, viewModelDuration);
        }
        if ((dirtyFlags & 0x411) != 0) {
            TrackViewModel.loadArt(this.artImage, artEntry);
        }
        // Only invalidateAll sets 0x400, so the listeners are attached only on passes that follow
        // it.
        if ((dirtyFlags & 0x400) != 0) {
            this.rootLayout.setOnClickListener(this.clickListener);
            this.rootLayout.setOnLongClickListener(this.longClickListener);
        }
        if ((dirtyFlags & 0x421) != 0) {
            TextViewBindingAdapter.setText(this.subtitleText, viewModelSubtitle);
        }
    }

    /**
     * The click listener (id 1) ends here, and sourceId is not checked. The model and item are
     * read at click time, and the click is dropped if no model is set.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId, View sourceView) {
        // localize variables for thread safety
        TrackViewModel viewModel = this.viewModel;
        TrackItem item = this.item;

        boolean viewModelNonNull = (viewModel != null);
        if (viewModelNonNull) {
            viewModel.onItemClick(sourceView, item);
        }
    }

    /**
     * The long-click listener (id 2) ends here; it returns the model's answer, or false when no
     * model is set.
     */
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId, View sourceView) {
        // localize variables for thread safety
        TrackViewModel viewModel = this.viewModel;
        TrackItem item = this.item;

        boolean viewModelMethod = false;
        boolean viewModelNonNull = (viewModel != null);
        if (viewModelNonNull) {
            viewModelMethod = viewModel.onItemLongClick(sourceView, item);
        }
        return viewModelMethod;
    }

}
