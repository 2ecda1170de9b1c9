/*
 * Cleans every path parameter, query parameter and header value of an incoming request before
 * JAX-RS resource matching, because the filter is registered as a pre-matching provider. filter
 * gathers the three maps from the request context and hands each to multivaluedMapCleaner, which
 * swaps each value for the result of XssFilterUtil.stripXss.
 */
package com.huawei.hetu.sqlengine.server.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

/**
 * For security, it's mandatory to filter XSS attack strings in JaxRs Http parameters.
 */
@Provider
@PreMatching
public class JaxRsXssFilter
        implements ContainerRequestFilter
{
    @Override
    public void filter(ContainerRequestContext containerRequestContext)
    {
        if (containerRequestContext == null) {
            return;
        }
        // Path and query parameters come from UriInfo, so they are skipped when it is null, but
        // headers are cleaned either way.
        if (containerRequestContext.getUriInfo() != null) {
            multivaluedMapCleaner(containerRequestContext.getUriInfo().getPathParameters());
            multivaluedMapCleaner(containerRequestContext.getUriInfo().getQueryParameters());
        }

        multivaluedMapCleaner(containerRequestContext.getHeaders());
    }

    private void multivaluedMapCleaner(MultivaluedMap<String, String> paramMap)
    {
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<String>> entry : paramMap.entrySet()) {
            List<String> values = entry.getValue();
            // Each entry gets a new list built in the original value order, and setValue then
            // writes it back over the old list.
            List<String> cleanValues = new ArrayList<>(values.size());
            for (String value : values) {
                cleanValues.add(XssFilterUtil.stripXss(value));
            }
            entry.setValue(cleanValues);
        }
    }
}
