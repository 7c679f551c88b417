/*
 * Converts between a list held in the event cache and CSV text, in the direction chosen by the
 * step's action. execute reads the source from StepsCache by the step's source path, runs the
 * conversion and writes the result back under the target object. Reading and writing both use
 * OpenCSV with the separator and quote character taken from the step properties. From CSV, each
 * cell is parsed as JSON where possible, and with headers enabled each row becomes a map keyed by
 * the header row.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.CsvDelimiter;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.CsvAction;
import at.lorrorix.flowy.core.models.steps.properties.CsvStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.exceptions.InvalidCsvSourceStepException;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public final class CsvStepExecutor implements StepExecutor<CsvStepProperties> {
    private final StepsCache stepsCache;
    private final ObjectMapper objectMapper;


    @Override
    public void execute(final StepArguments<CsvStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        final var cacheSource = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getSource(), Object.class);

        // Only JSON_TO_CSV selects the writer; any other action, including null, converts CSV to
        // JSON.
        final var result = CsvAction.JSON_TO_CSV.equals(properties.getAction()) ? jsonToCsv(cacheSource, properties) : csvToJson(cacheSource, properties);
        stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), result);
    }

    @Override
    public StepType getType() {
        return StepType.CSV;
    }

    private String jsonToCsv(final Object cacheSource, final CsvStepProperties properties) {
        // JSON to CSV needs a List and CSV to JSON needs a String; any other source type throws
        // InvalidCsvSourceStepException.
        if (cacheSource instanceof final List<?> cacheRecords) {
            return jsonToCsv(cacheRecords, properties);
        } else {
            throw new InvalidCsvSourceStepException("Source object must be an array");
        }
    }

    private List<?> csvToJson(final Object cacheSource, final CsvStepProperties properties) {
        if (cacheSource instanceof final String cacheCsv) {
            return csvToJson(cacheCsv, properties);
        } else {
            throw new InvalidCsvSourceStepException("Source object must be a string");
        }
    }

    @SneakyThrows
    private List<?> csvToJson(final String csv, final CsvStepProperties properties) {
        try (final var stringReader = new StringReader(csv);
             final var csvReader = createReader(stringReader, properties)) {

            // All rows are read into memory at once; each cell then goes through readValue, so a
            // row 1,abc,true becomes [1, "abc", true].
            final List<String[]> rawRows = csvReader.readAll();
            final List<List<Object>> rows = rawRows
                    .stream()
                    .map(row -> Arrays.stream(row).map(this::readValue).collect(Collectors.toList()))
                    .collect(Collectors.toList());

            // The first row becomes the keys of every later row. Empty input yields an empty list.
            // Missing cells of a row shorter than the header become empty text, and cells past the
            // header's width are dropped.
            if (properties.isIncludeHeaders() && !rows.isEmpty()) {
                final var headers = Arrays.asList(rawRows.get(0));
                // The header row itself is skipped; with headers a,b and a row 1,2 the entry is
                // {a=1, b=2}, and repeated header names keep only the last column's value.
                return rows.subList(1, rows.size())
                        .stream()
                        .map(line -> {
                            final HashMap<String, Object> map = new HashMap<>();
                            for (int i = 0; i < headers.size(); i++) {
                                // Header cells keep their raw text as keys.
                                map.put(headers.get(i), i < line.size() ? line.get(i) : "");
                            }

                            return map;
                        })
                        .collect(Collectors.toList());
            }
            return rows;
        }
    }

    /**
     * Separator and quote character are built the same way as in createWriter, so both directions
     * agree on them.
     */
    private CSVReader createReader(final StringReader stringReader, final CsvStepProperties properties) {
        final var parser = new CSVParserBuilder()
                .withSeparator(prepareDelimiter(properties))
                .withQuoteChar(properties.getQualifier().getValue())
                .build();

        return new CSVReaderBuilder(stringReader)
                .withCSVParser(parser)
                .build();
    }

    private ICSVWriter createWriter(final StringWriter stringWriter, final CsvStepProperties properties) {
        return new CSVWriterBuilder(stringWriter)
                .withSeparator(prepareDelimiter(properties))
                .withQuoteChar(properties.getQualifier().getValue())
                .build();
    }

    @SneakyThrows
    private String jsonToCsv(final List<?> cacheRecords, final CsvStepProperties properties) {
        try (final var stringWriter = new StringWriter();
             final var csvWriter = createWriter(stringWriter, properties)) {
            if (properties.isIncludeHeaders()) {
                // Header names are the filter keys, and each cell is found by the matching filter
                // value used as a path into one record.
                final String[] header = properties.getFilters().keySet().toArray(String[]::new);
                csvWriter.writeNext(header);
            }

            cacheRecords.forEach(cacheRecord -> {
                final String[] row = properties.getFilters().values().stream()
                        .map(s -> {
                            // The path is evaluated against the single record, not the event
                            // cache; a null result is written as the text "null" by
                            // String.valueOf.
                            final var element = stepsCache.get(s, cacheRecord, Object.class);
                            return String.valueOf(element);
                        }).toArray(String[]::new);
                csvWriter.writeNext(row);
            });

            // Read inside the try block, after every row is written and before the writer and
            // StringWriter are closed.
            return stringWriter.toString();
        }
    }

    /**
     * Parses a cell as one complete JSON value, so 42 becomes a number and {"a":1} a map, while
     * text such as abc, or 1 2 which leaves a trailing token, is returned unchanged.
     */
    private Object readValue(final String value) {
        try {
            return objectMapper.readerFor(Object.class)
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readValue(value);
        } catch (final Exception ignore) {
            return value;
        }
    }

    private Character prepareDelimiter(final CsvStepProperties properties) {
        // With CUSTOM the step's own custom character is used; every other delimiter supplies its
        // character through getValue.
        return CsvDelimiter.CUSTOM.equals(properties.getDelimiter()) ? properties.getCustomDelimiter() : properties.getDelimiter().getValue();
    }
}
