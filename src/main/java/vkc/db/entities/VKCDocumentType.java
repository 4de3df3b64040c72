/*
 * Holds the values of one document type as plain fields set one by one. Only the id, extension,
 * MIME type and convertible flag can be read back through methods; the other fields have setters
 * alone. isConvertible turns the stored Integer flag into a boolean, so callers never handle the
 * number or its null case.
 */
package vkc.db.entities;

import java.io.Serializable;

/**
 * A document type: one row of table DOCUMENTTYPES, with its MIME type and file extension.
 */
public class VKCDocumentType implements Serializable {

    private Integer docTypeId;
    private String extensionKey;
    private String extension;
    private String description;
    private String descriptionKey;
    private String shortDescription;
    private Integer internal;
    private String mimeType;
    private String imgPath;
    private String iconExtension;
    /**
     * Kept as a number rather than a boolean; isConvertible reads null and 0 as false and any
     * other value as true.
     */
    private Integer convertible;
    /**
     * An Integer flag like convertible, but with no reader in this class.
     */
    private Integer editable;

    public Integer getDocTypeId() {
        return docTypeId;
    }

    public void setDocTypeId(Integer docTypeId) {
        this.docTypeId = docTypeId;
    }

    public void setExtensionKey(String extensionKey) {
        this.extensionKey = extensionKey;
    }

    /**
     * @return the file extension without dot, e.g. "pdf"
     */
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionKey(String descriptionKey) {
        this.descriptionKey = descriptionKey;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setInternal(Integer internal) {
        this.internal = internal;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setIconExtension(String iconExtension) {
        this.iconExtension = iconExtension;
    }

    /**
     * @return true when a converter makes text (TDF) of documents of this type
     */
    public boolean isConvertible() {
        // The null check comes first so a null flag gives false instead of a NullPointerException
        // on unboxing; for example 0 gives false and 1 or 2 give true.
        return convertible != null && convertible.intValue() != 0;
    }

    public void setConvertible(Integer convertible) {
        this.convertible = convertible;
    }

    public void setEditable(Integer editable) {
        this.editable = editable;
    }
}
