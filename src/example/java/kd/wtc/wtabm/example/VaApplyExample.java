package kd.wtc.wtabm.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.DataStore;
import kd.wtc.wtabm.formplugin.web.vaapply.VaQuotaInfoEdit;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaInfo;

/**
 * The start: does the host's part for one form. It makes two quota types, opens the quota distribution page with
 * two quota items as the bill would, and prints what the page shows.
 */
public class VaApplyExample {

    public static void main(String[] args) {
        List<UsableQuotaInfo> quotas = new ArrayList<>();
        quotas.add(quota("Q001", "年假额度", "10", "4", "1"));
        quotas.add(quota("Q002", "调休额度", "6", "2.5", "0"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtabm_vaquotainfo");
        parameter.setCustomParam(VaQuotaInfoEdit.QUOTA_INFO, JSON.toJSONString(quotas));
        AbstractFormView view = SessionManager.showForm(parameter);

        System.out.println(view.getFormShowParameter().getCaption());
        System.out.println("额度类型\t拥有\t可用\t冻结\t单位");
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            System.out.println(row.getDynamicObject("qttype").getString("name") + "\t" + row.getBigDecimal("ownvalue")
                + "\t" + row.getBigDecimal("usablevalue") + "\t" + row.getBigDecimal("freezevalue") + "\t"
                + row.getString("unit"));
        }
    }

    private static UsableQuotaInfo quota(String number, String name, String own, String usable, String frozen) {
        DynamicObject type = EntityMetadataCache.getDataEntityType("wtp_qttype").createInstance();
        type.set("number", number);
        type.set("name", name);
        DataStore.save(type);
        UsableQuotaInfo info = new UsableQuotaInfo();
        info.setQtTypeId(type.getLong("id"));
        info.setOwnValue(new BigDecimal(own));
        info.setUsableValue(new BigDecimal(usable));
        info.setFreezeValue(new BigDecimal(frozen));
        info.setUnit("A");
        return info;
    }
}
