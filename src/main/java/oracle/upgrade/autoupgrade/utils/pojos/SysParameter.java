package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * System parameters of the internal settings file (-settings), read into Settings. A line of that
 * file whose name is not one of these constants is ignored.
 */
public enum SysParameter {
}
