// Stand-in for the form platform's database helper: global ids only.
package kd.bos.db;

import kd.bos.id.ID;

public class DB {

    private DB() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
