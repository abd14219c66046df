// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form;

public enum MessageBoxResult {
    OK(1);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
