package vkc.converter;

/**
 * Converts spreadsheets through LibreOffice, see SOfficeDocConverter.
 */
public class SoExcelDocConverter extends SOfficeDocConverter {
}
