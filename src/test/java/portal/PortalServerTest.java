/*
 * Starts a PortalServer on a free port (port 0) with the data file and a new temporary upload
 * folder, then drives it over HTTP with form posts. It logs in, checks that the returned token
 * proves the same user, and fetches missed messages twice to show that fetching empties the queue.
 */
package portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

public class PortalServerTest {
    private PortalServer portal;

    @After
    public void stop() {
        portal.stop();
    }

    /**
     * Paths are relative; root() already ends in "/".
     */
    private HttpResponse<String> post(String path, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(portal.root() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Map<?, ?> json(HttpResponse<String> r) {
        return (Map<?, ?>) PortalServer.parse(r.body());
    }

    @Test
    public void loginVerifyAndMissedMessages() throws Exception {
        portal = new PortalServer(0, Paths.get("stubs/portal/portal-data.json"), Files.createTempDirectory("uploads"));
        HttpResponse<String> login = post("rpc/system/auth/", "name=ann&pwd=ann1");
        String token = (String) ((Map<?, ?>) json(login).get("data")).get("token");
        assertTrue(login.headers().firstValue("Set-Cookie").get().startsWith("connect.sid="));
        // A GET with the credentials in the query string also gets a cookie, because the server
        // reads form fields from the query as well as the body.
        assertTrue(URI.create(portal.root() + "rpc/system/auth/?name=ann&pwd=ann1").toURL().openConnection().getHeaderFields().containsKey("Set-Cookie"));

        // Names are compared upper-cased. An empty pwd means only that the token is checked
        // against the name, and the same token comes back.
        Map<?, ?> verified = json(post("rpc/system/auth/", "name=ANN&pwd=&token=" + token));
        // The JSON reader gives whole numbers as Long, so 0L rather than 0.
        assertEquals(0L, verified.get("errcode"));
        assertEquals(token, ((Map<?, ?>) verified.get("data")).get("token"));
        assertEquals(401L, json(post("rpc/system/auth/", "name=ANN&pwd=&token=unknown")).get("errcode"));

        String missed = "rpc/system/message/missed/";
        // The first fetch returns ann's queued items, with m1 expected first, and removes them
        // from the server.
        List<?> items = (List<?>) json(post(missed, "usr=ANN&name=ANN&token=" + token)).get("data");
        assertEquals("m1", ((Map<?, ?>) items.get(0)).get("mid"));
        // The queue was removed by the fetch above, so this second fetch gets an empty list.
        assertEquals(List.of(), json(post(missed, "usr=ANN&name=ANN&token=" + token)).get("data"));
    }
}
