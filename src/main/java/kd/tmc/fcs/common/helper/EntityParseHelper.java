/*
 * Builds a bill's field tree for the field picker (tmc_selectfield): the bill's physical fields,
 * entries with their key as prefix, and an internal-id node for the bill ("id"), each entry
 * ("entry.id") and each reference ("ref.id"). Internal-id nodes are captioned "<owner>.内码" with
 * the resource PayAccessEdit_1, which is how PayAccessEdit recognises such a pick.
 */
package kd.tmc.fcs.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

/**
 * <p>实体解析：单据字段树</p>
 */
public class EntityParseHelper {

    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getMainType();
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(type.getName());
        option.setOnlyPhysicsField(true);
        option.setIncludeBDPropPK(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        captionIdNodes(root, ResManager.loadKDString("%s内码", "PayAccessEdit_1", "tmc-fcs-common", new Object[]{ "." }));
        return root;
    }

    /** Captions every internal-id child of node as "<node caption>.内码", depth first. */
    private static void captionIdNodes(TreeNode node, String idCaption) {
        for (TreeNode child : node.getChildren()) {
            if ("id".equals(child.getId()) || child.getId().endsWith(".id")) {
                child.setText(node.getText() + idCaption);
            }
            captionIdNodes(child, idCaption);
        }
    }
}
