/*
 * Runs the list of main batch leave bills: it installs its own data provider and caption and
 * replaces the default hyperlink behaviour. A link click loads the clicked bill and refuses to
 * open the bill the list was opened for. Otherwise it opens the bill read-only in a new main tab,
 * using the adjustment form or the apply form depending on the bill's ischangebill flag.
 * Access-right and open-source parameters are passed on from the parent and list views.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillKDString;
import kd.wtc.wtbs.formplugin.web.batchbill.BatchBillTplChangeList;

/**
 * 
 * <p>
 * 批量假单更新主单据列表插件
 */
public class BatchVaApplyBillUpdateList extends BatchBillTplChangeList {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replaces the provider outright without calling the parent.
		args.setListDataProvider(new BatchVaUpdateListProvider());
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		e.getFormShowParameter().setCaption(BatchBillKDString.vaUpdateBillCaption());

	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 主单据的列表超链接需要自行定义
		args.setCancel(true);
		// The cast assumes the click came from a bill-list hyperlink.
		BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args
				.getHyperLinkClickEvent();
		Object primaryKeyValue = billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
		BatchVaApplyService batchVaApplyServiceHelper = BatchVaApplyService.INSTANCE;
		// Loads the bill by primary key to read its billno and ischangebill values.
		DynamicObject billDyn = batchVaApplyServiceHelper.queryOne(primaryKeyValue);
		String curBillNo = billDyn.getString("billno");
		String billNo = (String) getView().getFormShowParameter().getCustomParam("billno");
		// Clicking the bill whose number was passed in as the "billno" custom parameter shows a
		// repeat tip instead of opening it again.
		if (StringUtils.equals(curBillNo, billNo)) {
			getView().showTipNotification(BillUnifyKDStringHelper.repeat(curBillNo));
			args.setCancel(true);
			return;
		}

		// With no parent view nothing opens, since the default link handling was already
		// cancelled.
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		if (parentView == null) {
			return;
		}
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setPkId(primaryKeyValue);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (billDyn.getBoolean("ischangebill")) {
			// 调整单
			showParameter.setFormId("wtabm_batchvaupdate");
		} else {
			// 假单
			showParameter.setFormId("wtabm_batchvaapply");
		}
		String hasRight = (String) parentView.getFormShowParameter().getCustomParam("wtcbill_hasright");
		String listHasRight = (String) getView().getFormShowParameter().getCustomParam("wtcbill_hasright");
		// Rights are granted if either the parent view or this list carries "1".
		if (StringUtils.equals("1", hasRight) || StringUtils.equals("1", listHasRight)) {
			// 只有在有权限时才需要设置该参数
			showParameter.setCustomParam("wtcbill_hasright", "1");
			showParameter.setBillStatus(BillOperationStatus.VIEW);
			showParameter.setHasRight(true);
		}
		// Carries the parent view's "billopenfrom" value over to the opened bill.
		showParameter.setCustomParam("billopenfrom", parentView.getFormShowParameter().getCustomParam("billopenfrom"));
		getView().showForm(showParameter);
	}
}
