// Stand-in for the host's API, written from what the plug-in calls; the host has the real one.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.entity.WithId;
import com.atlassian.jira.issue.Issue;

public class IssueEvent {
    private final Issue issue;
    private final Long eventTypeId;
    private final WithId comment;
    private final WithId worklog;

    public IssueEvent(Issue issue, Long eventTypeId, WithId comment, WithId worklog) {
        this.issue = issue;
        this.eventTypeId = eventTypeId;
        this.comment = comment;
        this.worklog = worklog;
    }

    public Issue getIssue() {
        return issue;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public WithId getComment() {
        return comment;
    }

    public WithId getWorklog() {
        return worklog;
    }
}
