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
        // The zone name is the daylight-saving one only while daylight-saving time is in effect.
        Calendar now = Calendar.getInstance();
        this.serverTimeZone = now.getTimeZone().getDisplayName(now.getTimeZone().inDaylightTime(now.getTime()), TimeZone.SHORT);
	}
}
