// Stand-in for the attendance base service's constants of the vacation bill.
package kd.wtc.wtbs.wtabm.common.constants;

public interface VaApplyConstants {
}
