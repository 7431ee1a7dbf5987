/*
 * Exposes OpConnector as two JSON GET resources that delegate directly: /events/{previousId}
 * returns buffered events after that id, and /info reports the buffer's id range and start-up
 * time.
 */
package onepoint.projects.plugin.jira.rest;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/")
public class OpConnectorRestHandler {
	private OpConnector opConnector;

	@Inject
	public OpConnectorRestHandler(OpConnector opConnector) {
		this.opConnector = opConnector;
	}
	
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/events/{previousId}")
	public Response getEvents(@PathParam("previousId") Long previousId) {
		// A client passes the last id it received and gets at most 1000 newer events, plus a count
		// of those still waiting.
		return opConnector.getEvents(previousId);
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/info")
	public Response getInfo() {
		return opConnector.getInfo();
	}
}
