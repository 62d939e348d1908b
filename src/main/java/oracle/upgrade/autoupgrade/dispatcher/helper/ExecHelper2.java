/*
 * Describes a stage's work as a lambda that takes no argument and may throw AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The work of a stage that takes nothing.
 */
@FunctionalInterface
interface ExecHelper2 {
    void apply2() throws AutoUpgException;
}
