// Stand-in for one of the engine's REST resources: answers with the query parameter and header it read.
package io.braberix.server;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/v1/echo")
public class EchoResource
{
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String echo(@QueryParam("value") String value, @HeaderParam("X-Echo") String header)
    {
        return "query=" + value + "\nheader=" + header + "\n";
    }
}
