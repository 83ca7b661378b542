package com.dalsaria.melt.events;

import com.squareup.otto.Bus;

/**
 * The one process-wide Otto bus. Handlers run in registration order, which the services rely on:
 * AuthService registers first, so the user is set before the others handle a login.
 */
public class EventBus {
    private static final Bus sBus = new Bus();

    public static Bus getInstance() {
        return sBus;
    }
}
