package vkc.db.serializer;

/**
 * Serializer of the document types (table DOCUMENTTYPES). DocConverter reads the table itself
 * and logs its failures under this class.
 */
public class VKCDocumentTypeSerializer {

    private VKCDocumentTypeSerializer() {}
}
