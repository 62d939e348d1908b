package oracle.upgrade.commons.dbinspector.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;

/**
 * Constants of one target release, read from the resource release_SUFFIX.properties beside this
 * class, where SUFFIX is Utilities.getFileSuffix of the version ("19" for 19.x, "122" for 12.2.x).
 * C_UPGRADABLE_VERSIONS lists, comma separated, the source versions that upgrade to that release.
 */
public class ReleaseConstants {
	private final Map<String, String> releaseConstants = new HashMap<>();

	/**
	 * @throws IllegalArgumentException when the release has no constants
	 */
	public ReleaseConstants(String targetVersion) {
		final String resource = "release_" + Utilities.getFileSuffix(targetVersion) + ".properties";
		try (InputStream in = ReleaseConstants.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalArgumentException(Constants.ERROR1607 + "#"
						+ Language.getInstance().txt("UTL_8", targetVersion));
			}
			final Properties properties = new Properties();
			properties.load(in);
			properties.stringPropertyNames().forEach(k -> releaseConstants.put(k, properties.getProperty(k)));
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public Map<String, String> getReleaseConstants() {
		return releaseConstants;
	}
}
