/*
 * Supplies the rows of the vacation application list. It loads each page through the base provider
 * and, before returning it, fills display fields on every row: link text for change bills and date
 * strings set through the service.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.wtc.wtabm.business.vaapply.VaApplyService;

public class VaApplyListProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        DynamicObjectCollection result = super.getData(start, limit);
        // An empty page is returned as it is, without any row processing.
        if (result.isEmpty()) {
            return result;
        }

        result.forEach(dy->{
            boolean isChange = dy.getBoolean("ischange");
            // Rows without ischange get an empty string, so only change bills show text in the
            // edit column.
            dy.set("edit", isChange?ResManager.loadKDString("展开", "VaListProvider_03", "wtc-wtabm-formplugin", new Object[0]):"");

            VaApplyService.setDateStr(dy,true);
            VaApplyService.setDateStr(dy,false);
        });

        return result;
    }
}
