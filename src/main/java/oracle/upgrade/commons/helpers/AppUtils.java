package oracle.upgrade.commons.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.collect.AppCon;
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

	/**
	 * @return true when a configured PDB is an application root
	 */
	public static boolean hasAppContainers(UpgradeConfig uc) {
		return uc.isCdb() && uc.getPdbList() != null && uc.getPdbList().stream().anyMatch(Container::isAppRoot);
	}

	/**
	 * Groups the application PDBs and clones of the list under their application roots, in list order.
	 */
	public static List<AppCon> buildAppConModels(List<Container> containers) {
		final Map<String, AppCon> appCons = new LinkedHashMap<>();
		for (Container container : containers) {
			if (container.isAppRoot()) {
				appCons.put(container.getName(), new AppCon(container));
			}
		}
		for (Container container : containers) {
			final AppCon appCon = appCons.get(container.getAppRootName());
			if (appCon == null || container.isAppRoot()) {
				continue;
			}
			(container.isAppRootClone() ? appCon.getAppPdbRootClones() : appCon.getAppPdbs()).add(container);
		}
		return new ArrayList<>(appCons.values());
	}

	/**
	 * @return the configured PDBs that are neither application roots nor under one
	 */
	public static Collection<String> getNonApplicationPDBsList(UpgradeConfig uc) {
		final List<String> names = new ArrayList<>();
		for (Container container : uc.getPdbList()) {
			if (container.getAppRootName() == null && !container.isAppRootClone()) {
				names.add(container.getName());
			}
		}
		return names;
	}
}
