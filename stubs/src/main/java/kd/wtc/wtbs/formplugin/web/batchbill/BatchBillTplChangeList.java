// Stand-in for the attendance base service's list plug-in base of a batch bill's change history.
package kd.wtc.wtbs.formplugin.web.batchbill;

import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

public class BatchBillTplChangeList extends HRCoreBaseBillList {
}
