package com.calvevo.controller.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * @description 数值工具类
 */
public class NBSNumericUtil {

    /**
     * 四舍五入保留 places 位小数
     */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value) || places < 0) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
