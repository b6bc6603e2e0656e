/*
 * Reads a file and returns the Base64 text of its UTF-8 bytes, either line by line as plain text
 * or, for an .xls workbook, as its first sheet flattened into semicolon-separated rows joined by
 * newlines.
 */
package util.file

import java.io.FileInputStream
import java.util.Base64

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.{DateUtil, Cell, Row}
import org.joda.time.format.DateTimeFormat

object FileToBase64 {
  val formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")

  def simpleConvert(filePath:String):String = {
    val buffer = new StringBuffer()
    val source = scala.io.Source.fromFile(filePath)
    // Line terminators are dropped by getLines and each line gets "\n", so "a\r\nb" becomes
    // "a\nb\n".
    for (line <- source.getLines()){
      buffer.append(line + "\n")
    }
    source.close()

    Base64.getEncoder.encodeToString(buffer.toString.getBytes("UTF-8")).replaceAll("\n","")
  }

  // Encodes the first sheet as lines of ';'-separated cell values
  def xlsConvert(path:String) = {
    val fileInputStream = new FileInputStream(path)
    val worksheet = new HSSFWorkbook(fileInputStream).getSheetAt(0)

    val lines = for (i <- 0 to worksheet.getLastRowNum) yield {
      val row = worksheet.getRow(i)
      // A null row gives an empty line; getLastCellNum is one past the last cell index, or -1 when
      // the row has no cells, which gives an empty range.
      val values = for (j <- 0 until Option(row).fold(0)(_.getLastCellNum)) yield {
        val cell = row.getCell(j, Row.CREATE_NULL_AS_BLANK)
        // A formula cell gives the value last computed for it.
        (if (cell.getCellType == Cell.CELL_TYPE_FORMULA) cell.getCachedFormulaResultType else cell.getCellType) match {
          case Cell.CELL_TYPE_NUMERIC =>
            if (DateUtil.isCellDateFormatted(cell)) {
              // Date cells become epoch milliseconds.
              cell.getDateCellValue.getTime.toString
            } else {
              // Numbers print as Double, so 5 becomes "5.0".
              cell.getNumericCellValue.toString
            }
          case Cell.CELL_TYPE_STRING => cell.getStringCellValue
          case Cell.CELL_TYPE_BOOLEAN => cell.getBooleanCellValue.toString
          // Blank and error cells, and missing ones, are empty.
          case _ => ""
        }
      }
      values.mkString(";")
    }
    Base64.getEncoder.encodeToString(lines.mkString("\n").getBytes("UTF-8")).replaceAll("\n","")
  }
}
