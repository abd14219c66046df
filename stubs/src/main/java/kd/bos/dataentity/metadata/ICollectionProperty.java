// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
