// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
