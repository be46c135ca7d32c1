// Stand-in for the HR base layer's bill plug-in base, on the platform's bill plug-in.
package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class HRCoreBaseBillEdit extends AbstractBillPlugIn {
}
