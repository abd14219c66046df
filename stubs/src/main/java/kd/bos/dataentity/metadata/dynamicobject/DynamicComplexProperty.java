// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
