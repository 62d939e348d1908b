/*
 * Groups an application root container with two lists of related containers. The getters hand out
 * the lists themselves, so callers fill them by adding to what they get back.
 */
package oracle.upgrade.commons.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.upgrade.commons.pojos.Container;

/**
 * An application root of a CDB with its application PDBs and its clones.
 */
public final class AppCon {

    private final Container appRoot;
    private final List<Container> appPdbs = new ArrayList<>();
    private final List<Container> appPdbRootClones = new ArrayList<>();

    public AppCon(Container appRoot) {
        this.appRoot = appRoot;
    }

    public Container getAppRoot() {
        return appRoot;
    }

    public Collection<Container> getAppPdbs() {
        return appPdbs;
    }

    public Collection<Container> getAppPdbRootClones() {
        return appPdbRootClones;
    }
}
