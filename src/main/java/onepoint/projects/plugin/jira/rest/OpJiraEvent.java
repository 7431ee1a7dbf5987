/*
 * Holds one buffered change notice, built only through the two factories, which tag it as an issue
 * or a sprint event. JAXB writes just the annotated fields, under short element names.
 */
package onepoint.projects.plugin.jira.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="jiraEvent")
@XmlAccessorType(XmlAccessType.NONE)
public class OpJiraEvent {

    /**
     * Written as element c, so a reader can tell whether k holds an issue key or a sprint id.
     */
    static long EVT_CLASS_ISSUE_EVENT  = 1;
    static long EVT_CLASS_SPRINT_EVENT = 2;

    public static OpJiraEvent createIssueEvent(String issueKey, Long eventType, Long commentId, Long worklogId) {
        return new OpJiraEvent(EVT_CLASS_ISSUE_EVENT, issueKey, eventType, commentId, worklogId);
    }

    /**
     * The sprint id goes into the issueKey field, and the comment and worklog ids stay null.
     */
    public static OpJiraEvent createSprintEvent(String sprintId, Long eventType) {
        return new OpJiraEvent(EVT_CLASS_SPRINT_EVENT, sprintId, eventType, null, null);
    }

    @XmlElement(name="c")
	private long eventClassId;

    @XmlElement(name="k")
	private String issueKey;

	@XmlElement(name="t")
	private long eventType;

	@XmlElement(name="ic")
	private Long commentId;

	@XmlElement(name="iw")
	private Long worklogId;

	/**
	 * Lets JAXB create an instance by reflection.
	 */
	@SuppressWarnings("unused")
	private OpJiraEvent() { }
	
	private OpJiraEvent(long eventClassId, String issueKey, Long eventType, Long commentId, Long worklogId) {
	    super();
        this.eventClassId = eventClassId;
	    this.issueKey = issueKey;
	    // The field is a primitive long, so a null event type is stored as 0.
	    this.eventType = (null != eventType ? eventType.longValue() : 0);
	    this.commentId = commentId;
	    this.worklogId = worklogId;
	}
}
