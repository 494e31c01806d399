/*
 * Collects Guice modules in insertion order for Guice.createInjector.
 */
package g6.config;

import com.google.inject.Module;

import java.util.ArrayList;

/**
 * Билдер Guice-модулей.
 */
public class ModuleBuilder {
	
	private ArrayList<Module> _moduleList = new ArrayList<Module>();
		
	public void addModule(Module module) {
		_moduleList.add(module);
	}
	
	public ArrayList<Module> getModuleList() {
		return _moduleList;
	}
}
