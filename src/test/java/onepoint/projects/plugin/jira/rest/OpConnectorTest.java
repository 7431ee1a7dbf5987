/*
 * Tests the connector by wiring a stub EventPublisher into an OpConnector and an
 * OpConnectorRestHandler, publishing stub host events, and checking the JSON trees that the
 * handler's responses turn into. JUnit makes a new instance for each test, so every test starts
 * with a fresh publisher, connector and empty event record. Events go in only through
 * publisher.publish, and they come out only through handler.getEvents and handler.getInfo.
 */
package onepoint.projects.plugin.jira.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.greenhopper.api.events.sprint.SprintClosedEvent;
import com.atlassian.greenhopper.api.events.sprint.SprintCreatedEvent;
import com.atlassian.greenhopper.api.events.sprint.SprintDeletedEvent;
import com.atlassian.greenhopper.api.events.sprint.SprintStartedEvent;
import com.atlassian.greenhopper.api.events.sprint.SprintUpdatedEvent;
import com.atlassian.jira.entity.WithId;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent;
import com.atlassian.jira.event.issue.link.IssueLinkDeletedEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.link.IssueLink;

import java.util.TimeZone;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;

/** Joins the classes as the host does and reads the JSON that the REST layer writes. */
public class OpConnectorTest {
    private final EventPublisher publisher = new EventPublisher();
    private final OpConnector connector = new OpConnector(publisher);
    private final OpConnectorRestHandler handler = new OpConnectorRestHandler(connector);
    /**
     * locateMapper hands back the mapper that this provider would use for a JSON response, so
     * entities are serialised here as the REST layer would serialise them.
     */
    private final ObjectMapper mapper =
            new JacksonJaxbJsonProvider().locateMapper(Object.class, MediaType.APPLICATION_JSON_TYPE);

    @Before
    public void enable() throws Exception {
        connector.init();
    }

    private JsonNode json(Response response) throws Exception {
        // Round-tripping the entity through a JSON string lets tests inspect the wire form, where
        // fields that were not written are simply missing, as the final check of the paging test
        // relies on.
        return mapper.readTree(mapper.writeValueAsString(response.getEntity()));
    }

    private void assertEvents(String expected, long previousId) throws Exception {
        // Tree equality ignores field order inside each object but not element order, and any
        // extra field on a record makes the assertion fail.
        assertEquals(mapper.readTree(expected), json(handler.getEvents(previousId)).get("events"));
    }

    private void publishIssueEvents(int from, int to) {
        for (int n = from; n <= to; n++) {
            String key = "I-" + n;
            // The key is copied per iteration because the lambda needs an effectively final value;
            // with no comment or worklog, each record expects only c, k and t 2.
            publisher.publish(new IssueEvent(() -> key, EventType.ISSUE_UPDATED_ID, null, null));
        }
    }

    @Test
    public void issueEventsAreRecordedAndThoseWithoutIssueIgnored() throws Exception {
        // Expected output: c is 1 for issue records, t repeats the event type id, and ic and iw
        // appear only when a comment or worklog id is given; the event with a null issue yields no
        // record.
        publisher.publish(new IssueEvent(() -> "PRJ-1", EventType.ISSUE_CREATED_ID, () -> 10L, () -> 20L));
        publisher.publish(new IssueEvent(null, EventType.ISSUE_UPDATED_ID, null, null));
        publisher.publish(new IssueEvent(() -> "PRJ-2", EventType.ISSUE_UPDATED_ID, null, null));
        assertEvents("[{\"c\":1,\"k\":\"PRJ-1\",\"t\":1,\"ic\":10,\"iw\":20},{\"c\":1,\"k\":\"PRJ-2\",\"t\":2}]", 0);
    }

    @Test
    public void linkEventsUpdateSourceAndDestination() throws Exception {
        publisher.publish(new IssueLinkCreatedEvent(new IssueLink(() -> "A-1", () -> "B-1")));
        publisher.publish(new IssueLinkDeletedEvent(new IssueLink(() -> "A-2", () -> "B-2")));
        publisher.publish(new IssueLinkCreatedEvent(new IssueLink(null, () -> "B-3")));
        // Both link created and link deleted yield t 2 records for source then destination, and a
        // null end is skipped, so the third link adds only B-3.
        assertEvents("[{\"c\":1,\"k\":\"A-1\",\"t\":2},{\"c\":1,\"k\":\"B-1\",\"t\":2},"
                + "{\"c\":1,\"k\":\"A-2\",\"t\":2},{\"c\":1,\"k\":\"B-2\",\"t\":2},{\"c\":1,\"k\":\"B-3\",\"t\":2}]", 0);
    }

    @Test
    public void sprintEventsCarrySprintIdAndType() throws Exception {
        WithId sprint = () -> 42L;
        publisher.publish(new SprintCreatedEvent(sprint));
        publisher.publish(new SprintUpdatedEvent(sprint));
        publisher.publish(new SprintDeletedEvent(sprint));
        publisher.publish(new SprintStartedEvent(sprint));
        publisher.publish(new SprintClosedEvent(sprint));
        publisher.publish(new SprintClosedEvent(new Object()));
        // Sprint records use c 2 with the sprint id as the string k, and t runs 1, 2, 8, 7, 5, the
        // same numbers as the issue created, updated, deleted, reopened and closed type ids; a
        // sprint that is not a WithId keeps t but has no k.
        assertEvents("[{\"c\":2,\"k\":\"42\",\"t\":1},{\"c\":2,\"k\":\"42\",\"t\":2},{\"c\":2,\"k\":\"42\",\"t\":8},"
                + "{\"c\":2,\"k\":\"42\",\"t\":7},{\"c\":2,\"k\":\"42\",\"t\":5},{\"c\":2,\"t\":5}]", 0);
    }

    @Test
    public void eventsArePagedAndOldestSegmentIsDropped() throws Exception {
        publishIssueEvents(1, 2500);
        // previousId 0 asks for everything: a page holds 1000 records starting at id 1, and
        // moreEvents is 2500 minus 1000, which is 1500.
        JsonNode page = json(handler.getEvents(0L));
        assertEquals(1, page.get("startId").asLong());
        assertEquals(1500, page.get("moreEvents").asLong());
        assertEquals(1000, page.get("events").size());
        assertEquals("I-1", page.get("events").get(0).get("k").asText());

        page = json(handler.getEvents(2000L));
        assertEquals(0, page.get("moreEvents").asLong());
        assertEquals(500, page.get("events").size());
        assertEquals("I-2001", page.get("events").get(0).get("k").asText());

        // Asking past the last id gives startId 2500 and moreEvents 0 with no events field at all.
        page = json(handler.getEvents(2500L));
        assertEquals(2500, page.get("startId").asLong());
        assertEquals(0, page.get("moreEvents").asLong());
        assertFalse(page.has("events"));

        publishIssueEvents(2501, 11500);
        // After 11500 records ids 1 to 1000 are gone, so a request from 0 starts at 1001.
        page = json(handler.getEvents(0L));
        assertEquals(1001, page.get("startId").asLong());
        assertEquals("I-1001", page.get("events").get(0).get("k").asText());
        page = json(handler.getEvents(10000L));
        assertEquals("I-10001", page.get("events").get(0).get("k").asText());
        assertEquals("I-11000", page.get("events").get(999).get("k").asText());
        assertEquals("I-11500", json(handler.getEvents(11499L)).get("events").get(0).get("k").asText());
    }

    @Test
    public void infoGivesIdRangeAndVersion() throws Exception {
        publishIssueEvents(1, 3);
        JsonNode info = json(handler.getInfo());
        assertEquals(1, info.get("firstId").asLong());
        assertEquals(3, info.get("lastId").asLong());
        assertEquals("3.1.5", info.get("pluginVersion").asText());

        // This zone keeps standard time all year.
        TimeZone zone = TimeZone.getTimeZone("America/Phoenix"), saved = TimeZone.getDefault();
        TimeZone.setDefault(zone);
        try {
            // The default zone is JVM-wide, so the finally block restores it to keep other tests
            // unaffected.
            assertEquals(zone.getDisplayName(false, TimeZone.SHORT), json(handler.getInfo()).get("serverTimeZone").asText());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void destroyedConnectorRecordsNoEvents() throws Exception {
        connector.destroy();
        publishIssueEvents(1, 1);
        // lastId 0 shows that nothing was recorded after destroy.
        assertEquals(0, json(handler.getInfo()).get("lastId").asLong());
    }
}
