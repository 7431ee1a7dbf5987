// Stand-in for the host's API, written from what the plug-in calls; the host has the real one.
package com.atlassian.greenhopper.api.events.sprint;

public class SprintClosedEvent extends SprintEvent {
    public SprintClosedEvent(Object sprint) {
        super(sprint);
    }
}
