// Stand-in for the host's API, written from what the plug-in calls; the host has the real one.
package com.atlassian.greenhopper.api.events.sprint;

public class SprintEvent {
    private final Object sprint;

    /** The host hands in a sprint that is a WithId. */
    public SprintEvent(Object sprint) {
        this.sprint = sprint;
    }

    public Object getSprint() {
        return sprint;
    }
}
