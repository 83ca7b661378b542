/*
 * Posts twice from one account, logs in as that account, and waits for the newer caption to appear
 * on the match screen.
 */
package com.dalsaria.melt;

import org.junit.Test;

import java.util.Map;

public class LastPostTest extends Harness {

    @Test
    public void showsTheUsersLastPostBehindTheMatchButton() throws Exception {
        Map<String, Object> account = signup("rita", "+15551230018");
        post(account, 0, "first");
        post(account, 0, "second");
        MatchActivity match = login("rita");
        waitFor(() -> findText(match.getWindow().getDecorView(), "second") != null);
    }
}
