// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private String name;
    private boolean dbIgnore;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        for (IDataEntityProperty prop : properties) {
            if (prop.getName() != null && prop.getName().equalsIgnoreCase(name)) {
                return prop;
            }
        }
        return null;
    }

    public void registerSimpleProperty(DynamicSimpleProperty prop) {
        properties.add(prop);
    }

    public void registerComplexProperty(DynamicComplexProperty prop) {
        properties.add(prop);
    }

    public void registerCollectionProperty(DynamicCollectionProperty prop) {
        properties.add(prop);
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }
}
