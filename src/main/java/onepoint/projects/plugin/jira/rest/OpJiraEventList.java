package onepoint.projects.plugin.jira.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="jiraEvents")
@XmlAccessorType(XmlAccessType.NONE)
public class OpJiraEventList {
	@XmlElement
	private Long startup; // server setting: a start-up time stamp of the event list

	@XmlElement
	private Long startId; // first event in list, always returned

	@XmlElement
	private Long moreEvents; // if we do not publish all events in one call (list), this should indicate remaining events

	@XmlElement
	private List<OpJiraEvent> events; // the list of events, lowest numerical id first.

	@SuppressWarnings("unused")
	private OpJiraEventList() {
		super();
	}

	public OpJiraEventList(Long startup, Long startId, Long moreEvents, List<OpJiraEvent> events) {
		super();
		this.startup = startup;
		this.startId = startId;
		this.moreEvents = moreEvents;
		this.events = events;
	}
}
