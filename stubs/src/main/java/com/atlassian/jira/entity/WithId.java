// Stand-in for the host's API, written from what the plug-in calls; the host has the real one.
package com.atlassian.jira.entity;

public interface WithId {
    Long getId();
}
