// Stand-in for the host's API, written from what the plug-in calls; the host has the real one.
package com.atlassian.jira.issue;

public interface Issue {
    String getKey();
}
