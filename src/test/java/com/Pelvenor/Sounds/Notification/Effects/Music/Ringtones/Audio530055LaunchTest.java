/*
 * Launches the screen under Robolectric, checks that the list rows show the three bundled tracks
 * in order, and prints a text picture of the screen. describe builds that picture from the action
 * bar title, each laid-out row's title and status, and a depth-first walk of the controls bar. The
 * playback test reuses describe to look for fragments of this text.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app from its launcher intent and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio530055LaunchTest {

    @Test
    public void startsAndListsTheBundledTracksByTitle() throws Exception {
        Audio530055 activity = new Host().launch().get();

        List<String> rows = new ArrayList<>();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Reads only the rows that the RecyclerView has attached as children, so the check sees
        // what is laid out, in child order.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Beep", "Chime", "Buzz"), rows);

        System.out.println(describe(activity));
    }

    /**
     * The title, each list row and the texts of the controls bar, one per line.
     */
    static String describe(Audio530055 activity) {
        StringBuilder screen = new StringBuilder("Title: " + activity.getSupportActionBar().getTitle() + "\n");
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            screen.append("Row ").append(i + 1).append(": ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText());
            CharSequence status = ((TextView) row.findViewById(R.id.row_status)).getText();
            // An empty status adds nothing, so an idle row reads "Row 2: Chime" followed by a
            // newline. The playback test relies on this to match "Row 1: Beep\n" as a row that is
            // not playing.
            if (status.length() > 0) {
                screen.append(" [").append(status).append("]");
            }
            screen.append("\n");
        }
        screen.append("Controls:");
        appendTexts(activity.findViewById(R.id.music_controls), screen);
        return screen.toString();
    }

    /**
     * Skips a view that is not VISIBLE, together with all of its children, so a hidden Play or
     * Pause button leaves no text. Text views add their text in quotes and image buttons their
     * content description in brackets. The TextView test comes first, so any Button subclass
     * prints as quoted text.
     */
    private static void appendTexts(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            screen.append(" \"").append(((TextView) view).getText()).append("\"");
        } else if (view instanceof ImageButton) {
            screen.append(" [").append(view.getContentDescription()).append("]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), screen);
            }
        }
    }
}
