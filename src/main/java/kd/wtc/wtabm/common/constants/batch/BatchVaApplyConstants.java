package kd.wtc.wtabm.common.constants.batch;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 批量休假申请单常量
 */
public interface BatchVaApplyConstants {

    /** 变更单按原单恢复一行时不恢复的字段：与原单的关联和不休假标记 */
    Set<String> NOTSETVALUEKEYS = new HashSet<>(Arrays.asList("entryparent", "entryparentid", "isnotleave"));
}
