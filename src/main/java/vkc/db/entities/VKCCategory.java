package vkc.db.entities;

import java.io.Serializable;

/**
 * A category of the archive; categories form a tree under the root category.
 */
public class VKCCategory implements Serializable {

    public static final int FLAG_CREATED = 0;
    public static final int FLAG_ACTIVE = 1;
}
