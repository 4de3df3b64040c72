/*
 * Opens an .xls or .xlsx workbook with POI and writes each sheet as a paragraph, headed by the
 * sheet name and followed by one run per row. DataFormatter with a formula evaluator gives each
 * cell as displayed, with formulas shown as their computed result.
 */
package vkc.converter;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import vkc.util.FileUtils;

/**
 * Converts Excel workbooks (.xls and .xlsx) with POI: each sheet's name as heading, then a line
 * for each row with the cells as Excel shows them.
 */
public class MsExcelDocConverter extends AbstractDocConverter {

    public void convert(URL docFile, Collection conversions) {
        begin();
        InputStream in = null;
        try {
            in = docFile.openStream();
            Workbook workbook = WorkbookFactory.create(in);
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                paragraph();
                // heading(2) gives weight 3, between body text and a title.
                add(sheet.getSheetName(), heading(2));
                for (Iterator rows = sheet.rowIterator(); rows.hasNext();) {
                    StringBuffer line = new StringBuffer();
                    for (Iterator cells = ((Row) rows.next()).cellIterator(); cells.hasNext();) {
                        // Cells are joined with spaces. add collapses them and trims the trailing
                        // one, and it skips a row whose cells are all empty.
                        line.append(formatter.formatCellValue((Cell) cells.next(), evaluator)).append(' ');
                    }
                    // Without a new line each row would merge into the run before it, because
                    // consecutive TEXT runs on one line are joined.
                    newLine();
                    add(line.toString(), TEXT);
                }
            }
            workbook.close();
        } catch (Exception e) {
            failed(docFile, e);
        } finally {
            FileUtils.closeInputStream(in);
        }
    }
}
