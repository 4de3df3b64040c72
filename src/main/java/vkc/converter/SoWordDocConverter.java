package vkc.converter;

/**
 * Converts word processor documents (doc, docx, rtf, txt, sxw and the like) through LibreOffice, see SOfficeDocConverter.
 */
public class SoWordDocConverter extends SOfficeDocConverter {
}
