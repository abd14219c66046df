// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    Object getPKValue();
}
