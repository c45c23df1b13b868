package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the radio and podcast screen tests share: the bound audio services, the home screen and the system's part in running services. */
public abstract class AudioScreenTestBase {
    protected Application app;
    protected ServiceController<AudioService> audio;
    protected ServiceController<AudioCacheService> cache;

    @Before
    public void bindAudioServices() throws Exception {
        // Looked up by name because a class in the default package can't be imported from a named
        // package.
        Class.forName("LocalServer").getMethod("start").invoke(null);
        app = RuntimeEnvironment.getApplication();
        resetLocalBroadcasts();
        // The cache service keeps its index maps in a static table, which outlives a test.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        // Cleared so the service builds its maps again for this test.
        maps.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 600000 ms (ten minute) length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Binds return the services built above, so screens and tests act on the same instances.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        // The cache service is bound only for this exact START intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev128364.app129234.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /** The support library's LocalBroadcastManager is a static that outlives a test, with the receivers of its services and screens. */
    static void resetLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Opens the screen from its row of the home list, as a tap there does. */
    protected <T extends Activity> T open(Class<T> screen) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        // The screen's simple name must be in activity_000_classes; its index is its row in the
        // home list.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getSimpleName());
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** Plays the system's part: runs the services the app started, in order; returns their actions. */
    protected List<String> runStartedServices() throws Exception {
        List<String> actions = new ArrayList<>();
        idle();
        // Idles after each service so its posted work runs and the services it starts join the
        // queue; stops when none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            actions.add(intent.getAction());
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (service == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                // Other services are built fresh and run through onHandleIntent on this thread.
                Object worker = Robolectric.buildService(service.asSubclass(Service.class), intent).create().get();
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            }
        }
        return actions;
    }

    /** Chooses the context-menu entry of group on the row, as a long press and a tap do. */
    protected static void contextMenu(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group is chosen.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context-menu group " + group);
    }

    /** Waits for the track-info task's result and returns the info dialog. */
    protected static Dialog awaitInfoDialog() throws InterruptedException {
        // 200 rounds of 20 ms give the background task about four seconds.
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measured and laid out at 480 by 1600 so the rows exist; position counts only rows that
        // fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }
}
