package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * A container (PDB) of a database.
 */
public final class Container implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final boolean fromNonCDB;

    private Container(String name, boolean fromNonCDB) {
        this.name = name;
        this.fromNonCDB = fromNonCDB;
    }

    /** A PDB made from a non-CDB. */
    public static Container newNonCDBInstance(String name) {
        return new Container(name, true);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Container[name=" + name + ", fromNonCDB=" + fromNonCDB + "]";
    }

    /** Set for a clone of an application root, whose sessions need "_oracle_script". */
    private boolean appRootClone;

    public boolean isAppRootClone() {
        return appRootClone;
    }

    /** A PDB of a CDB. */
    public static Container newInstance(String name) {
        return new Container(name, false);
    }

    /** For an application root its own name, for an application PDB or a clone its root's; else null. */
    private String appRootName;

    /** An application root, or a PDB or clone under the application root appRootName. */
    public static Container newAppInstance(String name, String appRootName, boolean appRootClone) {
        final Container container = new Container(name, false);
        container.appRootName = appRootName;
        container.appRootClone = appRootClone;
        return container;
    }

    public String getAppRootName() {
        return appRootName;
    }

    public boolean isAppRoot() {
        return name.equals(appRootName) && !appRootClone;
    }
}
