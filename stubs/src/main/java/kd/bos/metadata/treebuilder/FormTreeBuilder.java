/* Stand-in for the host's form tree builder: builds an entity's field tree from the stand-in metadata.
 * Root node: the entity (id = number); children: its pk "id" (no type filter), header fields, and each
 * entry as a node holding its pk and fields. A reference field holds "ref.sub" nodes for the referenced
 * entity's header fields (unless onlyPhysicsField) and "ref.id" (includeBDPropPK). */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(type.getName(), type.getDisplayName().getLocaleValue());
        addChildren(root, type, "", "id", option, true);
        return root;
    }

    /** Adds the pk (as pkId), the fields (ids with the prefix) and, if withEntries, the entries of type. */
    private static void addChildren(TreeNode node, MainEntityType type, String prefix, String pkId,
                                    PropTreeBuildOption option, boolean withEntries) {
        if (option.getPropType() == null) {
            node.getChildren().add(new TreeNode(pkId, node.getText() + ".ID"));
        }
        for (IDataEntityProperty prop : type.getFields().values()) {
            FieldProp field = (FieldProp) prop;
            if (option.getPropType() != null && !option.getPropType().isInstance(field)) {
                continue;
            }
            String caption = field.getDisplayName().getLocaleValue();
            TreeNode fieldNode = new TreeNode(prefix + field.getName(), caption);
            if (field.getRefEntity() != null) {
                if (!option.isOnlyPhysicsField()) {
                    for (IDataEntityProperty sub : EntityMetadataCache.getDataEntityType(field.getRefEntity()).getFields().values()) {
                        fieldNode.getChildren().add(new TreeNode(fieldNode.getId() + "." + sub.getName(),
                                caption + "." + sub.getDisplayName().getLocaleValue()));
                    }
                }
                if (option.isIncludeBDPropPK()) {
                    fieldNode.getChildren().add(new TreeNode(fieldNode.getId() + ".id", caption + ".ID"));
                }
            }
            node.getChildren().add(fieldNode);
        }
        if (!withEntries) {
            return;
        }
        for (EntryProp entry : type.getEntries().values()) {
            TreeNode entryNode = new TreeNode(entry.getName(), entry.getDisplayName().getLocaleValue());
            String entryPrefix = option.isIncludeEntryEntityAsKeyPrefix() ? entry.getName() + "." : "";
            addChildren(entryNode, entry.getItemType(), entryPrefix, entry.getName() + ".id", option,
                    option.isIncludeChildEntity());
            if (!entryNode.getChildren().isEmpty()) {
                node.getChildren().add(entryNode);
            }
        }
    }
}
