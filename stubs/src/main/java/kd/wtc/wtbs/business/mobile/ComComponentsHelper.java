// Stand-in for the attendance base service's mobile pop-ups: date, type and time-frame pages opened over a bill.
package kd.wtc.wtbs.business.mobile;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

public class ComComponentsHelper {

    private static final ComComponentsHelper INSTANCE = new ComComponentsHelper();

    public static ComComponentsHelper getInstance() {
        return INSTANCE;
    }

    /** The date page of the vacation bill, for a range of whole days. */
    public void openConSelectDate(IFormView view, String pageType, Map<String, Object> params, CloseCallBack closeCallBack) {
        MobileFormShowParameter parameter = parameter("wtabm_dateselcustomlayout", pageType, closeCallBack);
        params.forEach(parameter::setCustomParam);
        view.showForm(parameter);
    }

    /** A list to pick one item of (maps with "id" and "name"). */
    public void openNoHelpTypePage(IFormView view, String headText, String pageType, List<Map<String, String>> items,
                                   CloseCallBack closeCallBack) {
        MobileFormShowParameter parameter = parameter("wtbs_typeselcusstyle", pageType, closeCallBack);
        parameter.setCustomParam("headtext", headText);
        parameter.setCustomParam("selcusstyle", items);
        view.showForm(parameter);
    }

    /** The lactation time-slot page of the vacation bill, given the row's slots as JSON. */
    public void openTimeFramePage(IFormView view, String pageType, String timeFrameJson, CloseCallBack closeCallBack) {
        MobileFormShowParameter parameter = parameter("wtabm_vatimeframemob", pageType, closeCallBack);
        parameter.setCustomParam("selcusstyle", timeFrameJson);
        view.showForm(parameter);
    }

    private static MobileFormShowParameter parameter(String formId, String pageType, CloseCallBack closeCallBack) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCustomParam("pagetype", pageType);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
