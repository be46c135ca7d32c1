/*
 * Mobile view of a batch leave bill: after binding it refreshes the summary and entry date info,
 * and shows the change-type panel only for adjustment bills. Tapping the search image opens the
 * entry form for the same bill as a floating view.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import java.util.EventObject;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyService;

/**
 * 
 * <p>
 * 批量假单手机单表单插件
 */
public class BatchVaApplyMobEdit extends AbstractMobFormPlugin {


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers both item-click and click listeners for the image, but only click is handled
		// here.
		addItemClickListeners("searchimage");
		addClickListeners("searchimage");
	}

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		// Here the summary is refreshed before the date fill, the reverse of the desktop update
		// plugin.
		BatchVaApplyService.INSTANCE.refreshVaInfoSummary(this.getView());
		BatchVaApplyService.INSTANCE.fillVaEntryDateInfo(this.getView(), -1);
		// "flexchangetype" is visible only when the bill is an adjustment bill (ischangebill
		// true).
		this.getView().setVisible(this.getModel().getDataEntity(true).getBoolean("ischangebill"), "flexchangetype");
		this.getView().updateView("entryentity");
		// 重新设置数据没有被修改
		this.getModel().setDataChanged(false);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt.getSource() instanceof Image && "searchimage".equals(((Image) evt.getSource()).getKey())) {
			MobileBillShowParameter fsp = new MobileBillShowParameter();
			// Opens the entry form on this bill's id, read-only and with rights granted.
			fsp.setPkId(this.getModel().getDataEntity(true).getLong("id"));
			fsp.setStatus(OperationStatus.VIEW);
			fsp.setFormId("wtabm_batchvaentrymob");
			fsp.setHasRight(true);
			fsp.getOpenStyle().setShowType(ShowType.Floating);
			getView().showForm(fsp);
		}
	}
}
