// Stand-in for the attendance base service's mobile date-select helpers: the picked range into the row and the answer.
package kd.wtc.wtbs.formplugin.web.mobile;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class DateSelCustomUtil {

    private static final String PROJECT = "wtc-wtbs-formplugin";

    private DateSelCustomUtil() {
    }

    /**
     * Writes the page's dates and methods (a whole day when none is picked) into the row and into the answer
     * ("yyyy-MM-dd HH:mm", the method value and the display text); false with a tip when a date is missing.
     */
    public static boolean setEntityReturnData(IDataModel model, IFormView view, Map<String, String> returnData, DynamicObject entry,
                                              String startDateKey, String endDateKey, String startTimeTextKey,
                                              String endTimeTextKey, String startMethodKey, String endMethodKey) {
        Date start = (Date) model.getValue(startDateKey);
        Date end = (Date) model.getValue(endDateKey);
        if (start == null || end == null) {
            view.showTipNotification(ResManager.loadKDString("请选择开始和结束日期。", "DateSelCustomUtil_0", PROJECT));
            return false;
        }
        put(returnData, entry, startDateKey, startTimeTextKey, startMethodKey, start, (String) model.getValue(startMethodKey));
        put(returnData, entry, endDateKey, endTimeTextKey, endMethodKey, end, (String) model.getValue(endMethodKey));
        return true;
    }

    private static void put(Map<String, String> returnData, DynamicObject entry, String dateKey, String textKey, String methodKey,
                            Date date, String method) {
        WtcTimeRangeBtnTypeEnum type = WtcTimeRangeBtnTypeEnum.getEnumByValue(method);
        type = type == null ? WtcTimeRangeBtnTypeEnum.DAY : type;
        Date value = type == WtcTimeRangeBtnTypeEnum.CUSTOM ? date : WTCDateUtils.getDayStartTime(date);
        entry.set(dateKey, value);
        entry.set(methodKey, type.value);
        returnData.put(dateKey, WTCDateUtils.date2Str(value, "yyyy-MM-dd HH:mm"));
        returnData.put(methodKey, type.value);
        String day = WTCDateUtils.date2Str(value, "yyyy-MM-dd");
        switch (type) {
            case HALF_UP:
                returnData.put(textKey, day + " " + ResManager.loadKDString("上午", "DateSelCustomUtil_1", PROJECT));
                break;
            case HALF_DOWN:
                returnData.put(textKey, day + " " + ResManager.loadKDString("下午", "DateSelCustomUtil_2", PROJECT));
                break;
            case CUSTOM:
                returnData.put(textKey, WTCDateUtils.date2Str(value, "yyyy-MM-dd HH:mm"));
                break;
            default:
                returnData.put(textKey, day);
                break;
        }
    }

    /** Shows a tip and answers true when the end lies before the start. */
    public static boolean showTipCheck(IFormView view, Map<String, String> returnData, DynamicObject entry, String startKey,
                                       String endKey) {
        if (entry.getDate(startKey).after(entry.getDate(endKey))) {
            view.showTipNotification(ResManager.loadKDString("结束日期不能早于开始日期。", "DateSelCustomUtil_3", PROJECT));
            return true;
        }
        return false;
    }
}
