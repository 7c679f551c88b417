/*
 * Two millisecond intervals: 5*60*1000 = 300000 (five minutes) and 24*60*60*1000 = 86400000 (one
 * day), which still fits in an int.
 */
package at.lorrorix.flowy.core.consts;

public final class InstanceStatisticConst {

    public static final int TIME_OF_LAST_ACTIVE_STATISTIC_IN_M_SEC = 5 * 60 * 1000;

    public static final int TIME_OF_CLEAN_UP_STATISTIC_IN_M_SEC = 24 * 60 * 60 * 1000;

    private InstanceStatisticConst() {}

}
