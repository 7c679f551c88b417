/*
 * Converts between spreadsheets and list data held in StepsCache for one event. XLS_TO_JSON reads
 * a cached file and parses its first sheet into rows of cell values. With includeHeaders, it turns
 * those rows into maps keyed by camelCased first-row text; otherwise it stores the raw row lists.
 * JSON_TO_XLS reads a cached list of maps, writes one row per map into a new single-sheet
 * workbook, and stores the bytes as a cache file under the target name.
 */
package at.lorrorix.flowy.processing.steps.xls;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.core.models.steps.properties.XlsStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@RequiredArgsConstructor
@Slf4j
public final class XlsStepExecutor implements StepExecutor<XlsStepProperties> {

  private final StepsCache stepsCache;

  @Override
  @SneakyThrows
  public void execute(final StepArguments<XlsStepProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();

    switch (stepArguments.getStep().getProperties().getAction()) {
      case XLS_TO_JSON -> xlsToJson(stepArguments.getEventEntity().getId(), properties);
      case JSON_TO_XLS -> jsonToXls(
        stepArguments.getEventEntity().getId(),
        stepArguments.getStepLogId(),
        properties
      );
      // Actions other than the two conversions leave the cache untouched.
      default -> {}
    }
  }

  @Override
  public StepType getType() {
    return StepType.XLS;
  }

  private void xlsToJson(final long eventId, final XlsStepProperties properties) throws IOException {
    final CacheFile cacheFile = stepsCache.getCacheFile(eventId, properties.getSource());

    try (
      final ByteArrayInputStream inputStream = new ByteArrayInputStream(cacheFile.getFile());
      final Workbook workbook = WorkbookFactory.create(inputStream)
    ) {
      // Only the first sheet is read; WorkbookFactory detects the file format from its bytes.
      final Sheet sheet = workbook.getSheetAt(0);
      final List<List<Object>> rows = new ArrayList<>();
      // Sheet and row iteration visit only rows and cells present in the file, so a skipped cell
      // shifts later values left instead of leaving a null.
      sheet.forEach(row -> {
          final List<Object> cells = new ArrayList<>();
          row.forEach(cell -> {
            final Serializable value;
            switch (cell.getCellType()) {
              case BOOLEAN -> value = cell.getBooleanCellValue();
              case BLANK -> value = null;
              // Date cells are numeric in the workbook, so they arrive here as plain doubles.
              case NUMERIC -> value = cell.getNumericCellValue();
              // A formula contributes its last cached result, not the formula text; the workbook
              // is never re-evaluated.
              case FORMULA -> value = switch (cell.getCachedFormulaResultType()) {
                case NUMERIC -> cell.getNumericCellValue();
                case BOOLEAN -> cell.getBooleanCellValue();
                case ERROR -> FormulaError.forInt(cell.getErrorCellValue()).getString();
                default -> cell.getStringCellValue();
              };
              case ERROR -> value = FormulaError.forInt(cell.getErrorCellValue()).getString();
              // String cells go through getStringCellValue.
              default -> value = cell.getStringCellValue();
            }
            cells.add(value);
          });

          rows.add(cells);
        }
      );

      if (properties.isIncludeHeaders() && !rows.isEmpty()) {
        // First row cells become camelCase keys made of their alphanumeric words
        final List<String> headers = rows.get(0)
          .stream()
          .map(cell -> {
            // Example: " Order ID (new) " loses the brackets to give "Order ID new", capitalizes
            // to "OrderIDNew" and ends as "orderIDNew"; a blank header becomes the empty key.
            final var headerWords = Objects.toString(cell, "")
              .trim()
              .replaceAll("[^A-Za-z0-9 ]", "")
              .split(" +");
            final var header = Arrays.stream(headerWords)
              .filter(Predicate.not(String::isEmpty))
              .map(StringUtils::capitalize)
              .collect(Collectors.joining());
            return StringUtils.uncapitalize(header);
          })
          .toList();

        // Each data row is read up to the header count: missing trailing cells become null and
        // extra cells are dropped. Equal headers share one key, and the later column wins.
        final List<Map<String, Object>> result = rows.subList(1, rows.size())
          .stream()
          .map(line -> {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < headers.size(); i++) {
              map.put(headers.get(i), i < line.size() ? line.get(i) : null);
            }

            return map;
          })
          .collect(Collectors.toList());

        stepsCache.set(eventId, properties.getTargetObject(), result);
      } else {
        // Without headers, or for an empty sheet, the raw list of row lists is stored, including
        // the first row.
        stepsCache.set(eventId, properties.getTargetObject(), rows);
      }
    }
  }

  private void jsonToXls(
    final long eventId,
    final long stepLogId,
    final XlsStepProperties properties
  ) throws IOException {
    final Object data = stepsCache.safeGet(eventId, properties.getSource(), Object.class);
    // A source that is not a list, including a missing value, fails with IllegalArgumentException
    // and writes nothing.
    if (data instanceof final List records) {
      stepsCache.setFile(
        eventId,
        stepLogId,
        properties.getTargetObject(),
        null,
        jsonToXls(records, properties)
      );
    } else {
      throw new IllegalArgumentException("Source object must be an array");
    }
  }

  private byte[] jsonToXls(
    final List<Object> records,
    final XlsStepProperties properties
  ) throws IOException {
    try (final XSSFWorkbook workbook = new XSSFWorkbook()) {
      final XSSFSheet sheet = workbook.createSheet();
      int rowNum = 0;
      for (int index = 0; index < records.size(); index++) {
        // Any non-map element aborts the whole conversion.
        if (!(records.get(index) instanceof final Map record)) {
          throw new IllegalArgumentException("Source element must be an object");
        }

        // Columns follow each record's own key order, so records with different keys or ordering
        // place values in different columns.
        final List<String> keys = record.keySet().stream().toList();
        // The header row is written once, from the first record's keys only.
        if (properties.isIncludeHeaders() && index == 0) {
          final XSSFRow row = sheet.createRow(rowNum);
          rowNum++;
          for (int keyIndex = 0; keyIndex < keys.size(); keyIndex++) {
            final XSSFCell cell = row.createCell(keyIndex);
            cell.setCellValue(keys.get(keyIndex));
          }
        }

        final XSSFRow row = sheet.createRow(rowNum);
        rowNum++;
        for (int keyIndex = 0; keyIndex < keys.size(); keyIndex++) {
          final XSSFCell cell = row.createCell(keyIndex);
          // Every value is written as text; null becomes "null" and 3 becomes "3".
          cell.setCellValue(String.valueOf(record.get(keys.get(keyIndex))));
        }
      }

      final ByteArrayOutputStream result = new ByteArrayOutputStream();
      workbook.write(result);

      // An empty list still yields a valid workbook with one empty sheet.
      return result.toByteArray();
    }
  }

}
