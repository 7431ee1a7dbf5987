// Stand-in for the host's API, written from what the plug-in calls; the host has the real one.
package com.atlassian.greenhopper.api.events.sprint;

public class SprintUpdatedEvent extends SprintEvent {
    public SprintUpdatedEvent(Object sprint) {
        super(sprint);
    }
}
