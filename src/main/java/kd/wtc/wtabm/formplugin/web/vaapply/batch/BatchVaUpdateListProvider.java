/*
 * Supplies list rows for batch leave change bills, adding a transient changeinfo label. The page
 * is sorted by id ascending: the first row is labelled as the original bill and row i as change
 * number i. The list is then reversed so the latest change comes first. For example, IDs 5, 3, 9
 * become 9 (change 2), 5 (change 1), 3 (original).
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import java.util.Collections;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 说明：【批量假单变更单列表】查询数据提供类
 */
public class BatchVaUpdateListProvider extends ListDataProvider {
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // Registered before the empty check, so the column exists even when the page is empty;
        // labels count only within the rows fetched for this page.
        rows.getDynamicObjectType().registerProperty("changeinfo", String.class, "", false);
        if (rows.isEmpty()) {
            return rows;
        }
        rows.sort(Comparator.comparing(dy -> (dy.getLong("id"))));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String content = ResManager.loadKDString("第{0}次变更", "VaApplyBillList_21", "wtc-wtabm-formplugin", i);
            if(i == 0){
                content = ResManager.loadKDString("原单信息", "VaUpdateListChangeProvider_02", "wtc-wtabm-formplugin");
            }
            row.set("changeinfo", content);
        }
        Collections.reverse(rows);
        return rows;
    }
}
