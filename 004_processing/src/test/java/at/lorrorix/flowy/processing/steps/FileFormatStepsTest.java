/*
 * Exercises the ZIP, XLS, PDF, IMAGE, QR, OCR and LATEX steps by running whole processes and
 * reading the JSON response body. Most tests round-trip data: one action writes a file into the
 * cache and the opposite action reads it back, so one assertion covers both directions. Templates
 * are inserted straight into the text_template table and referenced by their unique name. The OCR
 * and LaTeX tests are skipped through JUnit assumptions when the needed native tools are absent.
 */
package at.lorrorix.flowy.processing.steps;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The file format steps (ZIP, XLS, PDF, IMAGE, QR, OCR, LATEX) run in a process behind a REST
 * trigger. Files are made by a GROOVY script (a byte[] result becomes a cached file) or by the steps
 * themselves, and read back by the opposite action.
 */
class FileFormatStepsTest extends StepRunTest {

    /**
     * Inserts a MUSTACHE template of the given type with empty variable configs. It returns the
     * template's unique name, which steps pass as textTemplate.
     */
    private String createTextTemplate(final String type, final String body) {
        final String name = unique("template");
        jdbc.update("""
                insert into text_template (name, body, engine, type, variable_configs, created_on, modified_on)
                values (?, ?, 'MUSTACHE', ?, '{}'::jsonb, now(), now())""", name, body, type);
        return name;
    }

    /**
     * True when any PATH directory holds an executable file with the given name. A missing PATH
     * variable is treated as an empty string.
     */
    private static boolean onPath(final String program) {
        return Arrays.stream(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
                .anyMatch(dir -> new File(dir, program).canExecute());
    }

    @Test
    void zipPacksFilesAndUnpacksThem() throws Exception {
        // Step 1 turns the request text and a literal into byte arrays, and step 2 packs both
        // under the docs folder. Step 3 unpacks the archive into a list of entries, and step 4
        // maps each entry to its path, name and decoded text.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"files","type":"GROOVY","properties":{"set":{"$.a":"$.restRequest.requestBody.a.bytes","$.b":"'second file'.bytes"}}},
                  {"id":2,"name":"pack","type":"ZIP","properties":{"action":"COMPRESS","targetObject":"$.zip","fields":{"entries":[
                    {"path":"docs","name":"a.txt","content":"$.a"},{"path":"docs","name":"b.txt","content":"$.b"}]}}},
                  {"id":3,"name":"unpack","type":"ZIP","properties":{"action":"DECOMPRESS","targetObject":"$.entries","fields":{"sourceObject":"$.zip"}}},
                  {"id":4,"name":"answer","type":"GROOVY","properties":{"set":{"$.restResponse.body.entries":
                    "$.entries.collect { [path: it.path.toString(), name: it.name, text: new String(it.content)] }"}}}
                ]}""", """
                {"a":"first file"}""");

        assertThat(body.at("/entries")).hasSize(2);
        // The unpacked path carries a trailing platform separator, so on Unix "docs" comes back as
        // "docs/".
        assertThat(body.at("/entries/0/path").asText()).isEqualTo("docs" + File.separator);
        assertThat(body.at("/entries/0/name").asText()).isEqualTo("a.txt");
        // Entry order survives the round trip: a.txt comes first and b.txt second.
        assertThat(body.at("/entries/0/text").asText()).isEqualTo("first file");
        assertThat(body.at("/entries/1/text").asText()).isEqualTo("second file");
    }

    @Test
    void xlsWritesAWorkbookAndReadsItBack() throws Exception {
        // JSON_TO_XLS writes the rows under a header line, and XLS_TO_JSON reads that header back
        // as field names.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"to xls","type":"XLS","properties":{"action":"JSON_TO_XLS","source":"$.restRequest.requestBody.rows",
                    "includeHeaders":true,"targetObject":"$.xls"}},
                  {"id":2,"name":"to json","type":"XLS","properties":{"action":"XLS_TO_JSON","source":"$.xls","includeHeaders":true,"targetObject":"$.back"}},
                  {"id":3,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.back":"$.back"}}}
                ]}""", """
                {"rows":[{"Order No":"A-1","Amount":12},{"Order No":"B-2","Amount":7}]}""");

        assertThat(body.at("/back")).hasSize(2);
        // Header cells come back as camel-case keys: "Order No" becomes orderNo, and "Amount"
        // becomes amount.
        assertThat(body.at("/back/0/orderNo").asText()).isEqualTo("A-1");
        // Read as text, the second row's amount of 7 compares as "7".
        assertThat(body.at("/back/1/amount").asText()).isEqualTo("7");

        // a formula cell gives its result, a short row its first cells
        final var sheet = run("""
                {"steps":[
                  {"id":1,"name":"sheet","type":"GROOVY","properties":{"set":{"$.xls":"def wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(); def s = wb.createSheet(); def h = s.createRow(0); h.createCell(0).setCellValue('Item'); h.createCell(1).setCellValue('Qty'); h.createCell(2).setCellValue('Total'); def r = s.createRow(1); r.createCell(0).setCellValue('A'); r.createCell(1).setCellValue(2d); r.createCell(2).setCellFormula('B2*3'); s.createRow(2).createCell(0).setCellValue('B'); wb.creationHelper.createFormulaEvaluator().evaluateAll(); def out = new ByteArrayOutputStream(); wb.write(out); out.toByteArray()"}}},
                  {"id":2,"name":"to json","type":"XLS","properties":{"action":"XLS_TO_JSON","source":"$.xls","includeHeaders":true,"targetObject":"$.restResponse.body.rows"}}
                ]}""", "{}");
        // Row 1 holds A, 2 and the formula B2*3, whose result evaluateAll stored, so total reads 2
        // × 3 = 6.0. Row 2 has only the item cell B.
        assertThat(sheet.at("/rows/0/total").asDouble()).isEqualTo(6.0);
        assertThat(sheet.at("/rows/1/item").asText()).isEqualTo("B");
    }

    @Test
    void pdfGeneratesFromTemplateCountsPagesReadsTextRendersAndMerges() throws Exception {
        // The HTML template's {{number}} and {{customer}} are filled from the request body before
        // the PDF is generated.
        final String template = createTextTemplate("HTML", "<html><body><h1>Invoice {{number}}</h1><p>For {{customer}}</p></body></html>");
        // The generated PDF is merged with itself, so the merged document has twice its pages.
        // Page 2 of that document is rendered at scale 0.5 and then described by the IMAGE INFO
        // action.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"generate","type":"PDF","properties":{"action":"GENERATE","targetObject":"$.pdf","fields":{"textTemplate":"%s",
                    "variables":{"number":"$.restRequest.requestBody.number","customer":"$.restRequest.requestBody.customer"}}}},
                  {"id":2,"name":"text","type":"PDF","properties":{"action":"GET_TEXT","targetObject":"$.restResponse.body.text","fields":{"sourceObject":"$.pdf"}}},
                  {"id":3,"name":"merge","type":"PDF","properties":{"action":"MERGE","targetObject":"$.merged","fields":{"sourceObjects":["$.pdf","$.pdf"]}}},
                  {"id":4,"name":"pages","type":"PDF","properties":{"action":"GET_PAGE_COUNT","targetObject":"$.restResponse.body.pages","fields":{"sourceObject":"$.merged"}}},
                  {"id":5,"name":"picture","type":"PDF","properties":{"action":"GET_PAGE_AS_PICTURE","targetObject":"$.picture",
                    "fields":{"sourceObject":"$.merged","pageNumber":"2","scale":"0.5"}}},
                  {"id":6,"name":"info","type":"IMAGE","properties":{"action":"INFO","targetObject":"$.restResponse.body.picture","fields":{"source":"$.picture"}}}
                ]}""".formatted(template), """
                {"number":"2026-17","customer":"Anna"}""");

        assertThat(body.at("/text").asText()).contains("Invoice 2026-17").contains("For Anna");
        // Two pages means each generated copy is one page long.
        assertThat(body.at("/pages").asInt()).isEqualTo(2);
        assertThat(body.at("/picture/format").asText()).isEqualToIgnoringCase("jpeg");
        // an A4 page at half scale: 595 x 842 points
        assertThat(body.at("/picture/width").asInt()).isBetween(290, 310);
        assertThat(body.at("/picture/height").asInt()).isBetween(415, 430);
    }

    @Test
    void aTemplateShowsTheRequestedLocalesTranslationsAndTheDefaultLocaleFillsTheRest() throws Exception {
        // The body holds only {{word}} and {{title}}, so every visible word comes from a
        // translation.
        final String template = createTextTemplate("HTML", "<html><body><p>{{word}} {{title}}</p></body></html>");
        // the default locale (FRONTEND setting) is "en"; its translation of "word" is stored last
        for (final String[] translation : new String[][] {{"word", "de", "Wort"}, {"word", "en", "word"}, {"title", "en", "Invoice"}}) {
            // The subquery resolves the template id from its unique name, tying each translation
            // to this template.
            jdbc.update("""
                    insert into text_translation (name, template_id, language, text, created_on, modified_on)
                    values (?, (select id from text_template where name = ?), ?, ?, now(), now())""",
                    translation[0], template, translation[1], translation[2]);
        }
        // With locale de, word has a German text and takes "Wort". Title has only an English text,
        // so the default locale supplies "Invoice", giving "Wort Invoice".
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"generate","type":"PDF","properties":{"action":"GENERATE","targetObject":"$.pdf",
                    "fields":{"textTemplate":"%s","locale":"de","variables":{}}}},
                  {"id":2,"name":"text","type":"PDF","properties":{"action":"GET_TEXT","targetObject":"$.restResponse.body.text","fields":{"sourceObject":"$.pdf"}}}
                ]}""".formatted(template), "{}");

        assertThat(body.at("/text").asText().trim()).isEqualTo("Wort Invoice");
    }

    @Test
    void imageRendersATemplateAndConvertsRescalesAndCrops() throws Exception {
        // A 300 px high red block with zero margin gives the rendered page a known minimum height.
        final String template = createTextTemplate("HTML",
                "<html><body style=\"margin:0\"><div style=\"height:300px;background:#c00\">{{title}}</div></body></html>");
        // The JS script engine lets the rescale width be the expression width / 2, so the
        // request's 400 becomes 200. The crop takes a 50 by 40 region starting at x 10, y 20 of
        // the original PNG.
        final var body = run("""
                {"scriptEngine":"JS","steps":[
                  {"id":1,"name":"render","type":"IMAGE","properties":{"action":"FROM_TEMPLATE","targetObject":"$.png",
                    "fields":{"textTemplate":"%s","type":"PNG","variables":{"title":"$.restRequest.requestBody.title"}}}},
                  {"id":2,"name":"info","type":"IMAGE","properties":{"action":"INFO","targetObject":"$.restResponse.body.rendered","fields":{"source":"$.png"}}},
                  {"id":3,"name":"convert","type":"IMAGE","properties":{"action":"CONVERT","targetObject":"$.gif","fields":{"source":"$.png","type":"GIF"}}},
                  {"id":4,"name":"info gif","type":"IMAGE","properties":{"action":"INFO","targetObject":"$.restResponse.body.converted","fields":{"source":"$.gif"}}},
                  {"id":5,"name":"rescale","type":"IMAGE","properties":{"action":"RESCALE","targetObject":"$.small",
                    "fields":{"source":"$.png","width":"$.restRequest.requestBody.width / 2","height":"100"}}},
                  {"id":6,"name":"info small","type":"IMAGE","properties":{"action":"INFO","targetObject":"$.restResponse.body.rescaled","fields":{"source":"$.small"}}},
                  {"id":7,"name":"crop","type":"IMAGE","properties":{"action":"CROP","targetObject":"$.cropped",
                    "fields":{"source":"$.png","width":"50","height":"40","positionX":"10","positionY":"20"}}},
                  {"id":8,"name":"info crop","type":"IMAGE","properties":{"action":"INFO","targetObject":"$.restResponse.body.cropped","fields":{"source":"$.cropped"}}}
                ]}""".formatted(template), """
                {"title":"Hello","width":400}""");

        assertThat(body.at("/rendered/format").asText()).isEqualToIgnoringCase("png");
        // The rendered width must be exactly 1024 pixels, while the height only has a lower bound
        // set by the 300 px block.
        assertThat(body.at("/rendered/width").asInt()).isEqualTo(1024);
        assertThat(body.at("/rendered/height").asInt()).isGreaterThanOrEqualTo(300);
        // The INFO step on the converted file reports GIF, showing that CONVERT re-encoded the
        // PNG.
        assertThat(body.at("/converted/format").asText()).isEqualToIgnoringCase("gif");
        assertThat(body.at("/rescaled/width").asInt()).isEqualTo(200);
        assertThat(body.at("/rescaled/height").asInt()).isEqualTo(100);
        assertThat(body.at("/cropped/width").asInt()).isEqualTo(50);
        assertThat(body.at("/cropped/height").asInt()).isEqualTo(40);
    }

    @Test
    void qrGeneratesACodeAndDecodesIt() throws Exception {
        // GENERATE draws a 300 pixel code with high error correction from the request URL, and
        // DECODE reads it back from the cached image. QR steps take their inputs under parameters
        // rather than fields.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"generate","type":"QR","properties":{"action":"GENERATE","targetObject":"$.qr",
                    "parameters":{"content":"$.restRequest.requestBody.url","size":300,"errorCorrectionLevel":"HIGH"}}},
                  {"id":2,"name":"info","type":"IMAGE","properties":{"action":"INFO","targetObject":"$.restResponse.body.image","fields":{"source":"$.qr"}}},
                  {"id":3,"name":"decode","type":"QR","properties":{"action":"DECODE","targetObject":"$.restResponse.body.decoded",
                    "parameters":{"sourceImage":"$.qr"}}}
                ]}""", """
                {"url":"https://flowy.test/orders/42?note=Привет 東京 €5"}""");

        assertThat(body.at("/image/width").asInt()).isEqualTo(300);
        // The URL holds Cyrillic, CJK and a euro sign, so equality shows the text survives
        // encoding and decoding without losing characters.
        assertThat(body.at("/decoded").asText()).isEqualTo("https://flowy.test/orders/42?note=Привет 東京 €5");
    }

    @Test
    void ocrReadsTheTextOfAnImage() throws Exception {
        // The test is skipped, not failed, unless the tessdata directory exists or TESSDATA_PREFIX
        // is set.
        assumeTrue(new File("/usr/share/tesseract-ocr").isDirectory() || System.getenv("TESSDATA_PREFIX") != null,
                "Tesseract (Debian tesseract-ocr, tesseract-ocr-eng) is not installed");
        // The text is rendered at 48 px with a 40 px margin into a PNG first. That PNG is then
        // handed to the OCR step with English as the language.
        final String template = createTextTemplate("HTML",
                "<html><body style=\"font-family:sans-serif;font-size:48px;margin:40px\"><p>{{text}}</p></body></html>");
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"render","type":"IMAGE","properties":{"action":"FROM_TEMPLATE","targetObject":"$.png",
                    "fields":{"textTemplate":"%s","type":"PNG","variables":{"text":"$.restRequest.requestBody.text"}}}},
                  {"id":2,"name":"ocr","type":"OCR","properties":{"image":"$.png","language":"en","targetObject":"$.restResponse.body.text"}}
                ]}""".formatted(template), """
                {"text":"Hello Flowy 2026"}""");

        // The check uses contains rather than equality, so extra characters around the recognised
        // text do not fail it.
        assertThat(body.at("/text").asText()).contains("Hello Flowy 2026");
    }

    @Test
    void latexCompilesATemplateToPdf() throws Exception {
        // Skipped unless an executable named pdflatex is found on PATH.
        assumeTrue(onPath("pdflatex"), "pdflatex (Debian texlive-latex-base) is not installed");
        // Backslashes are doubled for Java, so the stored template holds plain LaTeX commands with
        // Mustache placeholders.
        final String template = createTextTemplate("LATEX",
                "\\documentclass{article}\\begin{document}Dear {{name}}, your order {{number}} is ready.\\end{document}");
        // The LATEX step compiles the filled template to a PDF, and the PDF GET_TEXT action
        // extracts its text for the check. The numeric 42 in the request renders as "42".
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"latex","type":"LATEX","properties":{"action":"GENERATE","targetObject":"$.pdf","fields":{"textTemplate":"%s",
                    "variables":{"name":"$.restRequest.requestBody.name","number":"$.restRequest.requestBody.number"}}}},
                  {"id":2,"name":"text","type":"PDF","properties":{"action":"GET_TEXT","targetObject":"$.restResponse.body.text","fields":{"sourceObject":"$.pdf"}}}
                ]}""".formatted(template), """
                {"name":"Anna","number":42}""");

        assertThat(body.at("/text").asText()).contains("Dear Anna, your order 42 is ready.");
    }
}
