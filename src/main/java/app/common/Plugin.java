/*
 * Base for named modules owned by an OriginMobile manager, with overridable init and start hooks,
 * and a nested factory that records a plugin class and builds instances of it.
 */
package app.common;

import android.content.Context;

import app.compat.SerializableMessage;

public abstract class Plugin
{
	private final String name;
	private final OriginMobile manager;
	
	protected Plugin(String name, OriginMobile manager) {
		// The name wraps the given name in the runtime class name, e.g. a subclass p.Foo given "x"
		// is named "p.Foo[x]".
		this.name = getClass().getName() + '[' + name + ']';
		this.manager = manager;
	}
	
	protected void onStart() {
	}
	
	public final String getName() {
		return name;
	}
	
	protected final void register(SerializableMessage message) {
		manager.registerModule(this, message);
	}
	
	public final OriginMobile getManager() {
		return manager;
	}
	
	protected void onInit(Context cx) throws Exception {
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public static abstract class PluginFactory<M extends Plugin>
	{
		private final Class type;
		
		protected PluginFactory(Class<? extends M> type) {
			this.type = type;
		}
		
		final Class getType() {
			return type;
		}
		
		protected abstract M create(OriginMobile manager, Context cx);
	}
}
