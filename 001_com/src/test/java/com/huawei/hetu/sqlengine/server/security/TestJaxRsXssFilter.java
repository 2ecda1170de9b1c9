/*
 * Checks the markup-stripping rules through a running server, whose echo endpoint returns the
 * query value and X-Echo header it received, and by calling stripXss directly on crafted inputs.
 */
package com.huawei.hetu.sqlengine.server.security;

import com.huawei.hetu.sqlengine.server.ServerProcess;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.Test;

import static com.huawei.hetu.sqlengine.server.ServerProcess.get;
import static com.huawei.hetu.sqlengine.server.security.XssFilterUtil.stripXss;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TestJaxRsXssFilter
{
    @Test(timeout = 120_000)
    public void testAttackStringsStrippedBeforeResourceReadsThem()
            throws Exception
    {
        try (ServerProcess server = new ServerProcess(Map.of(), Map.of())) {
            assertTrue(server.output(), server.isStarted());
            HttpClient client = HttpClient.newHttpClient();
            String body = echo(client, server.listener("http"), "<script>alert(1)</script>bob", "<img src=x onerror=alert(1)>ann");
            // The body has the form query=..., newline, header=...; the script block vanishes from
            // the query entirely, while the image tag loses its brackets and handler but keeps the
            // trailing name.
            assertTrue(body, body.startsWith("query=bob\nheader=") && body.contains("ann"));
            for (String attack : new String[] {"<", ">", "script", "onerror", "alert"}) {
                assertTrue(body, !body.contains(attack));
            }
            // Commas, digits, parentheses and a percent sign pass through unchanged.
            assertEquals("query=plain text, 42%\nheader=Ann Smith (admin)\n", echo(client, server.listener("http"), "plain text, 42%", "Ann Smith (admin)"));
        }
    }

    @Test
    public void testStripXssRules()
    {
        assertNull(stripXss(null));
        assertEquals("select 1 from t where a = 'x'", stripXss("select 1 from t where a = 'x'"));

        assertEquals("bob", stripXss("<script>alert(1)</script>bob"));
        // Script tags match in any case, with attributes, across newlines and with a space before
        // the closing bracket, and their content goes too.
        assertEquals("ab", stripXss("a<SCRIPT type=\"text/javascript\">\nsteal()\n</script >b"));
        assertEquals("x", stripXss("<script src=//evil>x"));

        // Only the javascript: prefix and the brackets are removed here; alert(1) itself stays.
        assertEquals("a href=alert(1)", stripXss("<a href=javascript:alert(1)>"));
        assertEquals("msgbox", stripXss("VBScript :msgbox"));

        assertEquals("img src=x ann", stripXss("<img src=x onerror=alert(1)>ann"));
        assertEquals("div x", stripXss("<div onMouseOver = \"go()\">x"));
        // A quoted handler value is removed whole, even with a space inside, leaving the space
        // before it.
        assertEquals("b ", stripXss("b onload='a b'"));

        assertEquals("x", stripXss("eval(document.cookie)x"));
        assertEquals("width: ", stripXss("width: expression(alert(1))"));

        // A lone bracket is dropped, leaving the spaces on both sides.
        assertEquals("a  b", stripXss("a < b"));
        // Removing the inner tag leaves the text "<script>" behind, and bracket removal then
        // leaves only the word.
        assertEquals("script", stripXss("<scr<script>ipt>"));
        // Removing the inner prefix exposes another, which is removed as well, leaving nothing.
        assertEquals("", stripXss("jajavascript:vascript:"));
    }

    private static String echo(HttpClient client, URI server, String query, String header)
            throws Exception
    {
        // URL-encoding as UTF-8 lets brackets, spaces and the percent sign reach the server
        // intact.
        HttpResponse<String> response = get(client, server.resolve("/v1/echo?value=" + URLEncoder.encode(query, UTF_8)), header);
        assertEquals(response.body(), 200, response.statusCode());
        return response.body();
    }
}
