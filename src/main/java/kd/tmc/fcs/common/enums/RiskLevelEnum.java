/*
 * 交易风险等级：风险悬浮窗按智能洞察与大数据分析的结论给出低、中、高风险，
 * 每个等级带图标路径、显示文字与字体颜色。
 */
package kd.tmc.fcs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交易风险等级
 */
public enum RiskLevelEnum {
    /**
     * MEDIUM_RISK and HIGH_RISK share the same warning icon and differ only in their text and
     * colour. LOW_RISK is the only level with the success icon.
     */
    LOW_RISK("/icons/pc/state/success_28_28.png", "低风险", "RiskLevelEnum_0", "#1BA854"),
    MEDIUM_RISK("/icons/pc/state/warning34_34.png", "中风险", "RiskLevelEnum_1", "#FF991C"),
    HIGH_RISK("/icons/pc/state/warning34_34.png", "高风险", "RiskLevelEnum_2", "#FB2323");

    /**
     * Icon path under /icons/pc/state, not a cache key.
     */
    private final String backgroundImgKey;
    private final String text;
    private final String resId;
    private final String color;

    RiskLevelEnum(String backgroundImgKey, String text, String resId, String color) {
        this.backgroundImgKey = backgroundImgKey;
        this.text = text;
        this.resId = resId;
        this.color = color;
    }

    /** 等级图标路径 */
    public String getBackgroundImgKey() {
        return backgroundImgKey;
    }

    /** 等级文字（多语言） */
    public String getText() {
        // The text is looked up on every call through the resource id in the tmc-fcs-common
        // project. The stored Chinese text is the default passed to ResManager.
        return ResManager.loadKDString(text, resId, "tmc-fcs-common");
    }

    /** 等级文字的颜色，#RRGGBB */
    public String getColor() {
        return color;
    }
}
