/*
 * List data provider that writes a change label into each fetched row's edit field and fills its
 * date strings. The page's first row is labelled as the original, and each later new bill number
 * takes the next change count. Rows that share a bill number share a label. The page is returned
 * in reverse order.
 */
package kd.wtc.wtabm.formplugin.web.vaupdate;

import java.util.Collections;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.wtc.wtabm.business.vaapply.VaApplyService;

/**
 * 休假变更列表数据提供者
 * <p>
 * 按单号为每行标注"原单信息"或"第%s次变更"，第一行为原单，结果倒序返回。
 */
public class VaUpdateListChangeProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }
        HashMap<String, String> map = new HashMap<>(16);
        // 标识示例：第1次变更
        int i = 0;
        while (i < rows.size()) {
            DynamicObject row = rows.get(i);
            // The count is the number of distinct bill numbers seen so far. Rows A, B, A, C get
            // the labels original, change 1, original, change 2.
            String content = ResManager.loadResFormat("第%s次变更", "VaUpdateListChangeProvider_01", "wtc-wtabm-formplugin", new Object[] {map.size()});
            //依赖查询顺序，第一行为原单
            if (i == 0) {
                content = ResManager.loadKDString("原单信息", "VaUpdateListChangeProvider_02", "wtc-wtabm-formplugin", new Object[0]);
            }
            // Only the first row with a given bill number sets its label.
            if (!map.containsKey(row.getString("billno"))) {
                map.put(row.getString("billno"), content);
            }
            i++;
        }
        rows.forEach(rowData -> {
            String no = rowData.getString("billno");
            rowData.set("edit", map.get(no));
            VaApplyService.setDateStr(rowData, true);
            VaApplyService.setDateStr(rowData, false);
        });
        // Reversal comes after labelling, so the labels follow fetch order while the display shows
        // the last fetched row first.
        Collections.reverse(rows);
        return rows;
    }
}
