/*
 * Fills a mobile pop-up that lists leave types, taking a heading text and a list of string maps
 * (one per type) from the form's custom parameters. After a new record is created, each map is
 * copied into the entry row at the same index. The row gets a deduction flag with the remaining
 * balance, an apply-mode hint and a total-time line. Some text values are built from localized
 * patterns and turned into localized unit names.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.common.components.TypeSelCusStyleConstants;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * 功能描述：请假类型弹出界面
 */
public class VaApplyTypeEdit extends AbstractMobFormPlugin implements TypeSelCusStyleConstants {
    private static final Log logger = LogFactory.getLog(VaApplyTypeEdit.class);

    /**
     * These instance strings serve as keys both in the incoming maps and as entity field names, so
     * a rename changes both sides.
     */
    String REMAINTIME = "remaintime";

    String UNIT = "unit";

    String VOAPPLYMODE = "voapplymode";

    String TOTALTIME = "totaltime";

    String ISDEDUCTION = "isdeduction";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        //设置数据
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Label label = this.getView().getControl("labtype");
        label.setText((String) showParameter.getCustomParam("headtext"));
        // The cast is unchecked, so the caller must put a List of String-to-String maps under
        // "selcusstyle".
        List<Map<String, String>> vacationTypeListStyle =
                (List<Map<String, String>>) showParameter.getCustomParam("selcusstyle");
        //赋值
        setType(vacationTypeListStyle);
    }

    /**
     * 设置类型值
     *
     * @param typeList typeList
     */
    private void setType(List<Map<String, String>> typeList) {
        // Rows are addressed by list position and none are created here, so the entry must already
        // hold at least one row per map.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        logger.info("VaApplyTypeEdit.setType.dynamicObjectCollection:{}, typeList:{}", dynamicObjectCollection, typeList);
        for (int i = 0; i < typeList.size(); i++) {
            //根据索引赋值行顺序值
            Map<String, String> typeMap = typeList.get(i);
            // The flag arrives as text, so only the exact string "true" turns deduction on; a
            // missing or other value clears it.
            if (StringUtils.equals(typeMap.get(ISDEDUCTION), Boolean.TRUE.toString())) {
                //设置是否根据剩余天数扣休
                dynamicObjectCollection.get(i).set(ISDEDUCTION, Boolean.TRUE);
                //设置休假余额
                dynamicObjectCollection.get(i).set(REMAINTIME, typeMap.get(REMAINTIME));
                //设置休假余额单位
                dynamicObjectCollection.get(i).set(UNIT, BaseSetTimeUnitEnum.getLocalName(typeMap.get("remainunit")));
            } else {
                //设置是否根据剩余天数扣休
                dynamicObjectCollection.get(i).set(ISDEDUCTION, Boolean.FALSE);
            }
            //设置申请模式
            if (typeMap.get("minApplyTime") != null && typeMap.get(UNIT) != null) {
                String minApplyTime = typeMap.get("minApplyTime");
                // A minimum of exactly "0.00" is shown as "-"; a value such as "0.5" or "0" would
                // be shown as it is.
                if ("0.00".equals(typeMap.get("minApplyTime"))) {
                    minApplyTime = "-";
                }
                // The apply unit fills both the first and third placeholders, giving text like
                // "按<unit>请假，1.00<unit>起申请。".
                String tips = String.format(ResManager.loadKDString("按%1$s请假，%2$s%3$s起申请。",
                        "VaApplyTypeEdit_6", "wtc-wtabm-formplugin", new Object[0]),
                        BaseSetTimeUnitEnum.getLocalName(typeMap.get(UNIT)), minApplyTime,
                        BaseSetTimeUnitEnum.getLocalName(typeMap.get(UNIT)));
                dynamicObjectCollection.get(i).set(VOAPPLYMODE, tips);
            }
            //设置累计时长。
            String totalTime = String.format(ResManager.loadKDString("共%1$s%2$s%3$s。",
                    "VaApplyTypeEdit_7", "wtc-wtabm-formplugin", new Object[0]), typeMap.get(TOTALTIME), " ",
                    BaseSetTimeUnitEnum.getLocalName(typeMap.get(UNIT)));
            dynamicObjectCollection.get(i).set(TOTALTIME, totalTime);
        }
    }
}
