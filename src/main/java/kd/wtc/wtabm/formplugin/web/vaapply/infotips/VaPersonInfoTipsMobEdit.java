/*
 * Mobile counterpart of the PC tip page: it puts the TIPS custom parameter into a text area and
 * shows a button that opens the mobile employee home page. afterCreateNewData hides a label and a
 * second text area and hides the button when ENTITYID is the leave update or leave apply entity.
 * Any other id shows it. The button only reaches click because registerListener adds its click
 * listener.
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
public class VaPersonInfoTipsMobEdit extends HRDataBaseEdit {
	private static final String BTN_OK="btnok";
	private static final String LABELAP = "labelap";
	private static final String TEXTAREAFIELD = "textareafield";
	private static final String TEXTAREAFIELD1 = "textareafield1";
	private static final String APPID_HSSC="hssc";
	/**
	 * Mobile employee home form, opened instead of the PC personal file page.
	 */
	private static final String PAGE_MOB_MYERMANFILE="hspm_moberhome";
	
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
        // The label and the second text area are hidden on every open.
        this.getView().setVisible(Boolean.FALSE,LABELAP,TEXTAREAFIELD1);
        // Requests coming from the leave update or leave apply bills get no apply button.
        if(StringUtils.equalsAny(entityId, "wtabm_vaupdate", "wtabm_vaapply")){
        	this.getView().setVisible(Boolean.FALSE,BTN_OK);
        }else{
        	this.getView().setVisible(Boolean.TRUE,BTN_OK);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(StringUtils.equals(BTN_OK, key)){
        	FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(PAGE_MOB_MYERMANFILE);
			// Floating show type suits the mobile client, unlike the new main tab used on PC.
			formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
			formShowParameter.setAppId(APPID_HSSC);
			// The hssc app id is passed twice: as the form's app and as the checkRightAppId
			// parameter.
			formShowParameter.setCustomParam("checkRightAppId", APPID_HSSC);
			this.getView().showForm(formShowParameter);
        }
    }
}
