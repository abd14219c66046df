// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.datamodel;

/**
 * A field shown in a list (the project only names the type).
 */
public class ListField {
}
