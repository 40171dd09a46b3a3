/*
 * Parameter of EntityParseHelper.buildBillTreeNodes: the bill whose field tree is built.
 */
package kd.tmc.fcs.common.helper;

import kd.bos.entity.MainEntityType;

/**
 * <p>单据字段树构建参数</p>
 */
public class BillTreeBuildParameter {

    private final MainEntityType mainType;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }
}
