// Stand-in for the attendance base service's system parameters of bills: ABS is the query range of vacation bills.
package kd.wtc.wtbs.common.enums;

public enum BillSystemParamConfigEnum {
    ABS
}
