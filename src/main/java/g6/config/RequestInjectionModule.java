/*
 * A Guice module that collects objects and asks Guice to inject their @Inject members when the
 * injector is built. Instances must be added before the injector is created to take part.
 */
package g6.config;

import com.google.inject.AbstractModule;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Модуль для присоединения объектов с помощью requestInjection(Object)
 */
public class RequestInjectionModule extends AbstractModule {
	/**
	 * A raw list holding arbitrary objects in the order they were added.
	 */
	private ArrayList _instancesInjectInto = new ArrayList();

	public void addInstance(Object instance) {
		_instancesInjectInto.add(instance);
	}

	@Override
	protected void configure() {
		Iterator it = _instancesInjectInto.iterator();

		while (it.hasNext()) {
			requestInjection(it.next());
		}
	}
}
