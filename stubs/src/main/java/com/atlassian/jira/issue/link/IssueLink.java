// Stand-in for the host's API, written from what the plug-in calls; the host has the real one.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

public class IssueLink {
    private final Issue sourceObject;
    private final Issue destinationObject;

    public IssueLink(Issue sourceObject, Issue destinationObject) {
        this.sourceObject = sourceObject;
        this.destinationObject = destinationObject;
    }

    public Issue getSourceObject() {
        return sourceObject;
    }

    public Issue getDestinationObject() {
        return destinationObject;
    }
}
