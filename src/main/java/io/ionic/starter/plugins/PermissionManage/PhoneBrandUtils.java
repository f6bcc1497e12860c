/*
 * Maps the device's reported brand string to a small enum so callers can branch on vendor without
 * comparing strings themselves.
 */
package io.ionic.starter.plugins.PermissionManage;

import android.os.Build;

public class PhoneBrandUtils {
    private static final String BRAND_HUAWEI = "huawei";
    private static final String BRAND_HONOR = "honor";
    private static final String BRAND_OPPO = "oppo";
    private static final String BRAND_XIAOMI = "xiaomi";
    private static final String BRAND_SAMSUNG = "samsung";
    private static final String BRAND_MEIZU = "meizu";
    private static final String BRAND_HTC = "htc";

    /**
     * Lowercases Build.BRAND and matches it exactly, so "HONOR" and "huawei" both give Huawei; a
     * null brand or any other value, including a brand with extra words or spaces, gives Unknown.
     */
    public static BrandEnum getPhoneBrand() {
        String brand = Build.BRAND;
        if (brand != null) {
            brand = brand.toLowerCase();
            switch (brand) {
                case BRAND_HUAWEI:
                case BRAND_HONOR:
                    return BrandEnum.Huawei;
                case BRAND_OPPO:
                    return BrandEnum.Oppo;
                case BRAND_XIAOMI:
                    return BrandEnum.Xiaomi;
                case BRAND_SAMSUNG:
                    return BrandEnum.Samsung;
                case BRAND_MEIZU:
                    return BrandEnum.Meizu;
                case BRAND_HTC:
                    return BrandEnum.HTC;
            }
        }
        return BrandEnum.Unknown;
    }

    public enum BrandEnum {
        Huawei,
        Oppo,
        Xiaomi,
        Meizu,
        Samsung,
        HTC,
        Unknown
    }
}
