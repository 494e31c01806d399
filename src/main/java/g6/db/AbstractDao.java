/*
 * A base for MongoDB data access classes that gets the DB and IMapper injected and resolves its
 * collection from a name given by a subclass. Its static helpers build "_id" queries and parse
 * JSON into a DBObject.
 */
package g6.db;

import com.google.inject.Inject;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import org.bson.types.ObjectId;

public class AbstractDao {
	
	/**
	 * Filled by Guice, so a subclass must be obtained from the injector or passed to
	 * requestInjection.
	 */
	@Inject	protected DB _db;
	@Inject protected IMapper _mapper;
	
	
	/**
	 * Depends on a subclass returning a real name from getCollectionName.
	 */
	protected DBCollection getCollection() {
		return _db.getCollection(getCollectionName());
	}
	
	/**
	 * Возвращает имя коллекции.
	 * Переопределить в потомках.
	 */
	protected String getCollectionName() {
		return null;
	}

	public static DBObject byId(ObjectId id) {
		return new BasicDBObject("_id", id);
	}

	public static DBObject byId(Long id) {
		return new BasicDBObject("_id", id);
	}

	/**
	 * The string must be a valid ObjectId hex form, or the ObjectId constructor throws.
	 */
	public static DBObject byId(String id) {
		return new BasicDBObject("_id", new ObjectId(id));
	}

	/**
	 * The cast assumes the JSON text is an object or array.
	 */
	public static DBObject parse(String json) {
		return (DBObject) JSON.parse(json);
	}
}
