/*
 * Formats per-row messages for leave bills, prefixing the 1-based row number only when the bill
 * has more than one row.
 */
package kd.wtc.wtabm.business.vaapply;

import kd.bos.dataentity.resource.ResManager;

/**
 * 休假单的通用服务
 */
public class VaCommonService {

    /**
     * 分录的提示：单据有多条分录时标明第几条（idx 从 1 起）
     */
    public String getMsg(int entryCount, int idx, String msg) {
        if (entryCount <= 1) {
            return msg;
        }
        return ResManager.loadKDString("第{0}条分录：{1}", "VaCommonService_0", "wtc-wtabm-business", idx, msg);
    }
}
