package onepoint.projects.plugin.jira.rest;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.entity.WithId;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent;
import com.atlassian.jira.event.issue.link.IssueLinkDeletedEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class OpConnector {
    private static Logger LOGGER = Logger.getLogger(OpConnector.class);

	public static final String VERSION = "3.1.5";

    // Class names of the GreenHopper sprint event classes, matched by name against the event's class hierarchy
    private static final String CLS_NAME_SPRINT_EVENT         = "com.atlassian.greenhopper.api.events.sprint.SprintEvent";
    private static final String CLS_NAME_SPRINT_CLOSED_EVENT  = "com.atlassian.greenhopper.api.events.sprint.SprintClosedEvent";
    private static final String CLS_NAME_SPRINT_CREATED_EVENT = "com.atlassian.greenhopper.api.events.sprint.SprintCreatedEvent";
    private static final String CLS_NAME_SPRINT_DELETED_EVENT = "com.atlassian.greenhopper.api.events.sprint.SprintDeletedEvent";
    private static final String CLS_NAME_SPRINT_STARTED_EVENT = "com.atlassian.greenhopper.api.events.sprint.SprintStartedEvent";
    private static final String CLS_NAME_SPRINT_UPDATED_EVENT = "com.atlassian.greenhopper.api.events.sprint.SprintUpdatedEvent";

    // cache info for converting SprintEvent into Sprint
    private static Method cachedMethodForGetSprint = null;
    private static boolean cachedMethodForGetSprintTriedToLoad = false;

    private Long eventRegisterTime;
    private long firstEventId = 0;
    private long lastEventId = 0;

    // event list, internally it uses a two dimensional array and some administrative fields.

    private static final int EVENT_MAIN_NUM_SEGMENTS = 11;
    private static final int EVENT_SUB_NUM_ENTRIES   = 1000;
    private static final int EVENT_MAX_NUMBER_STORED = EVENT_MAIN_NUM_SEGMENTS * EVENT_SUB_NUM_ENTRIES;
    private static final int EVENT_MAX_RETURNED      = EVENT_SUB_NUM_ENTRIES;

    private int eventMainIdx;
    private int eventSubIdx;
    private OpJiraEvent[][]eventArray;

	@ComponentImport
	private EventPublisher eventPublisher;

	@Inject
	public OpConnector(EventPublisher eventPublisher) {
		LOGGER.debug("OpConnector: called, eventPublisher: "+eventPublisher);
		this.eventPublisher = eventPublisher;

		if (null==eventPublisher) {
			LOGGER.error("OpConnector: Did not get any event publisher!");
		}

        eventArray = new OpJiraEvent[EVENT_MAIN_NUM_SEGMENTS][EVENT_SUB_NUM_ENTRIES];
	}

	@PostConstruct
	public void init() throws Exception {
		if (eventPublisher != null) {
            synchronized (this) {
                // Indexes and the register time are set under the same lock before any event can
                // arrive through register.
                resetEventListIndexes();
				eventPublisher.register(this);
            }
		} else {
			LOGGER.error("OpConnector: Can not register event publisher!");
		}
	}

	@PreDestroy
	public void destroy() throws Exception {
		if (eventPublisher != null) {
			eventPublisher.unregister(this);
		}
	}

	/**
	 * The left value is the start id, the middle the count not yet returned, the right the events
	 * in id order.
	 */
	public Response getEvents(Long previousId) {
		Triple<Long,Long,List<OpJiraEvent>> eventListTriple = getEventList(previousId);

		return Response.ok(new OpJiraEventList(
                                eventRegisterTime,
                                eventListTriple.getLeft(),
                                eventListTriple.getMiddle(),
                                eventListTriple.getRight()
                           )
						   ).build();
	}

	public synchronized Response getInfo() {
		return Response.ok(new OpJiraInfo(eventRegisterTime, firstEventId, lastEventId)).build();
	}

	@EventListener
	public void onIssueEvent(IssueEvent issueEvent) {
		// Events without an issue are ignored. Comment and worklog ids stay null when absent.
		Long eventTypeId = issueEvent.getEventTypeId();

		// All log events have associated issues. If not something is wrong so lets ignore.
		Issue issue = issueEvent.getIssue();
		if (issue != null) {
            Long cmtId = null;
            if (issueEvent.getComment() != null) {
                cmtId = issueEvent.getComment().getId();
            }
            Long wlId = null;
            if (issueEvent.getWorklog() != null) {
                wlId = issueEvent.getWorklog().getId();
            }
            addOpJiraEvent(OpJiraEvent.createIssueEvent(issue.getKey(), eventTypeId, cmtId, wlId  ));
		}

	}


	/**
	 * publish in the same way as the issue was modified when a link is created.
	 */
	@EventListener
	public void onIssueEvent(IssueLinkCreatedEvent issueLinkEvent) {
		addIssueModifiedEvents(issueLinkEvent.getIssueLink());
	}

	/**
	 * publish in the same way as the issue was modified when a link is deleted.
	 */
	@EventListener
	public void onIssueEvent(IssueLinkDeletedEvent issueLinkEvent) {
		addIssueModifiedEvents(issueLinkEvent.getIssueLink());
	}

	/**
	 * A link change is reported as an update of both the source and destination issue, whichever
	 * of them is present.
	 */
	private void addIssueModifiedEvents(IssueLink issueLink) {
        Issue issue = null;
		if (issueLink != null) {
            issue = issueLink.getSourceObject();
            if ( issue != null) {
                addOpJiraEvent(OpJiraEvent.createIssueEvent(issue.getKey(), EventType.ISSUE_UPDATED_ID, null, null));
            }
            issue = issueLink.getDestinationObject();
            if ( issue != null) {
                addOpJiraEvent(OpJiraEvent.createIssueEvent(issue.getKey(), EventType.ISSUE_UPDATED_ID, null, null));
            }
		}
	}

    /**
     * This will be called for each Object published to the JIRA event listener.  The class hierarchy of the object
     * is collected and compared to the list of Sprint-related classes.  Sprint events are further evaluated to
     * determine the event type and an associated Sprint ID is located.
     * @param orphanEvent
     *   An object published to the JIRA Event framework.
     */
    @EventListener
    public void onPossibleSprintEvent(Object orphanEvent) {
        // This listener receives every published object. Sprint classes are matched by name, so no
        // compile-time dependency on them is needed.
        Map<String,Class<?>> classesAndInterfaces = new HashMap<String,Class<?>>();
        addAllClassesAndInterfaces(orphanEvent.getClass(), classesAndInterfaces);
        // Each matching subtype adds its own event, so one object can produce several entries.
        if (classesAndInterfaces.containsKey(CLS_NAME_SPRINT_EVENT)) {
            ensureGetSprintMethodLoaded(classesAndInterfaces);
            if (classesAndInterfaces.containsKey(CLS_NAME_SPRINT_CREATED_EVENT)) {
                addSprintEvent(orphanEvent, EventType.ISSUE_CREATED_ID);
            }
            if (classesAndInterfaces.containsKey(CLS_NAME_SPRINT_UPDATED_EVENT)) {
                addSprintEvent(orphanEvent, EventType.ISSUE_UPDATED_ID);
            }
            if (classesAndInterfaces.containsKey(CLS_NAME_SPRINT_DELETED_EVENT)) {
                addSprintEvent(orphanEvent, EventType.ISSUE_DELETED_ID);
            }
            if (classesAndInterfaces.containsKey(CLS_NAME_SPRINT_STARTED_EVENT)) {
                // Sprint start and close are reported with the issue reopened and closed type ids.
                // Creation, update and deletion map to the issue ones.
                addSprintEvent(orphanEvent, EventType.ISSUE_REOPENED_ID);
            }
            if (classesAndInterfaces.containsKey(CLS_NAME_SPRINT_CLOSED_EVENT)) {
                addSprintEvent(orphanEvent, EventType.ISSUE_CLOSED_ID);
            }
        }
    }

    /**
     * Assemble and process all the Interface and SuperClass information for the specified classs.
     * @param clazz - Class about to have its SuperClass and Interfaces added recursively.
     * @param classesAndInterfaces - MAP of clazz and it associated SuperClass and Interfaces.
     */
    private void addAllClassesAndInterfaces(Class<?> clazz, Map<String,Class<?>> classesAndInterfaces) {
        if (null == clazz) { return; }

        final String clsName = clazz.getName();
        // Interfaces can be reached along several paths, and this check visits each class only
        // once.
        if (classesAndInterfaces.containsKey(clsName)) { return; }

        classesAndInterfaces.put(clsName, clazz);
        for (Class<?> ifc : clazz.getInterfaces()) {
            addAllClassesAndInterfaces(ifc, classesAndInterfaces);
        }
        addAllClassesAndInterfaces(clazz.getSuperclass(), classesAndInterfaces);
    }

    /**
     * Get the method for obtaining the Sprint from the orphaned event.
     * @param classesAndInterfaces - MAP of Interfaces for locating SprintEvent
     */
    private static synchronized void ensureGetSprintMethodLoaded(Map<String,Class<?>> classesAndInterfaces) {
        // The lookup is tried only once per class load, under the class lock, so a concurrent
        // first sprint event waits for it. A failure leaves the method null, and later sprint
        // events are then dropped.
        if (cachedMethodForGetSprintTriedToLoad) { return; }

        cachedMethodForGetSprintTriedToLoad = true;
        final Class<?> sprintEventClass = classesAndInterfaces.get(CLS_NAME_SPRINT_EVENT);
        if (null == sprintEventClass) {
            LOGGER.warn("ensureGetSprintMethodLoaded: SprintEvent interface missing from class hierarchy");
            return;
        }

        try {
            cachedMethodForGetSprint = sprintEventClass.getMethod("getSprint");
        } catch (Throwable thr) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.warn("addSprintEvent failed", thr);
            } else {
                LOGGER.warn("addSprintEvent failed: " + thr.getMessage());
            }
        }
    }

    /**
     * Add a sprint-related event to the list OpJiraEvent entries.
     * @param orphanEvent - Object published to the JIRA Event framework.
     * @param eventId - Generic JIRA eventId to associate with the orphanEvent.
     */
    private void addSprintEvent(Object orphanEvent, Long eventId) {
        if (null == cachedMethodForGetSprint) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("addSprintEvent: no cachedMethodForGetSprint when called with event class: "
                    + (orphanEvent != null ? orphanEvent.getClass().getName() : "null"));
            }
            return;
        }
        try {
            final Object sprint = cachedMethodForGetSprint.invoke(orphanEvent);
            String sprintId = null;
            // A sprint that is not a WithId still produces an event, with a null id.
            if (sprint instanceof WithId) {
                sprintId = String.valueOf(((WithId)sprint).getId());
            }
            addOpJiraEvent(OpJiraEvent.createSprintEvent(sprintId,eventId));

        } catch (Throwable thr) {
            if (LOGGER.isDebugEnabled()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.warn("addSprintEvent failed", thr);
                } else {
                    LOGGER.warn("addSprintEvent failed: " + thr.getMessage());
                }
            }
        }
    }

    /**
     * Reset all buffer counts and indexes
     */
    private synchronized void resetEventListIndexes() {
        this.eventRegisterTime = System.currentTimeMillis();
        this.firstEventId = 1L;
        this.lastEventId = 0L;
        this.eventMainIdx = 0;
        this.eventSubIdx = 0;
    }

    /**
     * Add event to the circular buffer. When the buffer is full overwite the oldest events.
     */
    private synchronized void addOpJiraEvent(OpJiraEvent event) {
        // Ids start at 1 and increase by one per event. The slot for id n is its position counted
        // from the oldest kept segment.
        lastEventId++;
        eventArray[eventMainIdx][eventSubIdx] = event;
        eventSubIdx++;

        if (eventSubIdx>=EVENT_SUB_NUM_ENTRIES) {
            eventSubIdx = 0;
            // Reaching the segment count wraps to segment 0, which is the oldest segment, so its
            // 1000 ids are dropped and the first id moves up by 1000.
            eventMainIdx++;
            if (eventMainIdx>=EVENT_MAIN_NUM_SEGMENTS) {
                eventMainIdx = 0;
                // throw away the oldest events
                firstEventId += EVENT_SUB_NUM_ENTRIES;
            } else {
                // until the first wrap-around the first event stays at 1,
                // otherwise normal shift.
                if (firstEventId>1) {
                    // After the first wrap, moving into a new segment also overwrites the oldest
                    // one. Before that first wrap the first id stays at 1.
                    firstEventId += EVENT_SUB_NUM_ENTRIES;
                }
            }
        }
    }

    /**
     * Examine index information, determines next batch of OpJiraEvent entries, returns their starting id, number remaining, and array list.
     */
	private synchronized Triple<Long,Long,List<OpJiraEvent>> getEventList(Long previousId) {
        LOGGER.debug("first: "+firstEventId+", last: "+lastEventId+", totalMax: "+EVENT_MAX_NUMBER_STORED+", mainIdx: "+eventMainIdx+"/"+(EVENT_MAIN_NUM_SEGMENTS-1)+", subIdx: "+eventSubIdx+"/"+(EVENT_SUB_NUM_ENTRIES-1));
        // Sanity check...
        if ((lastEventId - firstEventId) > EVENT_MAX_NUMBER_STORED) {
            LOGGER.error("OpConnector: event counts are messed up, must reset event list (first: "+firstEventId+", last: "+lastEventId+", totalMax: "+EVENT_MAX_NUMBER_STORED+")");
            resetEventListIndexes();
        }

        long desiredFirst = (previousId != null ? previousId + 1 : 1L);

        // A null previousId asks from id 1. If nothing is newer, the reply echoes previousId with
        // zero remaining and a null list.
        if (lastEventId < desiredFirst) {
            return new Triple<Long, Long, List<OpJiraEvent>>(previousId, 0L, null); // no events since previousId
        }
        // If previousId is older than the buffer still holds, the reply starts at the oldest kept
        // id. The caller sees the gap through startId.
        if (firstEventId>desiredFirst) {
            desiredFirst = firstEventId;
        }
		// This offset counts from the first id still held. It is never negative, because
		// desiredFirst was raised to at least firstEventId.
		int offset = (int)(desiredFirst - firstEventId);   // offset of desiredFirst in eventArray

	    int remaining = 0;
        // Example: last=2500 and desiredFirst=1001 gives 1500. It is capped to 1000, so
        // remaining=500 and the caller asks again with previousId=2000.
        int numToReturn = (int)(lastEventId - desiredFirst) + 1;
        if (numToReturn > EVENT_MAX_RETURNED) {
            remaining = numToReturn - EVENT_MAX_RETURNED;
            numToReturn = EVENT_MAX_RETURNED;
		}

        List<OpJiraEvent> entryList = new ArrayList<OpJiraEvent>(numToReturn); // will be returned

        int retlistMainIdx = 0;
        // Once the buffer has wrapped, the oldest kept data starts in the segment after the
        // current write segment. Before that it starts in segment 0.
        if (firstEventId>1) {
            retlistMainIdx = eventMainIdx + 1; // next oldest entry after the newest
        }

        retlistMainIdx += offset / EVENT_SUB_NUM_ENTRIES; // regardless of linear offset into eventArray, ensure it wraps around.
        // Example: eventMainIdx=3 after a wrap and offset=9500 gives (4+9)%11=2, with sub index
        // 500.
        retlistMainIdx %= EVENT_MAIN_NUM_SEGMENTS;
        int retlistSubIdx = offset % EVENT_SUB_NUM_ENTRIES;

        // on every iteration we are sure that all _Main Segments and _Sub indexes in eventArray contain valid entries,
        // even if _Main contains wrapped entries
        for (int idx=0; idx<numToReturn; idx++) {
            entryList.add(eventArray[retlistMainIdx][retlistSubIdx]); // safe to use so long as it contains entries

            retlistSubIdx++;
            if (retlistSubIdx>=EVENT_SUB_NUM_ENTRIES) {
                retlistSubIdx = 0;

                retlistMainIdx++;
                if (retlistMainIdx>=EVENT_MAIN_NUM_SEGMENTS) {
                    retlistMainIdx = 0;
                }
            }
        }

		return new Triple<Long, Long, List<OpJiraEvent>>(desiredFirst, (long)remaining, entryList);
	}

}
