/*
 * Runs text-format steps inside processes and checks what they put into the REST response. Each
 * test passes a step definition and a JSON request body to StepRunTest.run, which also fails the
 * test if any step of the event logged a non-successful status, and then reads the returned body
 * by JSON pointer. Steps pass values along through process paths such as $.csv, so a later step
 * can read what an earlier one wrote, and the last step copies values into $.restResponse.body.
 * The RSS test also starts a local HTTP server that serves a fixed feed for the step to fetch.
 */
package at.lorrorix.flowy.processing.steps;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The text format steps (CSV, XML, XSLT, YAML, QUERY_BUILDER, I_CALENDAR, RSS) run in a process
 * behind a REST trigger; their input comes from the request body.
 */
class TextFormatStepsTest extends StepRunTest {

    @Test
    // columns of equal name length: the process is stored as jsonb, which orders the filter keys by length
    void csvConvertsRecordsToTextAndBack() throws Exception {
        // Step 2 reads $.csv, which step 1 writes, so the two conversions must keep this order;
        // step 3 then puts both the CSV text and its parsed form into the response.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"to csv","type":"CSV","properties":{"action":"JSON_TO_CSV","source":"$.restRequest.requestBody.rows",
                    "delimiter":"SEMICOLON","includeHeaders":true,"filters":{"Name":"$.name","Size":"$.qty"},"targetObject":"$.csv"}},
                  {"id":2,"name":"to json","type":"CSV","properties":{"action":"CSV_TO_JSON","source":"$.csv",
                    "delimiter":"SEMICOLON","includeHeaders":true,"targetObject":"$.parsed"}},
                  {"id":3,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.csv":"$.csv","$.restResponse.body.parsed":"$.parsed"}}}
                ]}""", """
                {"rows":[{"name":"Anna","qty":3},{"name":"Ben; Jr","qty":5}]}""");

        // Every header and cell is quoted and every line ends with a newline, including the last.
        // A value that holds the semicolon delimiter stays one quoted cell, and the headers follow
        // the filter order Name then Size.
        assertThat(body.at("/csv").asText()).isEqualTo("\"Name\";\"Size\"\n\"Anna\";\"3\"\n\"Ben; Jr\";\"5\"\n");
        // Index 1 is the second row, so the semicolon inside the quoted value was not split when
        // the text was read back.
        assertThat(body.at("/parsed/1/Name").asText()).isEqualTo("Ben; Jr");
        // asInt converts either a number or numeric text, so this holds whichever type CSV_TO_JSON
        // gives the cell.
        assertThat(body.at("/parsed/1/Size").asInt()).isEqualTo(5);

        // a numeric header, a cell that only starts with a number and a short row
        final var read = run("""
                {"steps":[{"id":1,"name":"to json","type":"CSV","properties":{"action":"CSV_TO_JSON","source":"$.restRequest.requestBody.csv",
                  "delimiter":"SEMICOLON","includeHeaders":true,"targetObject":"$.restResponse.body.parsed"}}]}""", """
                {"csv":"Item;2024\\nA;12 apples\\nB\\n"}""");
        // The numeric header becomes a plain object key, reached with the pointer /parsed/0/2024.
        // The cell that only starts with digits comes back as its full text and is not cut down to
        // a number.
        assertThat(read.at("/parsed/0/2024").asText()).isEqualTo("12 apples");
        // The short row still yields a record, and its one cell is mapped to the first header.
        assertThat(read.at("/parsed/1/Item").asText()).isEqualTo("B");
        // asText of a missing node is also empty, so this holds whether the absent second cell is
        // stored as an empty string or left out.
        assertThat(read.at("/parsed/1/2024").asText()).isEmpty();
    }

    @Test
    void xmlConvertsObjectToXmlAndBack() throws Exception {
        // The whole request body is turned into XML and then parsed back into $.back, so the
        // response shows both the XML text and the round-tripped object.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"to xml","type":"XML","properties":{"action":"JSON_TO_XML","sourceObject":"$.restRequest.requestBody","targetObject":"$.xml"}},
                  {"id":2,"name":"to json","type":"XML","properties":{"action":"XML_TO_JSON","sourceObject":"$.xml","targetObject":"$.back"}},
                  {"id":3,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.xml":"$.xml","$.restResponse.body.back":"$.back"}}}
                ]}""", """
                {"order":{"id":7,"customer":"Anna"}}""");

        // The checks only look for fragments, so any XML declaration or extra wrapping around the
        // order element does not affect the result.
        assertThat(body.at("/xml").asText()).contains("<order>").contains("<id>7</id>").contains("<customer>Anna</customer>");
        // The id may come back as text after passing through XML; asInt reads either form.
        assertThat(body.at("/back/order/id").asInt()).isEqualTo(7);
        assertThat(body.at("/back/order/customer").asText()).isEqualTo("Anna");
    }

    @Test
    void xsltTransformsXml() throws Exception {
        // Both the document and the stylesheet come from the request body by path. The escaped
        // quotes in the body are JSON escapes, so the step receives a normal stylesheet string.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"transform","type":"XSLT","properties":{"xml":"$.restRequest.requestBody.xml",
                    "xslt":"$.restRequest.requestBody.xslt","targetObject":"$.restResponse.body.html"}}
                ]}""", """
                {"xml":"<people><p>Anna</p><p>Ben</p></people>",
                 "xslt":"<xsl:stylesheet version=\\"1.0\\" xmlns:xsl=\\"http://www.w3.org/1999/XSL/Transform\\"><xsl:output method=\\"xml\\" omit-xml-declaration=\\"yes\\"/><xsl:template match=\\"/\\"><ul><xsl:for-each select=\\"people/p\\"><li><xsl:value-of select=\\".\\"/></li></xsl:for-each></ul></xsl:template></xsl:stylesheet>"}""");

        // The stylesheet sets omit-xml-declaration, so the output is exactly the list markup with
        // one li per p element, in document order.
        assertThat(body.at("/html").asText()).isEqualTo("<ul><li>Anna</li><li>Ben</li></ul>");
    }

    @Test
    void yamlConvertsObjectToYamlAndBack() throws Exception {
        // A YAML round trip like the XML one: the request body is written as YAML text into $.yaml
        // and read back into $.back.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"to yaml","type":"YAML","properties":{"action":"JSON_TO_YAML","source":"$.restRequest.requestBody","targetObject":"$.yaml"}},
                  {"id":2,"name":"to json","type":"YAML","properties":{"action":"YAML_TO_JSON","source":"$.yaml","targetObject":"$.back"}},
                  {"id":3,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.yaml":"$.yaml","$.restResponse.body.back":"$.back"}}}
                ]}""", """
                {"name":"Anna","tags":["a","b"]}""");

        // An exact comparison, so it fixes the writer's style: string values are double-quoted and
        // list items are not indented under their key.
        assertThat(body.at("/yaml").asText()).isEqualTo("name: \"Anna\"\ntags:\n- \"a\"\n- \"b\"\n");
        // The value at /back is read with asText and parsed again, so YAML_TO_JSON is expected to
        // store JSON text here rather than an object node.
        assertThat(objectMapper.readTree(body.at("/back").asText()).at("/tags/1").asText()).isEqualTo("b");
    }

    @Test
    void queryBuilderJoinsTheQueriesWhoseConditionHolds() throws Exception {
        // The conditions are evaluated with the JS engine named at the top. Each query fragment
        // whose condition holds is appended to the existing $.query, with a space as the
        // delimiter, and request values referenced inside a fragment are filled in.
        final var body = run("""
                {"scriptEngine":"JS","steps":[
                  {"id":1,"name":"base","type":"SET_VARIABLES","properties":{"set":{"$.query":"select * from orders where 1=1"}}},
                  {"id":2,"name":"build","type":"QUERY_BUILDER","properties":{"targetObject":"$.query","delimiter":" ","queryConditions":[
                    {"condition":"$.restRequest.requestBody.name != null","query":" and name = $.restRequest.requestBody.name"},
                    {"condition":"$.restRequest.requestBody.qty > 10","query":"and qty > 10"},
                    {"condition":"true","query":"and status = $.restRequest.requestBody.status"}]}},
                  {"id":3,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.query":"$.query"}}}
                ]}""", """
                {"name":"O'Neil","qty":3,"status":"NEW"}""");

        // Traced: the name is not null, so the name clause is added with the apostrophe doubled
        // inside single quotes. The quantity of 3 is not above 10, so that clause is dropped. The
        // condition "true" always adds the status clause. Single spaces throughout show that the
        // leading space of the first fragment does not produce a double space.
        assertThat(body.at("/query").asText())
                .isEqualTo("select * from orders where 1=1 and name = 'O''Neil' and status = 'NEW'");
    }

    @Test
    void iCalendarWritesAnEvent() throws Exception {
        // Only the summary is read from the request; the times, location, organizer and recurrence
        // are fixed values, and the result goes straight into the response as text.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"invite","type":"I_CALENDAR","properties":{"organizer":"boss@test.local","summary":"$.restRequest.requestBody.title",
                    "startTime":"2026-05-01T10:00:00Z","endTime":"2026-05-01T11:00:00Z","location":"Room 1",
                    "participants":[{"name":"Anna","email":"anna@test.local"}],
                    "recurrence":{"frequency":"WEEKLY","frequencyInterval":"2"},"targetObject":"$.restResponse.body.ics"}}
                ]}""", """
                {"title":"Planning"}""");

        final String ics = body.at("/ics").asText();
        // The ISO instants ending in Z appear in compact iCalendar form, still in UTC. The
        // recurrence object becomes an RRULE with FREQ and INTERVAL, and the participant shows up
        // as a mailto address.
        assertThat(ics).startsWith("BEGIN:VCALENDAR").contains("SUMMARY:Planning").contains("DTSTART:20260501T100000Z")
                .contains("DTEND:20260501T110000Z").contains("LOCATION:Room 1").contains("RRULE:FREQ=WEEKLY;INTERVAL=2")
                .contains("mailto:anna@test.local");
    }

    @Test
    void rssReadsAFeed() throws Exception {
        // Port 0 lets the operating system pick a free port on the loopback address; the request
        // body later reads that port back from getAddress.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Two items are served, and only the first has a category, so the assertions can tell
            // the entries apart.
            final byte[] feed = """
                    <?xml version="1.0" encoding="UTF-8"?>
                    <rss version="2.0"><channel><title>News</title><link>http://example.test/</link><description>All news</description>
                    <item><title>First</title><link>http://example.test/1</link><description>One</description><category>a</category></item>
                    <item><title>Second</title><link>http://example.test/2</link><description>Two</description></item>
                    </channel></rss>""".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            // The length is known in advance, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        // The server must be running before the process runs, because the RSS step fetches the URL
        // during the event.
        server.start();
        try {
            final var body = run("""
                    {"steps":[
                      {"id":1,"name":"feed","type":"RSS","properties":{"targetUrl":"$.restRequest.requestBody.url",
                        "targetObject":"$.restResponse.body.feed","restResponseCode":"$.restResponse.body.code"}}
                    ]}""", """
                    {"url":"http://127.0.0.1:%d/feed.xml"}""".formatted(server.getAddress().getPort()));

            // The response status is recorded at restResponseCode as the text OK rather than the
            // number 200.
            assertThat(body.at("/code").asText()).isEqualTo("OK");
            assertThat(body.at("/feed/title").asText()).isEqualTo("News");
            assertThat(body.at("/feed/feedType").asText()).isEqualTo("rss_2.0");
            // The count covers both items, and the entries below keep the feed's order.
            assertThat(body.at("/feed/entryCount").asInt()).isEqualTo(2);
            assertThat(body.at("/feed/entries/0/title").asText()).isEqualTo("First");
            assertThat(body.at("/feed/entries/0/categories/0").asText()).isEqualTo("a");
            assertThat(body.at("/feed/entries/1/link").asText()).isEqualTo("http://example.test/2");
        } finally {
            // Runs in finally, so the port is released even when an assertion fails; the delay of
            // 0 stops the server at once.
            server.stop(0);
        }
    }
}
