// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper.image;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 影像系统，数据在存储中：
 * image_system 每个影像编号一行 {imagenumber, state（"2" 正常、"3" 退回重扫）, message, operatorid, modifytime}；
 * image_config 一行 {serverurl}：查看影像的地址前缀。
 */
public class ImageServiceHelper {
    public static final String IMAGE_ENTITY = "image_system";
    public static final String CONFIG_ENTITY = "image_config";
    public static final String STATE_NORMAL = "2";
    public static final String STATE_RESCAN = "3";

    /** 退回重扫：影像须存在且不在重扫中，置为 "3" 并记下原因与操作人 */
    public static void imageRscan(String imageNumber, String message, String userId) {
        DynamicObject image = findImage(imageNumber);
        if (STATE_RESCAN.equals(image.getString("state"))) {
            throw new KDException(String.format("影像 %s 已处于退回重扫状态。", imageNumber));
        }
        changeState(image, STATE_RESCAN, message, userId);
    }

    /** 取消退回重扫：影像须在重扫中，回到 "2" */
    public static void cancelRescan(String imageNumber, String message, String userId) {
        DynamicObject image = findImage(imageNumber);
        if (!STATE_RESCAN.equals(image.getString("state"))) {
            throw new KDException(String.format("影像 %s 不是退回重扫状态，不能取消退回重扫。", imageNumber));
        }
        changeState(image, STATE_NORMAL, message, userId);
    }

    /** 查看影像的地址；影像系统中没有该影像时为 null，未配置地址时抛出异常 */
    public static String viewPhoto(String imageNumber, String userId, String userName) {
        if (imageNumber == null || DataStore.find(IMAGE_ENTITY, byNumber(imageNumber)).isEmpty()) {
            return null;
        }
        List<DynamicObject> configs = DataStore.find(CONFIG_ENTITY, null);
        String base = configs.isEmpty() ? null : configs.get(0).getString("serverurl");
        if (base == null || base.trim().isEmpty()) {
            throw new KDException("影像系统地址未配置。");
        }
        return base + (base.contains("?") ? "&" : "?") + "imageNumber=" + encode(imageNumber)
                + "&userId=" + encode(userId) + "&userName=" + encode(userName);
    }

    private static DynamicObject findImage(String imageNumber) {
        List<DynamicObject> images = imageNumber == null ? null : DataStore.find(IMAGE_ENTITY, byNumber(imageNumber));
        if (images == null || images.isEmpty()) {
            throw new KDException(String.format("影像系统中不存在影像 %s。", imageNumber));
        }
        return images.get(0);
    }

    private static void changeState(DynamicObject image, String state, String message, String userId) {
        image.set("state", state);
        image.set("message", message);
        image.set("operatorid", userId);
        image.set("modifytime", new Date());
        DataStore.save(image);
    }

    private static QFilter[] byNumber(String imageNumber) {
        return new QFilter[] {new QFilter("imagenumber", "=", imageNumber)};
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
