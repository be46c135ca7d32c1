package kd.wtc.wtabm.common.constants.batch;

/**
 * 批量假单信息页常量
 */
public interface BatchVaInfoConstants {
}
