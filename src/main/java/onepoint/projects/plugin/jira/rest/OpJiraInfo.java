package onepoint.projects.plugin.jira.rest;

import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="jiraInfo")
@XmlAccessorType(XmlAccessType.NONE)
public class OpJiraInfo {
	@XmlElement
	private Long startup;

	@XmlElement
	private long firstId; // first event in circular buffer

	@XmlElement
	private long lastId; // most recent event in circular buffer

	@XmlElement
	private String pluginVersion;

	@XmlElement
	private long serverTime;

	@XmlElement
	private String serverTimeZone;

	public OpJiraInfo(Long startup, long firstId, long lastId) {
		super();
		this.startup = startup;
		this.firstId = firstId;
		this.lastId = lastId;
		this.pluginVersion = OpConnector.VERSION;
        this.serverTime = System.currentTimeMillis();
        // getDisplayName(true, ...) gives the daylight-saving variant of the zone name.
        this.serverTimeZone = Calendar.getInstance().getTimeZone().getDisplayName(true, TimeZone.SHORT);
	}
}
