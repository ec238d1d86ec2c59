/*
 * The setting that points the app at the server stand-in (not part of the app): when the system
 * property maptell.server holds a base URL, the public static String fields of Connections and gmc
 * that start with one of the app's server hosts are rewritten so that host becomes that base URL.
 */
package stubserver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ServerSetting {

	static String applied; // the base URL set last, replaced in turn when the property changes

	public static void apply() {
		String base = System.getProperty("maptell.server");
		if (base == null)
			return;
		if (!base.endsWith("/"))
			base += "/";
		String[] hosts = { "http://api.example/", "http://events-server.example/", applied };
		try {
			for (String name : new String[] { "com.galtatro.maptell.Connections", "methods.gmc" })
				for (Field f : Class.forName(name).getFields()) {
					if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())
							|| f.getType() != String.class || f.get(null) == null)
						continue;
					String value = (String) f.get(null);
					for (String host : hosts)
						if (host != null && value.startsWith(host)) {
							f.set(null, base + value.substring(host.length()));
							break;
						}
				}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		applied = base;
	}
}
