package kd.wtc.wtabm.example;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;

/**
 * The start: does the host's part. It makes a person with an attendance file, two weeks of shifts, vacation types
 * with their base sets and an annual-leave quota, opens the vacation bill for oneself as that person, adds two rows
 * through the entry page, saves and submits, and prints the bill as the form shows it.
 */
public class VaApplyExample {

    public static void main(String[] args) {
        VaBaseData data = VaBaseData.create(LocalDate.of(2026, 3, 2));
        // pkId selects the stored bill to open. The start passes null because it fills in a new
        // bill.
        AbstractFormView bill = VaPages.openBill("wtabm_vaapplyself", null);
        // Org and attendance file are set before any row is added, so every row belongs to this
        // file's person.
        bill.getModel().setValue("org", data.org);
        bill.getModel().setValue("attfile", data.attFile);
        // The data's Monday is 2026-03-02. This row covers Monday and Tuesday. The next runs from
        // Friday 03-06 to Monday 03-09, across the weekend the roster marks as rest days.
        VaPages.addRow(bill, data.annualLeave, "2026-03-02", "2026-03-03");
        VaPages.addRow(bill, data.annualLeave, "2026-03-06", "2026-03-09");
        // Save comes before submit, in the order a user presses them.
        bill.invokeOperation("save");
        bill.invokeOperation("submit");

        DynamicObject saved = bill.getModel().getDataEntity();
        System.out.println(bill.getFormShowParameter().getCaption() + " " + saved.getString("billno") + " 状态 "
            + saved.getString("billstatus") + " 休假人 " + saved.getString("personid.name"));
        for (DynamicObject row : saved.getDynamicObjectCollection("entryentity")) {
            System.out.println(row.getString("entryvacationtype.name") + "\t" + row.getString("entrystarttimetext") + " ~ "
                + row.getString("entryendtimetext") + "\t" + row.getBigDecimal("entryapplytime").stripTrailingZeros().toPlainString()
                + "天（" + row.getBigDecimal("entryvatimehour").stripTrailingZeros().toPlainString() + "小时）");
        }
        // The sum text is read from the control state the form sent, not from the model.
        System.out.println("汇总：" + bill.getControlState("sumstr").get("text"));
        for (String tip : bill.getNotifications()) {
            System.out.println("提示：" + tip);
        }
    }
}
