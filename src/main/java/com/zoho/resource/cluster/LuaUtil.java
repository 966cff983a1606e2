package com.zoho.resource.cluster;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lua scripts the cluster nodes load: {@code <conf.dir>/lua/<cluster>/<name>.lua}, else
 * {@code <conf.dir>/lua/<name>.lua}, else the class path resource {@code lua/<name>.lua}; null when
 * there is none.
 */
public class LuaUtil {

	private static final Logger LOGGER = Logger.getLogger(LuaUtil.class.getName());

	public static String getLuaScript(String clusterName, String name) {
		// The default "conf" is resolved against the working directory.
		String conf = System.getProperty("conf.dir", "conf");
		try {
			// A cluster's own script wins over the shared one with the same name.
			for (File f : new File[] { new File(conf, "lua/" + clusterName + "/" + name + ".lua"), new File(conf, "lua/" + name + ".lua") }) {
				if (f.isFile()) {
					return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				}
			}
			// The class path fallback uses only the script name, not the cluster.
			try (InputStream in = LuaUtil.class.getClassLoader().getResourceAsStream("lua/" + name + ".lua")) {
				return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			// A read failure returns null just like a missing script, so callers cannot tell the
			// two apart.
			LOGGER.log(Level.WARNING, "Cannot read lua script " + name, ex);
			return null;
		}
	}
}
