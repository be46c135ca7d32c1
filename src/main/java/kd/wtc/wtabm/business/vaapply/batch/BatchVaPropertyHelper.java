/*
 * Builds the fixed mapping from batch info-page fields (keys) to batch bill fields (values). A
 * LinkedHashMap keeps this insertion order for callers that iterate it. Keys prefixed with
 * entryentity. are page grid fields; the rest are page header fields.
 */
package kd.wtc.wtabm.business.vaapply.batch;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 批量假单信息页字段与批量休假申请单字段的对应
 */
public class BatchVaPropertyHelper {

    private BatchVaPropertyHelper() {
    }

    /**
     * 信息页的每一人成为单据的一行申请，信息页的休假信息成为该行的休假明细
     */
    public static Map<String, String> getBillModelPropertyMap() {
        // A new map is built on every call, so a caller can change its copy without affecting
        // others.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("entryentity.entryid", "entryentity.id");
        map.put("entryentity.attfilebasef7", "entryentity.attfilebasef7");
        map.put("entryentity.attfile", "entryentity.attfile");
        map.put("entryentity.personid", "entryentity.personid");
        // Values with three segments point into the bill's sub-entry; initEditVaInfoForm picks the
        // sub-entry or the row by that segment count.
        String sub = "entryentity.subentryentity.";
        map.put("vacationtype", sub + "entryvacationtype");
        map.put("startdate", sub + "entrystartdate");
        map.put("enddate", sub + "entryenddate");
        map.put("startmethod", sub + "entrystartmethod");
        map.put("endmethod", sub + "entryendmethod");
        map.put("reasontext", sub + "entryreason");
        map.put("entryentity.unit", sub + "entryunit");
        map.put("entryentity.vatimeday", sub + "entryvatimeday");
        map.put("entryentity.vatimehour", sub + "entryvatimehour");
        map.put("entryentity.applytime", sub + "entryapplytime");
        return map;
    }
}
