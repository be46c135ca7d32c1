/*
 * Fills the quota distribution entry from a JSON list of UsableQuotaInfo passed to the form as the
 * QUOTA_INFO custom parameter. One entry row is added per quota item, in list order, before data
 * binding. Each row copies the quota type, the owned, usable, frozen, used, overdraft-allowed and
 * overdraft-used values, and the unit and use period. A blank parameter leaves the entry empty.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaInfo;

/**
 * 休假假别额度分布情况表单插件
 */
public class VaQuotaInfoEdit extends HRDataBaseEdit {
	
	/**
	 * Key that callers use to put the JSON quota list into the form show parameter.
	 */
	public static final String QUOTA_INFO = "QUOTA_INFO";
	
	//分录字段
	private static final String FIELD_QTTYPE = "qttype";
	private static final String FIELD_OWNVALUE = "ownvalue";
	private static final String FIELD_USABLEVALUE = "usablevalue";
	private static final String FIELD_FREEZEVALUE = "freezevalue";
	private static final String FIELD_USEDVALUE = "usedvalue";
	private static final String FIELD_CANBEODVALUE = "canbeodvalue";
	private static final String FIELD_USEODVALUE = "useodvalue";
	private static final String FIELD_UNIT = "unit";
	private static final String FIELD_USESTARTDATE = "usestartdate";
	private static final String FIELD_USEENDDATE = "useenddate";
	
	
	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String quotaInfos = (String) formShowParameter.getCustomParam(QUOTA_INFO);
        // No parameter, or a blank one, means no rows are created.
        if (StringUtils.isBlank(quotaInfos)) {
            return;
        }

        List<UsableQuotaInfo> usableQuotaInfos = JSON.parseArray(quotaInfos, UsableQuotaInfo.class);
        for (UsableQuotaInfo quotaInfo : usableQuotaInfos) {
        	// createNewEntryRow returns the new row's index, which every setValue below uses to
        	// target that row.
        	int index = this.getModel().createNewEntryRow("entryentity");
        	this.getModel().setValue(FIELD_QTTYPE, quotaInfo.getQtTypeId(), index);
        	this.getModel().setValue(FIELD_OWNVALUE, quotaInfo.getOwnValue(), index);
        	this.getModel().setValue(FIELD_USABLEVALUE, quotaInfo.getUsableValue(), index);
        	this.getModel().setValue(FIELD_FREEZEVALUE, quotaInfo.getFreezeValue(), index);
        	this.getModel().setValue(FIELD_USEDVALUE, quotaInfo.getUsedValue(), index);
        	this.getModel().setValue(FIELD_CANBEODVALUE, quotaInfo.getCanBeOdValue(), index);
        	this.getModel().setValue(FIELD_USEODVALUE, quotaInfo.getUseOdValue(), index);
        	this.getModel().setValue(FIELD_UNIT, quotaInfo.getUnit(), index);
        	this.getModel().setValue(FIELD_USESTARTDATE, quotaInfo.getUseStartDate(), index);
        	this.getModel().setValue(FIELD_USEENDDATE, quotaInfo.getUseEndDate(), index);
        }
    }
	
}
