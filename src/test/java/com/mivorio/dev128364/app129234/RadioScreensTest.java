package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {
    private Application app;
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() throws Exception {
        Class.forName("LocalServer").getMethod("start").invoke(null);
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /** Opens the screen at position of the home list, as a tap there does. */
    private <T extends Activity> T open(int position, Class<T> screen) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** Plays the system's part: runs the services the app started, in order, until none is left. */
    private void runStartedServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else {
                Object manager = Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().get();
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowTitle(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return ((TextView) list.getChildAt(position).findViewById(R.id.track_row_title)).getText().toString();
    }

    @Test
    public void screensShowTheirStations() throws Exception {
        Radio263005 city = open(0, Radio263005.class);
        runStartedServices();
        RecyclerView list = city.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("City Live", rowTitle(list, 0));
        assertEquals("Station jingle", rowTitle(list, 2));

        Radio263006 jazz = open(1, Radio263006.class);
        idle();
        assertEquals(null, shadowOf(app).peekNextStartedService());
        assertEquals("Late Jazz", rowTitle((RecyclerView) jazz.findViewById(R.id.recycler), 1));

        Radio263007 news = open(2, Radio263007.class);
        runStartedServices();
        assertEquals("News Night", rowTitle((RecyclerView) news.findViewById(R.id.recycler), 1));
    }
}
