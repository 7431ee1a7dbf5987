// Stand-in for the host's API, written from what the plug-in calls; the host has the real one.
package com.atlassian.greenhopper.api.events.sprint;

public class SprintStartedEvent extends SprintEvent {
    public SprintStartedEvent(Object sprint) {
        super(sprint);
    }
}
