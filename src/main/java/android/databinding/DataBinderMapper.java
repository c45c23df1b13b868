/*
 * Maps layout resource ids to binding objects and view tags back to layout ids. getDataBinder
 * builds the binding for the id of an inflated layout. getLayoutId turns a root view's tag of the
 * form "layout/<name>_0" into that id. Both work by comparing against each known layout in turn
 * and fall through to null or 0 when nothing matches.
 */
package android.databinding;

import android.view.View;

import com.mivorio.dev128364.app129234.R;
import com.mivorio.dev128364.app129234.binding.GuidedItemAltBinding;
import com.mivorio.dev128364.app129234.binding.GuidedItemBinding;
import com.mivorio.dev128364.app129234.binding.HomeLayoutBinding;
import com.mivorio.dev128364.app129234.binding.MainLayoutBinding;
import com.mivorio.dev128364.app129234.binding.PlayerLayoutBinding;
import com.mivorio.dev128364.app129234.binding.SettingsLayoutBinding;

/** What the data-binding compiler would generate: maps the app's binding layouts to their binding classes. */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 21;

    /**
     * The layout ids are tested one after another. Three row layouts share GuidedItemBinding, so
     * audio_list_row_radio263006, for example, gets the same binding class as the other two rows.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.home_layout) {
            return new HomeLayoutBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.settings_layout) {
            return new SettingsLayoutBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.audio_list_row_radio263005 || layoutId == R.layout.audio_list_row_radio263006
                || layoutId == R.layout.audio_list_row_radio263007) {
            return new GuidedItemBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.main_layout) {
            return new MainLayoutBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.player_layout) {
            return new PlayerLayoutBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.guided_item_alt) {
            return new GuidedItemAltBinding(bindingComponent, view);
        }
        // A layout id not listed above gets no binding.
        return null;
    }

    /**
     * The variant for a layout with several root views always returns null, so no layout here is
     * bound that way.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Only an exact match counts: "layout/player_layout_0" gives R.layout.player_layout. Because
     * equals is called on the literal, a null tag reaches the end and returns 0 rather than
     * throwing.
     */
    int getLayoutId(String tag) {
        if ("layout/home_layout_0".equals(tag)) {
            return R.layout.home_layout;
        }
        if ("layout/settings_layout_0".equals(tag)) {
            return R.layout.settings_layout;
        }
        if ("layout/audio_list_row_radio263005_0".equals(tag)) {
            return R.layout.audio_list_row_radio263005;
        }
        if ("layout/audio_list_row_radio263006_0".equals(tag)) {
            return R.layout.audio_list_row_radio263006;
        }
        if ("layout/audio_list_row_radio263007_0".equals(tag)) {
            return R.layout.audio_list_row_radio263007;
        }
        if ("layout/main_layout_0".equals(tag)) {
            return R.layout.main_layout;
        }
        if ("layout/player_layout_0".equals(tag)) {
            return R.layout.player_layout;
        }
        if ("layout/guided_item_alt_0".equals(tag)) {
            return R.layout.guided_item_alt;
        }
        // 0 marks an unknown tag; Android never assigns 0 as a resource id.
        return 0;
    }

    /**
     * Always null; no binding variable ids are named.
     */
    String convertBrIdToString(int id) {
        return null;
    }
}
