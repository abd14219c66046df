// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

/**
 * The filter of a list page.
 */
public class ListFilterParameter extends FilterParameter {
}
