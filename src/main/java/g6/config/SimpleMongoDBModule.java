/*
 * A Guice module that provides a single MongoDB DB handle for the configured host and database
 * name. It authenticates only when a login is given.
 */
package g6.config;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.MongoOptions;

import java.net.UnknownHostException;

public class SimpleMongoDBModule extends AbstractModule {

	private final String _host;
	private final String _dbName;
	private final String _login;
	private final String _pass;

	/**
	 * The login and password are kept only for authentication in provideDB.
	 */
	public SimpleMongoDBModule(String host, String dbName, String login, String pass) {
		this._host = host;
		this._dbName = dbName;
		this._login = login;
		this._pass = pass;
	}

	/**
	 * Passes a null login, so provideDB skips authentication.
	 */
	public SimpleMongoDBModule(String host, String dbName) {
		this(host, dbName, null, null);
	}

	@Override
	protected void configure() {
	}

	/**
	 * Singleton, so one Mongo client and DB handle are created per injector, on first use.
	 */
	@Singleton
	@Provides
	DB provideDB() throws UnknownHostException {

		MongoOptions mongoOptions = new MongoOptions();

		// Up to 100 pooled connections per host, and up to 100 * 10 = 1000 threads may wait for
		// one.
		mongoOptions.connectionsPerHost = 100;
		mongoOptions.threadsAllowedToBlockForConnectionMultiplier = 10;

		Mongo mongo = new Mongo(_host, mongoOptions);

		DB db = mongo.getDB(_dbName);

		// The login alone decides whether authentication runs.
		if (_login != null) {
			db.authenticate(_login, this._pass.toCharArray());
		}

		return db;
	}
}
