/* Stand-in for the host platform's entry property: an entry of an entity, with the type of its rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final MainEntityType itemType;

    public EntryProp(String name, MainEntityType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return itemType.getDisplayName();
    }

    public MainEntityType getItemType() {
        return itemType;
    }
}
