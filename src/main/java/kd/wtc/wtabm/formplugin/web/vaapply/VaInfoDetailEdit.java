/*
 * Fills the new detail form's entry grid from one row of the parent form. The parent row is chosen
 * by the ROWINDEX custom parameter. Each of that row's vadetailentry rows becomes one new row
 * here, with its date, start and end time, date type, hours and unit copied over.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;

/**
 * @description 休假明细单插件
 */
public class VaInfoDetailEdit extends HRDataBaseEdit {

    private static final String VADETAILDATE = "vadetaildate";
    private static final String DETAILSTARTTIME = "detailstarttime";
    private static final String DETAILENDTIME = "detailendtime";
    private static final String DETAILAPPLYTIME = "detailapplytime";
    private static final String DATETYPE = "datetype";
    private static final String UNIT = "unit";


    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Objects.equals against the loop's boxed int index matches only when this parameter is an
        // Integer with the same value; any other type copies nothing.
        Object sourceRowIndex = customParams.get("ROWINDEX");
        // 传递的父页面View
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        // Without a parent view there is no source row, so the new form keeps its default entries.
        if(parentView==null){
            return;
        }
        DynamicObjectCollection parentEntryentity = parentView.getModel().
                getEntryEntity("entryentity");
        for(int index = 0;CollectionUtils.isNotEmpty(parentEntryentity)&&index<parentEntryentity.size();index++){
            DynamicObject dyn = parentEntryentity.get(index);
            if(!Objects.equals(index,sourceRowIndex)){
                continue;
            }
            DynamicObjectCollection vaEntries = dyn.getDynamicObjectCollection("vadetailentry");
            // Values are written at rowIndex, the source position, so each one lands on the row
            // just created only when this form's entry started empty.
            for(int rowIndex=0;rowIndex<vaEntries.size();rowIndex++){
                DynamicObject dynamicObject = vaEntries.get(rowIndex);
                this.getModel().createNewEntryRow("entryentity");
                Date starttime = dynamicObject.getDate("vaentrystarttime");
                Date endtime = dynamicObject.getDate("vaentryendtime");
                this.getModel().setValue(VADETAILDATE,dynamicObject.getDate("vaentrydate"),rowIndex);
                this.getModel().setValue(DETAILSTARTTIME,starttime,rowIndex);
                this.getModel().setValue(DETAILENDTIME,endtime,rowIndex);
                // The date type is copied as the id of the referenced object.
                this.getModel().setValue(DATETYPE,dynamicObject.getLong("vaentrydatetype.id"), rowIndex);
                // Hours always come from vaentryapplytimehour, whatever unit is copied on the next
                // line.
                this.getModel().setValue(DETAILAPPLYTIME,dynamicObject.getBigDecimal("vaentryapplytimehour"),rowIndex);
                this.getModel().setValue(UNIT,dynamicObject.getString("vaentryunit"),rowIndex);
            }
            // Only the first parent row whose index matches is copied.
            break;
        }
    }

}
