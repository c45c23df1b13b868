package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Twitter21154Test {
    private Twitter21154 screen;

    @Before
    public void startServer() throws Exception {
        Class.forName("LocalServer").getMethod("start").invoke(null);
    }

    /** Opens the screen from the home screen, as a user does, and waits for its first load. */
    private Twitter21154 open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(Twitter21154.class, intent).setup().visible().get();
        waitFor(() -> !screen.isLoading);
        return screen;
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheListsTweetsWithNameDateAndAvatar() {
        open();
        assertEquals(20, screen.adapter.getItemCount());
        assertEquals(1026, screen.adapter.getTweet(0).getStatusId());
        View row = row(0);
        assertEquals("Harbour News", text(row, R.id.twitter_name));
        assertEquals("@harbour_news", text(row, R.id.twitter_screenname));
        assertEquals("Trains run every 15 minutes today.", text(row, R.id.twitter_description));
        assertEquals("37 minutes ago", text(row, R.id.twitter_date));
        ImageView avatar = row.findViewById(R.id.thumbnail);
        waitFor(() -> avatar.getDrawable() != null);
    }
}
