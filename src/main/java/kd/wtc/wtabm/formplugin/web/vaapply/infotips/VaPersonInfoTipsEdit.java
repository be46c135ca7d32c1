/*
 * Shows a tip text handed over by the opening page and, depending on which entity opened it,
 * offers a button that leads to the personal employee-file page. afterCreateNewData reads the TIPS
 * and ENTITYID custom parameters, writes the tip into the text area, hides two labels and decides
 * whether the OK button is visible. The click listener registered in registerListener is what lets
 * click react to that button, which opens the file page in a new main tab.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.infotips;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * 提示编辑页
 */
public class VaPersonInfoTipsEdit extends HRDataBaseEdit {
	private static final String BTN_OK="btnok";
	private static final String LABELAP = "labelap";
	private static final String LABELAP1 = "labelap1";

	private static final String TEXTAREAFIELD = "textareafield";
	private static final String APPID_HSSC="hssc";
	private static final String PAGE_PC_MYERMANFILE="hspm_myermanfile";
	private static final String PAGE_HROBS_PC_PORTALHOME = "hrobs_pc_portalhome";
	/**
	 * Custom-parameter keys the opener must set; public so the opening code can use the same
	 * names.
	 */
	public static final String TIPS = "TIPS";
	public static final String ENTITYID = "ENTITYID";

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter  formShowParameter= this.getView().getFormShowParameter();
        String tips = (String)formShowParameter.getCustomParam(TIPS);
        this.getModel().setValue(TEXTAREAFIELD,tips);
        String entityId = (String)formShowParameter.getCustomParam(ENTITYID);
        // Both labels are hidden on every open, whatever entity id arrives.
        this.getView().setVisible(Boolean.FALSE,LABELAP,LABELAP1);
      //entityId为wtabm_vaupdate或wtabm_vaapply时不显示立即申请按钮
        if(StringUtils.equalsAny(entityId, "wtabm_vaupdate", "wtabm_vaapply")){
        	this.getView().setVisible(Boolean.FALSE,BTN_OK);
        }else{
        	// Any other entity id keeps the shortcut to the employee file visible.
        	this.getView().setVisible(Boolean.TRUE,BTN_OK);
        }
     
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control)e.getSource();
        String key = control.getKey();
        if(StringUtils.equals(BTN_OK, key)){
        	FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(PAGE_PC_MYERMANFILE);
			// Opens as a new tab of the main window, where the mobile version uses a floating
			// page.
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setAppId(APPID_HSSC);
			// Besides the app id, hssc is also passed as the checkRightAppId custom parameter of
			// the opened page.
			formShowParameter.setCustomParam("checkRightAppId", APPID_HSSC);
            this.getView().showForm(formShowParameter);
        }
    }
}
