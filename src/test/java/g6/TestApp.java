/*
 * Test web application and its launcher. startOnce starts an in-memory Mongo server and an
 * embedded Jetty on free local ports, and registers this config as a listener so the framework
 * builds routes, modules and the schedule when the context starts. Each nested action, servlet and
 * filter exercises one framework feature that WebJobsTest and DbJobsTest call over HTTP. Static
 * fields carry the base URL, the Mongo address, the DAO and two signals (initialized and ticked)
 * from the running app back to the tests. setupModules and setupSchedule read mongoHost and
 * baseUrl, so both must be set before start.
 */
package g6;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import g6.config.BaseBootstrapConfig;
import g6.config.CacheModule;
import g6.config.ModuleBuilder;
import g6.config.SimpleMongoDBModule;
import g6.db.AbstractDao;
import g6.db.Id;
import g6.http.Optional;
import g6.http.RouteBuilder;
import g6.scheduler.ScheduleBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.servlet.AsyncContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.BlockingCache;

import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The test application: routes, modules and a task, started in an embedded Jetty once per JVM.
 */
public class TestApp extends BaseBootstrapConfig {

    /**
     * Set only by startOnce; a non-null value marks the app as already started.
     */
    static String baseUrl;
    static String mongoHost;
    /**
     * Filled in by DbAction's injected setter, and used by the tests and by DbAction itself to
     * reach the people collection.
     */
    static PersonDao dao;
    /**
     * Written by afterInit on the container's thread and read by test threads, hence volatile.
     */
    static volatile boolean initialized;
    /**
     * Released by RawServlet when the scheduled task requests /raw?tick=1.
     */
    static final CountDownLatch ticked = new CountDownLatch(1);

    /**
     * Synchronized and guarded by baseUrl, so both test classes, in any order, share one server
     * and one Mongo instance per JVM.
     */
    static synchronized void startOnce() throws Exception {
        if (baseUrl != null)
            return;
        // Binding port 0 asks the OS for a free port; the socket is closed right away so Jetty can
        // bind the same number.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // Set before start, because setupSchedule builds its task URL from it while the app
        // initializes.
        baseUrl = "http://127.0.0.1:" + port;
        MongoServer mongo = new MongoServer(new MemoryBackend());
        // Bound before start, because setupModules passes mongoHost to SimpleMongoDBModule during
        // initialization.
        mongo.bind("127.0.0.1", 0);
        mongoHost = "127.0.0.1:" + mongo.getLocalAddress().getPort();
        start(new TestApp(), port);
    }

    /**
     * Also used by WebJobsTest to start a second app on port 0. The context has sessions enabled
     * and serves resources from the /webapp folder of the classpath, and the config is added as an
     * event listener so that its setup runs when server.start starts the context.
     */
    static Server start(BaseBootstrapConfig app, int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setResourceBase(TestApp.class.getResource("/webapp").toExternalForm());
        context.addEventListener(app);
        server.setHandler(context);
        server.start();
        return server;
    }

    @Override
    protected void setupRouting(RouteBuilder routeBuilder) throws Exception {
        routeBuilder.addAction("/json", JsonAction.class);
        routeBuilder.addAction("/page", PageAction.class);
        routeBuilder.addAction("/text", TextAction.class);
        routeBuilder.addAction("/params", ParamsAction.class);
        routeBuilder.addAction("/session", SessionAction.class);
        routeBuilder.addAction("/fail", FailAction.class);
        routeBuilder.addAction("/db", DbAction.class);
        routeBuilder.addAction("/cache", CacheAction.class);
        routeBuilder.addServlet("/raw", RawServlet.class);
        routeBuilder.addServlet("/async", AsyncServlet.class, true);
        // The multipart config, with the temp directory as its location, is what lets
        // UploadServlet call getPart.
        routeBuilder.addServlet("/upload", UploadServlet.class, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        // Mapped to every path; WebJobsTest expects this filter to see the request encoding
        // already set to UTF-8.
        routeBuilder.addFilter("/*", TestFilter.class);
    }

    @Override
    protected void setupModules(ModuleBuilder moduleBuilder) {
        moduleBuilder.addModule(new AbstractModule() {
            @Override
            protected void configure() {
                // The greeting constant is injected into TextAction, RawServlet and TestFilter.
                bindConstant().annotatedWith(Names.named("greeting")).to("hello");
            }
        });
        moduleBuilder.addModule(new SimpleMongoDBModule(mongoHost, "g6test"));
        // ehcache allows one unnamed CacheManager a JVM: this is the only CacheModule of the tests
        moduleBuilder.addModule(new CacheModule());
    }

    @Override
    protected Module createGuiceModule() {
        return new AbstractModule() {
            @Override
            protected void configure() {
                // A second constant from another source, injected next to greeting; an answer of
                // "hello world" shows that both module sources reach the same injector.
                bindConstant().annotatedWith(Names.named("planet")).to("world");
            }
        };
    }

    @Override
    protected void setupSchedule(ScheduleBuilder scheduleBuilder) {
        // The pattern fires every minute; the URL hits RawServlet with tick set, which releases
        // ticked.
        scheduleBuilder.addTask(baseUrl + "/raw?tick=1", "* * * * *");
    }

    @Override
    protected void afterInit() {
        // WebJobsTest checks this flag to see that initialization ran to its end.
        initialized = true;
    }

    /**
     * Body of the /json POST; the test sends the id as a hex string and expects the same string
     * back.
     */
    public static class Doc {
        public ObjectId id;
        public String verb;
    }

    public static class JsonAction {
        @Inject ObjectMapper mapper;

        /**
         * The returned map is written as JSON, as objectHandlersAnswerJsonAndObjectIdRoundTrips
         * asserts.
         */
        public Object doGet() {
            return Collections.singletonMap("verb", "GET");
        }

        public Object doPost(HttpServletRequest request) throws IOException {
            // Uses the injected mapper, so the framework's mapper settings decide how the id
            // string becomes an ObjectId.
            Doc doc = mapper.readValue(request.getInputStream(), Doc.class);
            doc.verb = "POST";
            return doc;
        }
    }

    public static class PageAction {
        public String doGet(Map model) {
            // A non-ASCII name, a fixed millisecond time and a long fraction test the template's
            // output encoding, date format and number format; the test expects 1234.56789 for the
            // ratio.
            model.put("name", "Мир");
            model.put("when", 86400000L);
            model.put("ratio", 1234.56789012);
            return "page.ftl";
        }
    }

    public static class TextAction {
        @Inject @Named("greeting") String greeting;
        @Inject @Named("planet") String planet;

        /**
         * With no Map parameter the returned string is sent as plain text instead of being taken
         * as a template name.
         */
        public String doGet() {
            return greeting + " " + planet;
        }

        /**
         * Reads a form parameter; it decodes correctly only because EncodingFilter set UTF-8
         * before the parameters were parsed.
         */
        public String doPost(HttpServletRequest request) {
            return request.getParameter("name");
        }
    }

    public static class ParamsAction {
        /**
         * Inner class filled from the query string by field name. Each field without Optional is
         * required, and an empty value for a required non-String field counts as missing, which
         * gives a 400.
         */
        public class Params {
            public String name;
            public Integer count;
            public Long big;
            public Double ratio;
            public Boolean flag;
            @Optional public String note;
        }

        public String doGet(HttpServletResponse response, Params p) {
            // Example: name=&count=7&big=12345&ratio=2.5&flag=no&note=hi gives 7123452.5falsehi,
            // since the empty String stays empty and flag=no becomes false; a missing note
            // concatenates as null.
            return p.name + p.count + p.big + p.ratio + p.flag + p.note;
        }
    }

    public static class SessionAction {
        public String doGet(HttpSession session) {
            // The session argument is null when the request has no session; TestFilter creates one
            // only when a user parameter is present.
            return session == null ? "none" : (String) session.getAttribute("user");
        }
    }

    public static class FailAction {
        public String doGet() {
            // The GET answers 500; the class has no doPost, and a POST to /fail gets 200 with an
            // empty body.
            throw new IllegalStateException("boom");
        }
    }

    public static class Address {
        private String city;
        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
    }

    /**
     * Bean stored by FastMapper. The field is called _id but the accessors say id, so the JSON key
     * is id, and saveAndLoad looks it up by _id.
     */
    public static class Person {
        @Id private ObjectId _id;
        private Address home;
        private List<Address> visited;
        private List<String> tags;
        /**
         * Primitive, so a document without an age key leaves it at 0.
         */
        private int age;
        public ObjectId getId() { return _id; }
        public void setId(ObjectId id) { _id = id; }
        public Address getHome() { return home; }
        public void setHome(Address home) { this.home = home; }
        public List<Address> getVisited() { return visited; }
        public void setVisited(List<Address> visited) { this.visited = visited; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
    }

    public static class PersonDao extends AbstractDao {
        @Override
        protected String getCollectionName() {
            return "people";
        }

        /**
         * Round trip: the bean is written into a new document, saved (an insert or a replace by
         * _id), then a fresh Person is filled from the document found by the bean's id. The caller
         * gets the reloaded copy, not its input.
         */
        Person saveAndLoad(Person person) {
            DBObject document = new BasicDBObject();
            _mapper.fromPojo(person, document);
            getCollection().save(document);
            Person loaded = new Person();
            _mapper.toPojo(getCollection().findOne(byId(person.getId())), loaded);
            return loaded;
        }

        void save(String json) {
            // parse accepts extended JSON such as $oid, so tests can store documents with real
            // ObjectId ids.
            getCollection().save(parse(json));
        }

        DBObject find(DBObject query) {
            return getCollection().findOne(query);
        }
    }

    public static class DbAction {
        @Inject ObjectMapper mapper;

        /**
         * Setter injection publishes the DAO to the static field; doPost reads it back from there.
         */
        @Inject
        void setDao(PersonDao dao) {
            TestApp.dao = dao;
        }

        public Object doPost(HttpServletRequest request) throws IOException {
            return dao.saveAndLoad(mapper.readValue(request.getInputStream(), Person.class));
        }
    }

    public static class CacheAction {
        /**
         * Both caches come from CacheModule; the test stores a value in each through one request
         * and reads both back in a later one.
         */
        @Inject Cache cache;
        @Inject BlockingCache blockingCache;

        public String doGet(HttpServletRequest request) {
            if (request.getParameter("put") != null) {
                cache.put(new Element("key", request.getParameter("put")));
                blockingCache.put(new Element("key", request.getParameter("put")));
            }
            return cache.get("key").getObjectValue() + " " + blockingCache.get("key").getObjectValue();
        }
    }

    public static class RawServlet extends HttpServlet {
        @Inject @Named("greeting") String greeting;
        @Inject @Named("planet") String planet;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Only the scheduled task's URL carries tick, so an ordinary request leaves the latch
            // alone.
            if (req.getParameter("tick") != null)
                ticked.countDown();
            resp.getWriter().write("raw " + greeting + " " + planet);
        }
    }

    public static class AsyncServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            // The response stays open after doGet returns; the runnable writes on a container
            // thread, and complete ends the response.
            final AsyncContext async = req.startAsync();
            async.start(new Runnable() {
                public void run() {
                    try {
                        async.getResponse().getWriter().write("async");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    async.complete();
                }
            });
        }
    }

    public static class UploadServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            // Size in bytes of the part named file; for the test's body this is 5.
            resp.getWriter().write("size " + req.getPart("file").getSize());
        }
    }

    public static class TestFilter implements Filter {
        @Inject @Named("greeting") String greeting;
        @Inject @Named("planet") String planet;

        public void init(FilterConfig filterConfig) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            ((HttpServletResponse) resp).setHeader("X-Filter", greeting + " " + planet + " " + req.getCharacterEncoding());
            if (req.getParameter("user") != null)
                ((HttpServletRequest) req).getSession(true).setAttribute("user", req.getParameter("user"));
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }
}
