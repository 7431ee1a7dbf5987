// Stand-in for the host program, not the real one: it enables the plug-in the way the host does,
// serves its REST resources on localhost and publishes the events typed on standard input.
package host;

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
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;

/**
 * Usage: StandInHost [PORT], or -Dport=PORT; 2990 by default. Input lines:
 * issue KEY|- TYPE [COMMENT_ID|-] [WORKLOG_ID|-], link created|deleted SOURCE_KEY|- DEST_KEY|-,
 * sprint created|updated|deleted|started|closed SPRINT_ID.
 */
public class StandInHost {
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 2990);

        EventPublisher publisher = new EventPublisher();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("eventPublisher", publisher);
        context.scan("onepoint.projects.plugin.jira.rest");
        context.refresh();

        Element rest = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(StandInHost.class.getResourceAsStream("/atlassian-plugin.xml"))
                .getElementsByTagName("rest").item(0);
        ResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().addAll(context.getBeansWithAnnotation(Path.class).values());
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        // The real host serves plug-in REST resources at /rest/PATH/VERSION under its own base
        // URL, which may include a context path; this stub uses the bare localhost root instead.
        String uri = "http://localhost:" + port + "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/";
        HttpServer server = HttpServerFactory.create(uri, config);
        server.start();
        System.out.println("Serving " + uri + "; type events, end the input to stop");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                // Here a listener's exception surfaces as the IllegalStateException thrown by the
                // stub publisher, and a line that does not parse surfaces as an
                // IllegalArgumentException or a NumberFormatException; in each case the line is
                // skipped.
                publisher.publish(event(line.trim().split("\\s+")));
            } catch (RuntimeException e) {
                System.err.println("Skipped '" + line + "': " + e);
            }
        }
        context.close();
        server.stop(0);
        System.out.println("End of input: plug-in disabled, server stopped");
    }

    private static Object event(String[] words) {
        if (words[0].equals("issue") && words.length >= 3 && words.length <= 5) {
            return new IssueEvent(issue(words[1]), Long.valueOf(words[2]), id(words, 3), id(words, 4));
        }
        if (words[0].equals("link") && words.length == 4) {
            IssueLink link = new IssueLink(issue(words[2]), issue(words[3]));
            if (words[1].equals("created")) {
                return new IssueLinkCreatedEvent(link);
            }
            if (words[1].equals("deleted")) {
                return new IssueLinkDeletedEvent(link);
            }
        }
        if (words[0].equals("sprint") && words.length == 3) {
            WithId sprint = id(words, 2);
            switch (words[1]) {
                case "created": return new SprintCreatedEvent(sprint);
                case "updated": return new SprintUpdatedEvent(sprint);
                case "deleted": return new SprintDeletedEvent(sprint);
                case "started": return new SprintStartedEvent(sprint);
                case "closed": return new SprintClosedEvent(sprint);
            }
        }
        throw new IllegalArgumentException("no such event, or wrong number of words");
    }

    private static Issue issue(String key) {
        return key.equals("-") ? null : () -> key;
    }

    /** The id in words[index] as a WithId, or null when absent or '-'. */
    private static WithId id(String[] words, int index) {
        if (words.length <= index || words[index].equals("-")) {
            return null;
        }
        Long id = Long.valueOf(words[index]);
        return () -> id;
    }
}
