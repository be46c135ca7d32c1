/*
 * Mobile list of a leave bill's entries with text search. Typed text is saved in the page cache
 * under "mobilesearchap" and a refresh is started. Each rebind then fills date info and, when
 * saved text exists, removes non-matching rows from the model. An empty-state panel shows when no
 * rows remain, and cancelling the search closes the view.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import java.util.EventObject;

import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileSearch;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyService;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * 
 * <p>
 * 批量假单分录手机单表单插件
 */
public class BatchVaApplyMobEntryEdit extends AbstractMobFormPlugin implements MobileSearchTextChangeListener, MobileSearchCancelListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MobileSearch mobileSearch = this.getView().getControl("mobilesearchap");
		mobileSearch.addMobileSearchTextChangeListener(this);
		mobileSearch.addMobileSearchCancelListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Adds nothing beyond the parent.
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		BatchVaApplyService.INSTANCE.fillVaEntryDateInfo(this.getView(), -1);
		// The cached text survives the refresh, so the filter is applied again on every bind.
		if (WTCStringUtils.isNotEmpty(this.getView().getPageCache().get("mobilesearchap"))) {
			entryFilter(this.getView().getPageCache().get("mobilesearchap"));
		}
		// "flexpanelap1" is shown when there are no rows, including when filtering removed all of
		// them.
		this.getView().setVisible(WTCCollections.isEmpty(this.getModel().getEntryEntity("entryentity")), "flexpanelap1");
		this.getView().updateView("entryentity");
		// 重新设置数据没有被修改
		this.getModel().setDataChanged(false);
	}


	@Override
	public void click(MobileSearchTextChangeEvent evt) {
		String searchText = evt.getText();
		// Empty text is stored too; afterBindData then applies no filter.
		this.getPageCache().put("mobilesearchap", searchText);
		this.getView().invokeOperation("refresh");
	}

	private void entryFilter(String searchText) {
		// A row is kept if its attfile.textname (a non-empty String) or its attfile.number (a
		// String) contains the text, matched as a case-sensitive substring. For example, "01"
		// keeps number "A001" whatever its name, while a row with neither value as a String is
		// removed.
		this.getModel().getEntryEntity("entryentity").removeIf(dy -> {
					return (!(dy.get("attfile.textname") instanceof String)
							|| !WTCStringUtils.isNotEmpty(dy.getString("attfile.textname"))
							|| !dy.getString("attfile.textname").contains(searchText))
							&& (!(dy.get("attfile.number") instanceof String)
							|| !((String) dy.get("attfile.number")).contains(searchText));
				}
		);
	}


	@Override
	public void cancel() {
		// Cancelling the search closes the whole view rather than only clearing the text.
		this.getView().close();
	}
}
