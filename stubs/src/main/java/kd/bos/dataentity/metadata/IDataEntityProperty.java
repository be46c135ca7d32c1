// Stand-in for the form platform's property metadata: one field of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    int getOrdinal();

    IDataEntityType getParent();
}
