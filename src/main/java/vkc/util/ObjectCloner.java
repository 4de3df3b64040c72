package vkc.util;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Turns serialized objects back into objects.
 */
public class ObjectCloner {

	/**
	 * @param s the bytes of a Java object stream, one character (ISO-8859-1) a byte
	 * @return the object the stream holds
	 */
	public static Object toObject(String s) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(s.getBytes("ISO-8859-1")));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
