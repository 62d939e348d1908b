package oracle.upgrade.commons.helpers;

import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Helpers for the application containers of a CDB.
 */
public final class AppUtils {

	private AppUtils() {
	}

	/**
	 * @return true when conName is a configured PDB that is a clone of an application root
	 */
	public static boolean pdbIsAppPDBClone(String conName, UpgradeConfig uc) {
		if (conName == null || !uc.isCdb() || uc.getPdbList() == null) {
			return false;
		}
		for (Container container : uc.getPdbList()) {
			if (conName.equalsIgnoreCase(container.getName())) {
				return container.isAppRootClone();
			}
		}
		return false;
	}
}
