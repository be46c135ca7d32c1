// Stand-in for the form platform's mobile bill show parameter.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {

    private static final long serialVersionUID = 1L;
}
