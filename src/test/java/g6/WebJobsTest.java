/*
 * HTTP-level JUnit tests of the framework against the shared TestApp server, plus checks of
 * startup, shutdown and route validation. request and get are the shared client, also used by
 * DbJobsTest: each call opens a fresh HttpURLConnection to TestApp.baseUrl, so startOnce must have
 * run first. Each test sends requests and compares the status, content type, headers or body with
 * what the TestApp handlers produce.
 */
package g6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import g6.config.BaseBootstrapConfig;
import g6.http.RouteBuilder;
import g6.scheduler.ScheduleBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bson.types.ObjectId;
import org.eclipse.jetty.server.Server;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebJobsTest {

    /** The answer to one request: status, content type and body. */
    static class Answer {
        int status;
        String type;
        String body;
        /**
         * Kept so that tests can read response headers such as X-Filter.
         */
        HttpURLConnection connection;
    }

    @BeforeClass
    public static void start() throws Exception {
        TestApp.startOnce();
    }

    static Answer request(String method, String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.baseUrl + path).openConnection();
        c.setRequestMethod(method);
        // Only a body switches the connection to output mode and sets a content type; GET requests
        // pass null for both.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        Answer answer = new Answer();
        answer.connection = c;
        // getResponseCode sends the request and waits for the status.
        answer.status = c.getResponseCode();
        answer.type = c.getContentType();
        // For status 400 and above HttpURLConnection throws from getInputStream, so the error
        // stream is read instead; it can be null, and then the body stays empty.
        InputStream in = answer.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; in != null && (b = in.read()) != -1;)
            bytes.write(b);
        // Decoded as UTF-8 whatever charset the response declares.
        answer.body = bytes.toString("UTF-8");
        return answer;
    }

    static Answer get(String path) throws Exception {
        return request("GET", path, null, null);
    }

    /**
     * Counts scheduler timer threads by the names cron4j gives them, so a test can see a scheduler
     * start and stop.
     */
    static int cron4jThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("cron4j::") && thread.getName().contains("::timer["))
                count++;
        return count;
    }

    @Test
    public void startRegistersEverythingAndStopEndsTheScheduler() throws Exception {
        assertTrue(TestApp.initialized);
        int before = cron4jThreads();
        final boolean[] afterInit = { false };
        // Starts a second app on its own server with one scheduled task; starting it must run
        // afterInit and add a timer thread, and stopping it must remove that thread.
        Server server = TestApp.start(new BaseBootstrapConfig() {
            protected void setupRouting(RouteBuilder routeBuilder) {
            }

            protected void setupSchedule(ScheduleBuilder scheduleBuilder) {
                // This cron pattern matches only once a year.
                scheduleBuilder.addTask("http://127.0.0.1:9/", "0 0 1 1 *");
            }

            protected void afterInit() {
                afterInit[0] = true;
            }
        }, 0);
        assertTrue(afterInit[0]);
        assertTrue(cron4jThreads() > before);
        server.stop();
        // Threads end after stop returns, so the count is polled up to 50 times 100 ms, about 5 s,
        // before the final assert.
        for (int i = 0; i < 50 && cron4jThreads() > before; i++)
            Thread.sleep(100);
        assertEquals(before, cron4jThreads());
    }

    @Test
    public void objectHandlersAnswerJsonAndObjectIdRoundTrips() throws Exception {
        Answer answer = get("/json");
        assertTrue(answer.type.startsWith("application/json"));
        assertEquals("{\"verb\":\"GET\"}", answer.body);

        String id = new ObjectId().toHexString();
        answer = request("POST", "/json", "application/json", ("{\"id\":\"" + id + "\"}").getBytes("UTF-8"));
        assertTrue(answer.type.startsWith("application/json"));
        // The id must come back as the same hex string, which needs the ObjectId mapping both
        // ways.
        assertEquals("{\"id\":\"" + id + "\",\"verb\":\"POST\"}", answer.body);
    }

    @Test
    public void stringHandlerWithMapRendersTheTemplate() throws Exception {
        Answer answer = get("/page");
        assertTrue(answer.type.startsWith("text/html"));
        // Computed in this JVM rather than fixed, because the formatted text depends on the
        // default time zone.
        String date = new SimpleDateFormat("HH:mm dd-MM-yyyy").format(new Date(86400000L));
        // The ratio 1234.56789012 must come out as 1234.56789, and the body ends with the
        // template's newline.
        assertEquals("Мир " + date + " 1234.56789\n", answer.body);
    }

    @Test
    public void stringHandlerWithoutMapAnswersPlainTextFromInjectedMembers() throws Exception {
        Answer answer = get("/text");
        assertTrue(answer.type.startsWith("text/plain"));
        assertEquals("hello world", answer.body);
    }

    @Test
    public void parametersFillTheParameterClass() throws Exception {
        // The first URL has no note, so the optional field adds null; the second sends an empty
        // name and flag=no, which becomes false.
        assertEquals("Ann7123452.5truenull", get("/params?name=Ann&count=7&big=12345&ratio=2.5&flag=true").body);
        assertEquals("7123452.5falsehi", get("/params?name=&count=7&big=12345&ratio=2.5&flag=no&note=hi").body);

        Answer answer = get("/params?name=Ann&big=1&ratio=1&flag=true");
        assertEquals(400, answer.status);
        // The missing required count gives a 400 whose body names the field.
        assertTrue(answer.body, answer.body.contains("Required field = [count] not found"));
        // an empty value for a required non-String field counts as missing
        assertEquals(400, get("/params?name=Ann&count=&big=1&ratio=1&flag=true").status);
    }

    @Test
    public void rawServletsPlainAsyncAndMultipart() throws Exception {
        assertEquals("raw hello world", get("/raw").body);

        Answer answer = get("/async");
        assertEquals(200, answer.status);
        assertEquals("async", answer.body);

        // Hand-built multipart body with boundary XYZ and one part named file whose content is 5
        // bytes.
        String multipart = "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n12345\r\n--XYZ--\r\n";
        answer = request("POST", "/upload", "multipart/form-data; boundary=XYZ", multipart.getBytes("UTF-8"));
        assertEquals("size 5", answer.body);
    }

    @Test
    public void filtersRunAfterTheEncodingFilterAndKeepNonAscii() throws Exception {
        // The percent-encoded UTF-8 form value must decode to the asserted non-ASCII text, which
        // works only if the request encoding is UTF-8 before parameters are read.
        Answer answer = request("POST", "/text", "application/x-www-form-urlencoded", "name=%D0%9C%D0%B8%D1%80".getBytes("UTF-8"));
        // The header comes from TestFilter; its last word is the request encoding the filter saw.
        assertEquals("hello world UTF-8", answer.connection.getHeaderField("X-Filter"));
        assertTrue(answer.type, answer.type.toLowerCase().contains("charset=utf-8"));
        assertEquals("Мир", answer.body);
    }

    @Test
    public void scheduledTaskRequestsItsUrl() throws Exception {
        // Waits up to 70 s: a task that fires every minute runs within 60 s of the scheduler
        // starting, which leaves 10 s for the request.
        assertTrue("no tick within 70 s", TestApp.ticked.await(70, TimeUnit.SECONDS));
    }

    @Test
    public void addActionRefusesBadHandlers() throws Exception {
        // The checks throw when a route is added, so a builder with a null argument and no running
        // app is enough.
        RouteBuilder routeBuilder = new RouteBuilder(null);
        // A void handler and a handler with five parameters must each be refused.
        for (Class action : new Class[] { VoidAction.class, FiveParametersAction.class }) {
            try {
                routeBuilder.addAction("/bad", action);
                fail(action.getSimpleName() + " was accepted");
            } catch (Exception expected) {
            }
        }
    }

    public static class VoidAction {
        public void doGet() {
        }
    }

    public static class FiveParametersAction {
        public String doGet(String a, String b, String c, String d, String e) {
            return null;
        }
    }

    @Test
    public void errorsAndMissingHandlers() throws Exception {
        // FailAction throws on GET, which must give 500; a POST to the same route, which has no
        // doPost, must give 200 with an empty body.
        assertEquals(500, get("/fail").status);
        Answer answer = request("POST", "/fail", "text/plain", new byte[0]);
        assertEquals(200, answer.status);
        assertEquals("", answer.body);
    }

    @Test
    public void sessionParameterIsNullWithoutASession() throws Exception {
        // Without a user parameter no session exists, so the action gets null; with one,
        // TestFilter creates the session before the action runs.
        assertEquals("none", get("/session").body);
        assertEquals("ann", get("/session?user=ann").body);
    }
}
