/*
 * A Guice module that builds one ehcache CacheManager and exposes two named caches, "BLOCKING"
 * wrapped in a BlockingCache and "COMMON" as a plain Cache. Both caches are created from the
 * default cache configuration.
 */
package g6.config;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.constructs.blocking.BlockingCache;

public class CacheModule extends AbstractModule {

	/**
	 * Set in configure and read by the provider methods, which rely on configure having run first.
	 */
	private CacheManager cacheManager;

	final String blockingCacheName = "BLOCKING";
	final String commonCacheName = "COMMON";

	@Override
	protected void configure() {

		Configuration config = new Configuration();

		CacheConfiguration cc = new CacheConfiguration();
		// This default configuration is the template used for the caches added by name below.
		cc.setName("default");
		// 60 * 60 is 3600 seconds, one hour.
		cc.setTimeToIdleSeconds(60 * 60);
		cc.setTimeToLiveSeconds(60 * 60);
		// Up to 100000 elements per cache are kept in memory only.
		cc.setMaxElementsInMemory(100000);
		cc.diskPersistent(false);
		cc.eternal(true);
		cc.overflowToDisk(false);

		config.addDefaultCache(cc);

		cacheManager = new CacheManager(config);

		// Both names get caches built from the default configuration above.
		cacheManager.addCache(blockingCacheName);
		cacheManager.addCache(commonCacheName);
	}

	/**
	 * Singleton, so the injector builds a single BlockingCache wrapper around the "BLOCKING"
	 * cache.
	 */
	@Singleton
	@Provides
	public BlockingCache provideBlockingCache() {
		return new BlockingCache(cacheManager.getCache(blockingCacheName));
	}

	@Singleton
	@Provides
	public Cache provideDefaultCache() {
		return cacheManager.getCache(commonCacheName);
	}

}
