/*
 * Checks both converters by decoding their Base64 output as UTF-8. simpleConvert rewrites a text
 * file with "\n" line ends, and xlsConvert writes the first sheet of a workbook as ";"-separated
 * rows.
 */
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.{Base64, Date}

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Test
import util.file.FileToBase64

class FileToBase64Test {
  private def decode(base64: String): String = new String(Base64.getDecoder.decode(base64), "UTF-8")

  @Test def textLinesEndWithNewline(): Unit = {
    val file = Files.createTempFile("text", ".csv")
    Files.write(file, "a;b\r\nc;é".getBytes("UTF-8"))
    // "\r\n" becomes "\n", the last line gains a newline, and "é" survives the UTF-8 round trip.
    assertEquals("a;b\nc;é\n", decode(FileToBase64.simpleConvert(file.toString)))
  }

  @Test def firstSheetAsSeparatedValues(): Unit = {
    val workbook = new HSSFWorkbook()
    val dateStyle = workbook.createCellStyle()
    dateStyle.setDataFormat(workbook.getCreationHelper.createDataFormat().getFormat("dd/MM/yyyy"))
    val sheet = workbook.createSheet()
    val header = sheet.createRow(0)
    header.createCell(0).setCellValue("station")
    header.createCell(1).setCellValue("value")
    val row = sheet.createRow(1)
    row.createCell(0).setCellValue("S1")
    row.createCell(1).setCellValue(5)
    val date = row.createCell(2)
    date.setCellValue(new Date(1700000000000L))
    date.setCellStyle(dateStyle)
    val file = Files.createTempFile("sheet", ".xls")
    workbook.write(new FileOutputStream(file.toFile))
    // The number 5 comes out as "5.0", and the date cell comes out as its epoch millis despite the
    // date style. Rows are joined by "\n" with no final one, and the two-cell header is not padded
    // to three cells.
    assertEquals("station;value\nS1;5.0;1700000000000", decode(FileToBase64.xlsConvert(file.toString)))
  }

  @Test def emptyRowsAndCellsOfAnyTypeAreRead(): Unit = {
    val workbook = new HSSFWorkbook()
    val sheet = workbook.createSheet()
    sheet.createRow(0).createCell(0).setCellValue(true)
    val row = sheet.createRow(2)
    row.createCell(0).setCellFormula("1+1")
    row.createCell(1)
    row.createCell(3).setCellValue("x")
    workbook.getCreationHelper.createFormulaEvaluator().evaluateAll()
    val file = Files.createTempFile("sheet", ".xls")
    workbook.write(new FileOutputStream(file.toFile))
    // The missing row 1 gives an empty line, and the formula gives its evaluated value 2.0. The
    // blank cell 1 and the absent cell 2 both give empty fields.
    assertEquals("true\n\n2.0;;;x", decode(FileToBase64.xlsConvert(file.toString)))
  }
}
