// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form;

/**
 * Text values kept for the life of a page.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
