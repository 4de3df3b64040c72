package vkc.db.entities;

import java.io.Serializable;

/**
 * A document of the archive.
 */
public class VKCDocument implements Serializable {

    public static final int FLAG_PUBLISHED = 1;
    public static final int FLAG_EXPIRED = 2;
    public static final int FLAG_DELETED = 3;
}
