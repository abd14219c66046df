/*
 * Deep-copies an object by writing it to a byte array with Java serialization and reading it back.
 */
package kd.bos.ext.ssc.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象深拷贝（序列化方式）
 */
public class ObjectCloneUtil {

    /**
     * 深拷贝对象，null 返回 null
     * @param obj 可序列化对象
     * @return 拷贝
     */
    public static Object cloneObject(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The output stream is closed before reading, so every byte is in the buffer first.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Serialization failures, including an object that is not Serializable, surface as
            // IllegalStateException naming the class.
            throw new IllegalStateException("clone object failed: " + obj.getClass().getName(), e);
        }
    }
}
