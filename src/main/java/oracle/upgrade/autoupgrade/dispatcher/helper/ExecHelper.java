/*
 * Describes a stage's work as a lambda that takes one value of type T and may throw
 * AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The work of a stage that takes the stage.
 */
@FunctionalInterface
interface ExecHelper<T> {
    void apply(T t) throws AutoUpgException;
}
