// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty prop : this) {
            if (prop instanceof ICollectionProperty
                    && !(onlyDbProperty && prop instanceof DynamicProperty && ((DynamicProperty) prop).isDbIgnore())) {
                list.add((ICollectionProperty) prop);
            }
        }
        return list;
    }
}
