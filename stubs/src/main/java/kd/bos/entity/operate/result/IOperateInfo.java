// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.operate.result;

/**
 * 操作中某个数据的一条提示（错误或校验信息）。
 */
public interface IOperateInfo {

    Object getPkValue();

    String getTitle();

    String getMessage();
}
