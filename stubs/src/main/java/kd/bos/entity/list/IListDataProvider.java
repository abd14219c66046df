// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Gives a list its rows, a page at a time.
 */
public interface IListDataProvider {

    DynamicObjectCollection getData(int start, int limit);
}
