/* Stand-in for the host's property-tree options: which properties FormTreeBuilder puts in the tree. */
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private Class<?> propType;
    private String currentEntity;
    private boolean includeChildEntity = true;
    private boolean includeBDPropPK = true;
    private boolean onlyPhysicsField;
    private boolean includeEntryEntityAsKeyPrefix;

    public PropTreeBuildOption() {
    }

    /**
     * @param context  unused by the stand-in (callers pass null)
     * @param propType only fields of this property class enter the tree
     */
    public PropTreeBuildOption(Object context, Class<?> propType) {
        this.propType = propType;
    }

    public Class<?> getPropType() {
        return propType;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    /** Whether child entities of entries (sub-entries) enter the tree. */
    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    /** Whether a reference field gets a "ref.id" node for the referenced record's primary key. */
    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    /** Whether only fields stored in this entity's tables enter (no fields read through references). */
    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    /** Whether entry field ids are written "entry.field" rather than "field". */
    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
