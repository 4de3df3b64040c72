package vkc.server.archive;

/**
 * A document content that cannot be stored in or read from the document store.
 */
public class DataStoreException extends Exception {

    public DataStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
