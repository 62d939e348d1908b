/*
 * Base of a singly linked chain in which each link works on one shared SettingsGear and then
 * passes it on; setNext calls build the chain, and calling process on its first link runs it.
 */
package oracle.upgrade.autoupgrade.config;

/**
 * One link of the chain that reads the command line and the configuration into a SettingsGear.
 * Each link does its part in process and hands the gear on with nextLink.
 */
public abstract class CLILink {

    /**
     * Null for the last link of a chain.
     */
    private CLILink next;

    /**
     * Sets the link that follows this one.
     * @param link next link
     * @return the next link, so that a chain can be written in one expression
     */
    public CLILink setNext(CLILink link) {
        this.next = link;
        return link;
    }

    /**
     * Does the work of this link.
     * @param gear values gathered so far
     */
    public abstract void process(SettingsGear gear);

    /**
     * Hands the gear to the next link; nothing happens at the end of the chain.
     * @param gear values gathered so far
     */
    protected void nextLink(SettingsGear gear) {
        if (next != null) {
            next.process(gear);
        }
    }
}
