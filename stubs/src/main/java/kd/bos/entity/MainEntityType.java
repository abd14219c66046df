// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType implements Cloneable {
    private String id;
    private String inheritPath = "";
    private final Map<String, Class<?>> operationServices = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    /** 实体的操作：执行该操作的实体操作服务类 */
    public void registerOperation(String operateKey, Class<?> serviceClass) {
        operationServices.put(operateKey, serviceClass);
    }

    public Class<?> getOperationServiceClass(String operateKey) {
        return operationServices.get(operateKey);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        return copy;
    }
}
