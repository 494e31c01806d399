/*
 * JUnit tests of the MongoDB, bean mapping and cache support, run against the shared TestApp
 * server and its in-memory Mongo server. Tests reach the stack either through TestApp.dao, which
 * is filled in when the framework injects DbAction, or over HTTP with WebJobsTest's helpers.
 * startOnce must run first, since it sets the statics these tests read.
 */
package g6;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;
import com.mongodb.DB;

import g6.config.SimpleMongoDBModule;
import g6.db.AbstractDao;
import g6.db.FastMapper;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

public class DbJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestApp.startOnce();
    }

    @Test
    public void mongoModuleReachesTheDatabaseWithAndWithoutLogin() {
        TestApp.dao.save("{\"_id\": 7}");
        // A second module, built with another database name and credentials, must still reach the
        // same server; the document is then read from the test database through getSisterDB.
        DB db = Guice.createInjector(new SimpleMongoDBModule(TestApp.mongoHost, "other", "user", "secret")).getInstance(DB.class);
        // The document was stored with an int id but is looked up with a long, which still matches
        // because Mongo compares numbers by value.
        assertEquals(7, db.getSisterDB("g6test").getCollection("people").findOne(AbstractDao.byId(7L)).get("_id"));
    }

    @Test
    public void daoSavesAndFindsById() {
        ObjectId id = new ObjectId();
        // The $oid form makes the stored _id a real ObjectId, so byId has to find it both from the
        // ObjectId and from its hex string.
        TestApp.dao.save("{\"_id\": {\"$oid\": \"" + id + "\"}, \"tags\": [\"oid\"]}");
        TestApp.dao.save("{\"_id\": 5, \"tags\": [\"five\"]}");
        assertEquals(id, TestApp.dao.find(AbstractDao.byId(id)).get("_id"));
        assertEquals(id, TestApp.dao.find(AbstractDao.byId(id.toHexString())).get("_id"));
        assertEquals("[ \"five\"]", TestApp.dao.find(AbstractDao.byId(5L)).get("tags").toString());
    }

    @Test
    public void fastMapperStoresAndReadsBackABean() throws Exception {
        String person = "{\"home\":{\"city\":\"Riga\"},\"visited\":[{\"city\":\"Oslo\"},{\"city\":\"Kyiv\"}],"
                + "\"tags\":[\"a\",\"b\"],\"age\":41,\"id\":\"" + new ObjectId() + "\"}";
        // The /db action maps the JSON to a Person, saves it and loads it back, so an identical
        // body shows that the nested bean, the list of beans, the strings, the int and the id all
        // survived.
        assertEquals(person, WebJobsTest.request("POST", "/db", "application/json", person.getBytes("UTF-8")).body);
        // a document without the key of a primitive property still loads
        TestApp.Person loaded = new TestApp.Person();
        // The document has no age key, so the primitive int keeps its default 0 instead of making
        // the load fail.
        new FastMapper().toPojo(AbstractDao.parse("{\"tags\": [\"c\"]}"), loaded);
        assertEquals("c 0", loaded.getTags().get(0) + " " + loaded.getAge());
    }

    @Test
    public void cachesKeepAValueBetweenRequests() throws Exception {
        // The first call stores the value in both caches; the second call has no put, so it passes
        // only if both caches keep the value between requests.
        assertEquals("kept kept", WebJobsTest.get("/cache?put=kept").body);
        assertEquals("kept kept", WebJobsTest.get("/cache").body);
    }
}
