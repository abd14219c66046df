// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.events;

import kd.bos.entity.list.IListDataProvider;

/**
 * Lets a plug-in supply the list's data provider.
 */
public class BeforeCreateListDataProviderArgs {

    private IListDataProvider listDataProvider;

    public IListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
