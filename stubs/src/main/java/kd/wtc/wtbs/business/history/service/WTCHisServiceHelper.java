// Stand-in for the attendance base service's versioned base data: the filter of enabled records.
package kd.wtc.wtbs.business.history.service;

import kd.bos.orm.query.QFilter;

public class WTCHisServiceHelper {

    private WTCHisServiceHelper() {
    }

    public static QFilter statusValidQFilter() {
        return new QFilter("enable", "=", "1");
    }
}
