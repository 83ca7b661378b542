package com.dalsaria.melt;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class BlockTest extends Harness {

    private static String blockLabel(ListView list) {
        return ((Button) row(list, 0).findViewById(R.id.button_block)).getText().toString();
    }

    @Test
    public void blocksAndUnblocksFromTheThread() throws Exception {
        Map<String, Object> me = signup("ned", "+15551230040");
        Map<String, Object> oli = signup("oli", "+15551230041");
        message(oli, me, "are you there");
        MessageThreadActivity thread = openThread(openFeed("ned"), 0);
        ListView list = threadList(thread);
        assertEquals(text(R.string.button_block), blockLabel(list));

        row(list, 0).findViewById(R.id.button_block).performClick();
        waitFor(() -> blockLabel(list).equals(text(R.string.button_unblock)));
        try {
            message(oli, me, "hello?");
            fail("a blocked user's message arrived");
        } catch (RuntimeException refused) {
            // The server refuses it.
        }

        row(list, 0).findViewById(R.id.button_block).performClick();
        waitFor(() -> blockLabel(list).equals(text(R.string.button_block)));
        message(oli, me, "hello again");
    }
}
