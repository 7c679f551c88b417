/*
 * Exercises the built-in data steps end to end. Each test puts a steps definition into a process
 * behind a POST REST trigger, calls it, and checks either the JSON the steps left under
 * $.restResponse.body or the rows they wrote to the database. Tests that need the HTTP status, a
 * login header or the step log use post and stepError instead of run. Values move between steps
 * through cache paths like $.name, so later steps depend on what earlier ones set. Settings,
 * rules, credentials and users get unique names per call.
 */
package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.RequestMethodType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The data steps (SET_VARIABLES, UNSET_VARIABLES, LOG, UUID, COUNTER, FLOWY_CACHE, STORAGE,
 * PROCESS_SETTING, TIME_HANDLER, VALIDATION, FORMATTING, ENCODER, ESC_CHARS, SECURITY, JWT,
 * CREDENTIAL, USER) run in a process behind a REST trigger.
 */
class DataStepsTest extends StepTestSupport {

    /**
     * Covers literal, object and path values in SET_VARIABLES, placeholder filling in LOG, a
     * random UUID, counters going up and down, and UNSET_VARIABLES removing a value before it is
     * copied out.
     */
    @Test
    void variablesLogUuidAndCounter() throws Exception {
        // Step 1 copies $.flowy.eventId into the response so that this run's step log can be
        // looked up afterwards.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"set","type":"SET_VARIABLES","properties":{"set":{"$.name":"$.restRequest.requestBody.name",
                    "$.literal":"plain text","$.object":{"a":1},"$.restResponse.body.eventId":"$.flowy.eventId"}}},
                  {"id":2,"name":"log","type":"LOG","properties":{"message":"hello $.name, missing $.nothing"}},
                  {"id":3,"name":"uuid","type":"UUID","properties":{"targetObject":"$.restResponse.body.uuid"}},
                  {"id":4,"name":"up","type":"COUNTER","properties":{"action":"INCREMENT","targetObject":"$.counter"}},
                  {"id":5,"name":"up","type":"COUNTER","properties":{"action":"INCREMENT","targetObject":"$.counter"}},
                  {"id":6,"name":"up","type":"COUNTER","properties":{"action":"INCREMENT","targetObject":"$.counter"}},
                  {"id":7,"name":"down","type":"COUNTER","properties":{"action":"DECREMENT","targetObject":"$.counter"}},
                  {"id":8,"name":"fresh down","type":"COUNTER","properties":{"action":"DECREMENT","targetObject":"$.fresh"}},
                  {"id":9,"name":"unset","type":"UNSET_VARIABLES","properties":{"variables":["$.literal"]}},
                  {"id":10,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.name":"$.name",
                    "$.restResponse.body.literal":"$.literal","$.restResponse.body.object":"$.object",
                    "$.restResponse.body.counter":"$.counter","$.restResponse.body.fresh":"$.fresh"}}}
                ]}""", """
                {"name":"Anna"}""");

        assertThat(body.at("/name").asText()).isEqualTo("Anna");
        assertThat(body.at("/object/a").asInt()).isEqualTo(1);
        // Step 9 unset $.literal, so step 10 copies null.
        assertThat(body.at("/literal").isNull()).isTrue();
        // The fixed 4 that opens the third group checks that the UUID is version 4.
        assertThat(body.at("/uuid").asText()).matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}");
        // Three increments and one decrement on $.counter leave 2.
        assertThat(body.at("/counter").asLong()).isEqualTo(2);
        // A DECREMENT on a path that was never set gives 0, not -1.
        assertThat(body.at("/fresh").asLong()).isZero();
        // The LOG step writes its message, with the cache paths filled in, to its step log.
        assertThat(jdbc.queryForObject("select debug_log from process_step_log where event_id = ? and step_id = 2",
                String.class, body.at("/eventId").asLong())).isEqualTo("hello Anna, missing null");
    }

    /**
     * Uploads a JSON file as multipart form data. The steps find its bytes under
     * $.restRequest.requestBody.file.content, where the form field name is the key.
     */
    @Test
    void flowyCacheReadsAnUploadedFile() throws Exception {
        final String url = "/" + unique("flowy-cache");
        final long processId = createProcess(unique("flowy-cache"), ActiveStatus.ACTIVE, 60000, """
                {"steps":[
                  {"id":1,"name":"json","type":"FLOWY_CACHE","properties":{"action":"FILE_TO_JSON",
                    "sourceObject":"$.restRequest.requestBody.file.content","targetObject":"$.restResponse.body.json"}},
                  {"id":2,"name":"string","type":"FLOWY_CACHE","properties":{"action":"FILE_TO_STRING",
                    "sourceObject":"$.restRequest.requestBody.file.content","targetObject":"$.restResponse.body.string"}},
                  {"id":3,"name":"base64","type":"FLOWY_CACHE","properties":{"action":"FILE_TO_BASE64",
                    "sourceObject":"$.restRequest.requestBody.file.content","targetObject":"$.restResponse.body.base64"}},
                  {"id":4,"name":"missing","type":"FLOWY_CACHE","properties":{"action":"FILE_TO_JSON","nullIfNotExists":true,
                    "sourceObject":"$.no.such.file","targetObject":"$.restResponse.body.missing"}}
                ]}""");
        createRestTrigger(processId, url, RequestMethodType.POST, false);
        final String content = "{\"items\":[1,2]}";
        final var form = new LinkedMultiValueMap<String, Object>();
        // getFilename is overridden because a plain ByteArrayResource has no file name, and
        // without one the part would not carry a filename in its Content-Disposition.
        form.add("file", new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "items.json";
            }
        });
        final var headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        final var response = rest.exchange(url, HttpMethod.POST, new HttpEntity<>(form, headers), String.class);
        final var body = json(response).at("/data/body");

        assertThat(response.getStatusCode().value()).isEqualTo(200);
        assertThat(body.at("/json/items/1").asInt()).isEqualTo(2);
        assertThat(body.at("/string").asText()).isEqualTo(content);
        assertThat(body.at("/base64").asText()).isEqualTo(Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        // Step 4 reads a path that does not exist; with nullIfNotExists set, the result is null.
        assertThat(body.at("/missing").isNull()).isTrue();
    }

    /**
     * Checks that STORAGE stores values with an expiry given in seconds, also stores them without
     * expiry, and scopes them per process.
     */
    @Test
    void storageKeepsValuesPerProcessUntilTheyExpire() throws Exception {
        // A template shared by three runs: %s is either a put step or empty. The GET step always
        // reads the key 'order-' plus the request id, built by a JS expression.
        final String steps = """
                {"scriptEngine":"JS","steps":[
                  %s
                  {"id":2,"name":"get","type":"STORAGE","properties":{"action":"GET","key":"'order-' + $.restRequest.requestBody.id",
                    "fields":{"targetObject":"$.restResponse.body.stored"}}}
                ]}""";
        // The value is a JS object literal wrapped in parentheses so that the braces are read as
        // an object and not as a block. expiresIn is 3600 seconds.
        final var body = run(steps.formatted("""
                {"id":1,"name":"put","type":"STORAGE","properties":{"action":"UPSERT","key":"'order-' + $.restRequest.requestBody.id",
                  "fields":{"value":"({total: $.restRequest.requestBody.total, paid: true})","expiresIn":"3600"}}},"""),
                "{\"id\":7,\"total\":12.5}");

        assertThat(body.at("/stored/total").asDouble()).isEqualTo(12.5);
        assertThat(body.at("/stored/paid").asBoolean()).isTrue();
        final OffsetDateTime expireOn = jdbc.queryForObject("select max(expire_on) from storage where key = 'order-7'",
                OffsetDateTime.class);
        // 3600 seconds is one hour, so expire_on has to fall within a minute either side of now
        // plus 60 minutes.
        assertThat(expireOn).isBetween(OffsetDateTime.now().plusMinutes(59), OffsetDateTime.now().plusMinutes(61));

        // Without expiresIn the value is kept without expiry and is read back.
        final var kept = run(steps.formatted("""
                {"id":1,"name":"put","type":"STORAGE","properties":{"action":"UPSERT","key":"'order-' + $.restRequest.requestBody.id",
                  "fields":{"value":"({total: 3})"}}},"""), "{\"id\":8}");
        // Uses key order-8, so this run cannot read the first run's order-7 value.
        assertThat(kept.at("/stored/total").asInt()).isEqualTo(3);

        // Another process does not see the first process's value under the same key.
        final var other = run(steps.formatted(""), "{\"id\":7}");
        // The third run has no put step and asks for order-7, the key the first run stored, yet it
        // finds nothing.
        assertThat(other.at("/stored").isNull()).isTrue();
    }

    /**
     * An ACTIVE setting's values come back as an object. An INACTIVE setting and an unknown name
     * each make step 1 fail with its own exception name, read from the step log.
     */
    @Test
    void processSettingGivesTheValuesOfAnActiveSettingAndFailsForADisabledOne() throws Exception {
        final String active = unique("setting");
        final String disabled = unique("setting");
        jdbc.update("insert into setting (name, status, type, values, created_on, modified_on) values (?, 'ACTIVE', 'PROCESS', ?::jsonb, now(), now())",
                active, "{\"color\":\"blue\",\"limit\":3}");
        jdbc.update("insert into setting (name, status, type, values, created_on, modified_on) values (?, 'INACTIVE', 'PROCESS', '{}'::jsonb, now(), now())",
                disabled);
        final String steps = """
                {"steps":[{"id":1,"name":"setting","type":"PROCESS_SETTING","properties":{"processSettingName":"%s",
                  "targetObject":"$.restResponse.body.setting"}}]}""";

        final var body = run(steps.formatted(active), null);
        assertThat(body.at("/setting/color").asText()).isEqualTo("blue");
        assertThat(body.at("/setting/limit").asInt()).isEqualTo(3);

        // post is used here to see the 500 and the event id that stepError needs.
        final var response = post(steps.formatted(disabled), "{}", null);
        assertThat(response.getStatusCode().value()).isEqualTo(500);
        assertThat(stepError(response, 1)).isEqualTo("ProcessSettingsDisabledException");
        assertThat(stepError(post(steps.formatted(unique("missing")), "{}", null), 1)).isEqualTo("ProcessSettingsNotFoundException");
    }

    @Test
    void timeHandlerConvertsTimesAndDifferences() throws Exception {
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"values","type":"SET_VARIABLES","properties":{"set":{"$.a":"10:15:31","$.b":"12:00:00","$.min":75,"$.sec":3723}}},
                  {"id":2,"name":"to minutes","type":"TIME_HANDLER","properties":{"action":"TIME_TO_MINUTES","fields":{"roundingType":"SMART",
                    "converts":[{"sourceObject":"$.a","targetObject":"$.restResponse.body.minutes"}]}}},
                  {"id":3,"name":"to seconds","type":"TIME_HANDLER","properties":{"action":"TIME_TO_SECONDS","fields":{
                    "converts":[{"sourceObject":"$.a","targetObject":"$.restResponse.body.seconds"}]}}},
                  {"id":4,"name":"from minutes","type":"TIME_HANDLER","properties":{"action":"MINUTES_TO_TIME","fields":{
                    "converts":[{"sourceObject":"$.min","targetObject":"$.restResponse.body.fromMinutes"}]}}},
                  {"id":5,"name":"from seconds","type":"TIME_HANDLER","properties":{"action":"SECONDS_TO_TIME","fields":{
                    "converts":[{"sourceObject":"$.sec","targetObject":"$.restResponse.body.fromSeconds"}]}}},
                  {"id":6,"name":"difference","type":"TIME_HANDLER","properties":{"action":"TIME_DIFFERENCE","fields":{
                    "baseTime":"$.b","compareTime":"$.a","format":"TIME","targetObject":"$.restResponse.body.difference"}}}
                ]}""", null);

        // 10:15:31 is 615 whole minutes plus 31 seconds, which SMART rounding turns into 616.
        assertThat(body.at("/minutes").asInt()).isEqualTo(616);
        // 10 hours, 15 minutes and 31 seconds are 36000 + 900 + 31 = 36931 seconds.
        assertThat(body.at("/seconds").asInt()).isEqualTo(36931);
        // 75 minutes are 1 hour and 15 minutes, written as hours and minutes.
        assertThat(body.at("/fromMinutes").asText()).isEqualTo("01:15");
        // 3723 seconds are 3600 + 120 + 3, which gives 01:02:03.
        assertThat(body.at("/fromSeconds").asText()).isEqualTo("01:02:03");
        // The base 12:00:00 minus the compare time 10:15:31 is 1 hour 44 minutes 29 seconds,
        // written in TIME format.
        assertThat(body.at("/difference").asText()).isEqualTo("01:44:29");
    }

    /**
     * The rule requires an integer age of at least 18 and a name. Non-strict runs report per field
     * in the target, and strict mode fails the step.
     */
    @Test
    void validationReportsFailingFieldsAndStrictModeFailsTheStep() throws Exception {
        final String rule = unique("rule");
        jdbc.update("insert into validation_rule (name, fields, created_on, modified_on) values (?, ?::jsonb, now(), now())", rule, """
                [{"name":"age","isRequired":true,"dataType":"INTEGER","rules":[{"type":"MIN_VALUE","value":18}]},
                 {"name":"name","isRequired":true,"dataType":"STRING"}]""");
        final String steps = """
                {"steps":[{"id":1,"name":"validate","type":"VALIDATION","properties":{"sourceObject":"$.restRequest.requestBody",
                  "validationName":"%s","strictMode":%s,"targetObject":"$.restResponse.body.result"}}]}""";

        // A body that passes every rule gives a result whose success is true.
        assertThat(run(steps.formatted(rule, false), "{\"age\":30,\"name\":\"Anna\"}").at("/result/success").asBoolean()).isTrue();

        final var failed = run(steps.formatted(rule, false), "{\"age\":15}").at("/result");
        // A failing body gives no success key; instead, each failing field name maps to its
        // message.
        assertThat(failed.has("success")).isFalse();
        assertThat(failed.at("/age").asText()).contains("MIN_VALUE");
        assertThat(failed.at("/name").asText()).isEqualTo("Field is required.");

        // Only the age breaks the rule here, yet strict mode turns that into a 500 with
        // ValidationStepException logged for step 1.
        final var strict = post(steps.formatted(rule, true), "{\"age\":15,\"name\":\"Anna\"}", null);
        assertThat(strict.getStatusCode().value()).isEqualTo(500);
        assertThat(stepError(strict, 1)).isEqualTo("ValidationStepException");

        // two includes that share one rule are no cycle
        final String left = unique("left");
        final String right = unique("right");
        final String top = unique("top");
        // includes takes a Postgres array literal such as {name}. Top includes left and right,
        // which both include the same rule, so that rule is reached twice along different paths.
        jdbc.update("insert into validation_rule (name, fields, includes, created_on, modified_on) values (?, '[]'::jsonb, ?::varchar[], now(), now())", left, "{" + rule + "}");
        jdbc.update("insert into validation_rule (name, fields, includes, created_on, modified_on) values (?, '[]'::jsonb, ?::varchar[], now(), now())", right, "{" + rule + "}");
        jdbc.update("insert into validation_rule (name, fields, includes, created_on, modified_on) values (?, '[]'::jsonb, ?::varchar[], now(), now())", top, "{" + left + "," + right + "}");
        // The shared rule still applies through top, so age 15 is reported.
        assertThat(run(steps.formatted(top, false), "{\"age\":15,\"name\":\"Anna\"}").at("/result/age").asText()).contains("MIN_VALUE");
    }

    @Test
    void formattingEncoderAndEscCharsConvertValues() throws Exception {
        // An 8 by 4 RGB image with one white pixel, written as PNG and sent base64-encoded in the
        // request.
        final var image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xFFFFFF);
        final var png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        // Each ENCODER step takes a list of converts. Step 4 reads step 3's output from $.url, and
        // $.image serves both as the ESC_CHARS source and as the value copied out in step 11.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"values","type":"SET_VARIABLES","properties":{"set":{"$.amount":1234.5,"$.text":"a b&c <b>bold</b>",
                    "$.encoded":"eyJhIjoxfQ==","$.image":"$.restRequest.requestBody.image"}}},
                  {"id":2,"name":"format","type":"FORMATTING","properties":{"action":"DECIMAL_FORMAT","fields":{"pattern":"#,##0.00",
                    "groupingSeparator":".","decimalSeparator":","},"converts":[{"sourceObject":"$.amount","targetObject":"$.restResponse.body.formatted"}]}},
                  {"id":3,"name":"url","type":"ENCODER","properties":{"action":"URL_ENCODE","converts":[{"sourceObject":"$.text","targetObject":"$.url"}]}},
                  {"id":4,"name":"url back","type":"ENCODER","properties":{"action":"URL_DECODE","converts":[{"sourceObject":"$.url","targetObject":"$.restResponse.body.urlBack"}]}},
                  {"id":5,"name":"html","type":"ENCODER","properties":{"action":"ENCODE_HTML_SPECIAL_CHARS","converts":[{"sourceObject":"$.text","targetObject":"$.restResponse.body.html"}]}},
                  {"id":6,"name":"tags","type":"ENCODER","properties":{"action":"REMOVE_HTML_TAGS","converts":[{"sourceObject":"$.text","targetObject":"$.restResponse.body.noTags"}]}},
                  {"id":7,"name":"b64","type":"ENCODER","properties":{"action":"BASE64_ENCODE","converts":[{"sourceObject":"$.text","targetObject":"$.restResponse.body.base64"}]}},
                  {"id":8,"name":"b64 back","type":"ENCODER","properties":{"action":"BASE64_DECODE","converts":[{"sourceObject":"$.encoded","targetObject":"$.restResponse.body.decoded"}]}},
                  {"id":9,"name":"charset","type":"ENCODER","properties":{"action":"CHANGE_ENCODING","converts":[{"sourceObject":"$.restRequest.requestBody.umlaut",
                    "targetObject":"$.restResponse.body.latin","sourceEncoding":"UTF-8","targetEncoding":"ISO-8859-1"}]}},
                  {"id":10,"name":"esc/pos","type":"ESC_CHARS","properties":{"sourceObject":"$.image","targetObject":"$.restResponse.body.escPos"}},
                  {"id":11,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.url":"$.url","$.restResponse.body.image":"$.image"}}}
                ]}""", objectMapper.writeValueAsString(Map.of("image", Base64.getEncoder().encodeToString(png.toByteArray()), "umlaut", "é")));

        // The pattern #,##0.00 with '.' for grouping and ',' for decimals turns 1234.5 into
        // 1.234,50.
        assertThat(body.at("/formatted").asText()).isEqualTo("1.234,50");
        // This is form-style URL encoding: spaces become +, and &, <, > and / are percent-encoded.
        assertThat(body.at("/url").asText()).isEqualTo("a+b%26c+%3Cb%3Ebold%3C%2Fb%3E");
        assertThat(body.at("/urlBack").asText()).isEqualTo("a b&c <b>bold</b>");
        // Only &, < and > are escaped; spaces stay as they are.
        assertThat(body.at("/html").asText()).isEqualTo("a b&amp;c &lt;b&gt;bold&lt;/b&gt;");
        // The tags are removed, but the & is left untouched.
        assertThat(body.at("/noTags").asText()).isEqualTo("a b&c bold");
        // BASE64 encodes the value's JSON, and decodes back to JSON.
        assertThat(new String(Base64.getDecoder().decode(body.at("/base64").asText()), StandardCharsets.UTF_8))
                .isEqualTo("\"a b&c <b>bold</b>\"");
        assertThat(body.at("/decoded/a").asInt()).isEqualTo(1);
        // é is two bytes in UTF-8. Read as ISO-8859-1, each byte becomes one character, which
        // gives Ã©.
        assertThat(body.at("/latin").asText()).isEqualTo("Ã©");
        // ESC/POS output: printer init (ESC @), the raster image, feed and paper cut.
        final byte[] escPos = Base64.getDecoder().decode(body.at("/escPos").asText());
        assertThat(escPos).startsWith(0x1B, 0x40).endsWith(0x1B, 0x69);
        // ESC_CHARS leaves its source path unchanged, so the copy holds the original PNG bytes.
        assertThat(Base64.getDecoder().decode(body.at("/image").asText())).isEqualTo(png.toByteArray());
    }

    /**
     * AES round-trips a JSON object. HMAC_SHA256 signs with the passphrase itself as the key,
     * which the test checks by computing the same MAC.
     */
    @Test
    void securityEncryptsDecryptsAndSignsWithTheCredentialPassphrase() throws Exception {
        final String credential = createCredential(ProcessCredentialType.SECURITY, Map.of("passphrase", "a secret phrase"), "passphrase");
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"values","type":"SET_VARIABLES","properties":{"set":{"$.card":{"number":"4111"},"$.message":"abc"}}},
                  {"id":2,"name":"encrypt","type":"SECURITY","properties":{"action":"ENCRYPT","method":"AES","credentialName":"%1$s",
                    "variables":{"$.restResponse.body.encrypted":"$.card"}}},
                  {"id":3,"name":"decrypt","type":"SECURITY","properties":{"action":"DECRYPT","method":"AES","credentialName":"%1$s",
                    "variables":{"$.restResponse.body.decrypted":"$.restResponse.body.encrypted"}}},
                  {"id":4,"name":"sign","type":"SECURITY","properties":{"action":"ENCRYPT","method":"HMAC_SHA256","credentialName":"%1$s",
                    "variables":{"$.restResponse.body.hmac":"$.message"}}}
                ]}""".formatted(credential), null);

        // The ciphertext is a non-blank string that must not reveal the card number.
        assertThat(body.at("/encrypted").asText()).isNotBlank().doesNotContain("4111");
        // Decryption gives back the object, not a string.
        assertThat(body.at("/decrypted/number").asText()).isEqualTo("4111");
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("a secret phrase".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The step's HMAC is the base64 of the raw MAC bytes computed over 'abc'.
        assertThat(body.at("/hmac").asText())
                .isEqualTo(Base64.getEncoder().encodeToString(mac.doFinal("abc".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void jwtIsSignedWithTheCredentialKeyAndCarriesBothPayloads() throws Exception {
        // A new 2048-bit RSA pair per run. The private key goes into the credential as base64 of
        // its PKCS#8 encoding, and the public key is used only to verify.
        final var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final var keyPair = generator.generateKeyPair();
        final String credential = createCredential(ProcessCredentialType.JWT, Map.of(
                "privateKey", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()),
                "keyType", "RSA",
                "payload", Map.of("iss", "flowy")), "privateKey");

        // The credential's payload supplies iss, and the step's payload supplies sub and role,
        // with sub resolved from $.user.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"values","type":"SET_VARIABLES","properties":{"set":{"$.user":"anna"}}},
                  {"id":2,"name":"jwt","type":"JWT","properties":{"credentialName":"%s","targetObject":"$.restResponse.body.jwt",
                    "payload":{"sub":"$.user","role":"admin"}}}
                ]}""".formatted(credential), null);

        // A compact JWT: header, claims and signature, separated by dots and each
        // base64url-encoded.
        final String[] parts = body.at("/jwt").asText().split("\\.");
        assertThat(parts).hasSize(3);
        final var claims = objectMapper.readTree(Base64.getUrlDecoder().decode(parts[1]));
        assertThat(claims.at("/iss").asText()).isEqualTo("flowy");
        assertThat(claims.at("/sub").asText()).isEqualTo("anna");
        assertThat(claims.at("/role").asText()).isEqualTo("admin");
        // The RSA key type leads to RS256 in the header.
        assertThat(objectMapper.readTree(Base64.getUrlDecoder().decode(parts[0])).at("/alg").asText()).isEqualTo("RS256");
        // The signature covers the ASCII text of header, dot and claims, and is checked with the
        // public key.
        final var signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keyPair.getPublic());
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        assertThat(signature.verify(Base64.getUrlDecoder().decode(parts[2]))).isTrue();
    }

    /**
     * Creates a REST credential, disables it and updates its token as a logged-in caller, then
     * enables it in a second process.
     */
    @Test
    void credentialStepsCreateDisableEnableAndUpdateACredentialForTheCaller() throws Exception {
        final String email = unique("caller") + "@example.org";
        createUser(email, "Secret123!", null);
        final String name = unique("rest-credential");
        // Step 4 changes only $.token, so the UPDATE writes t-2 while keeping the same name and
        // url.
        final var response = post("""
                {"steps":[
                  {"id":1,"name":"values","type":"SET_VARIABLES","properties":{"set":{"$.name":"%s","$.url":"https://api.example.org","$.token":"t-1"}}},
                  {"id":2,"name":"create","type":"CREDENTIAL","properties":{"action":"CREATE","fields":{"type":"REST","name":"$.name",
                    "roles":[],"values":{"url":"$.url","token":"$.token"},"targetObject":"$.restResponse.body.id"}}},
                  {"id":3,"name":"disable","type":"CREDENTIAL","properties":{"action":"DISABLE","fields":{"credentialName":"$.name"}}},
                  {"id":4,"name":"status","type":"SET_VARIABLES","properties":{"set":{"$.token":"t-2"}}},
                  {"id":5,"name":"update","type":"CREDENTIAL","properties":{"action":"UPDATE","fields":{"type":"REST","credentialName":"$.name",
                    "name":"$.name","roles":[],"values":{"url":"$.url","token":"$.token"}}}}
                ]}""".formatted(name), "{}", authHeader(login(email, "Secret123!")));

        assertThat(response.getStatusCode().value()).isEqualTo(200);
        final long id = json(response).at("/data/body/id").asLong();
        final var row = jdbc.queryForMap("select name, status, type, values::text as values from process_credential where id = ?", id);
        assertThat(row.get("name")).isEqualTo(name);
        // The UPDATE that ran after DISABLE leaves the credential INACTIVE.
        assertThat(row.get("status")).isEqualTo("INACTIVE");
        assertThat(row.get("type")).isEqualTo("REST");
        assertThat(objectMapper.readTree((String) row.get("values")).at("/token").asText()).isEqualTo("t-2");
        // History rows are ordered by id, so the first one for the credential is its CREATE.
        // Exactly one EDIT row is expected among the later ones.
        assertThat(jdbc.queryForObject("select action from history where resource_type = 'PROCESS_CREDENTIAL' and resource_id = ? "
                + "order by id limit 1", String.class, id)).isEqualTo("CREATE");
        assertThat(jdbc.queryForObject("select count(*) from history where resource_type = 'PROCESS_CREDENTIAL' and resource_id = ? "
                + "and action = 'EDIT'", Long.class, id)).isEqualTo(1);

        // A second process, run by the same caller, enables the credential by name.
        post("""
                {"steps":[{"id":1,"name":"enable","type":"CREDENTIAL","properties":{"action":"ENABLE","fields":{"credentialName":"%s"}}}]}"""
                .formatted(name), "{}", authHeader(login(email, "Secret123!")));
        assertThat(jdbc.queryForObject("select status from process_credential where id = ?", String.class, id)).isEqualTo("ACTIVE");
    }

    /**
     * Covers email availability, user creation with roles, lookups by user and by role, and
     * password and API key checks with right and wrong values.
     */
    @Test
    void userStepsCreateUsersCheckPasswordsAndApiKeysAndReadRoles() throws Exception {
        final String email = unique("caller") + "@example.org";
        final long callerId = createUser(email, "Secret123!", null);
        final String newEmail = unique("new") + "@example.org";
        // $.restRequest.userId holds the logged-in caller's id, which is checked later against
        // callerId. Roles are given as one comma-separated string.
        final var response = post("""
                {"steps":[
                  {"id":1,"name":"values","type":"SET_VARIABLES","properties":{"set":{"$.me":"$.restRequest.userId","$.email":"%s",
                    "$.password":"Secret123!","$.wrong":"wrong","$.newEmail":"%s"}}},
                  {"id":2,"name":"free before","type":"USER","properties":{"action":"CHECK_EMAIL_AVAILABILITY","fields":{"email":"$.newEmail","targetObject":"$.restResponse.body.freeBefore"}}},
                  {"id":3,"name":"create","type":"USER","properties":{"action":"CREATE_USER","fields":{"name":"New User","email":"$.newEmail",
                    "roles":"PROCESS_CREATOR, TRIGGER_CREATOR","targetObject":"$.restResponse.body.newId"}}},
                  {"id":4,"name":"free after","type":"USER","properties":{"action":"CHECK_EMAIL_AVAILABILITY","fields":{"email":"$.newEmail","targetObject":"$.restResponse.body.freeAfter"}}},
                  {"id":5,"name":"roles","type":"USER","properties":{"action":"GET_USER_ROLES","fields":{"userId":"$.restResponse.body.newId","targetObject":"$.restResponse.body.roles"}}},
                  {"id":6,"name":"by role","type":"USER","properties":{"action":"GET_USERS_BY_ROLES","fields":{"roles":"TRIGGER_CREATOR","targetObject":"$.restResponse.body.byRole"}}},
                  {"id":7,"name":"details","type":"USER","properties":{"action":"GET_USER_DETAILS","fields":{"userId":"$.me","targetObject":"$.restResponse.body.me"}}},
                  {"id":8,"name":"password","type":"USER","properties":{"action":"VALIDATE_PASSWORD","fields":{"email":"$.email","password":"$.password","targetObject":"$.restResponse.body.session"}}},
                  {"id":9,"name":"wrong password","type":"USER","properties":{"action":"VALIDATE_PASSWORD","fields":{"email":"$.email","password":"$.wrong","targetObject":"$.restResponse.body.noSession"}}},
                  {"id":10,"name":"api key","type":"USER","properties":{"action":"GENERATE_API_KEY","fields":{"email":"$.email","password":"$.password","targetObject":"$.restResponse.body.apiKey"}}},
                  {"id":11,"name":"check key","type":"USER","properties":{"action":"VALIDATE_API_KEY","fields":{"email":"$.email","apiKey":"$.restResponse.body.apiKey","targetObject":"$.restResponse.body.keySession"}}},
                  {"id":12,"name":"wrong key","type":"USER","properties":{"action":"VALIDATE_API_KEY","fields":{"email":"$.email","apiKey":"$.wrong","targetObject":"$.restResponse.body.noKeySession"}}}
                ]}""".formatted(email, newEmail), "{}", authHeader(login(email, "Secret123!")));

        assertThat(response.getStatusCode().value()).isEqualTo(200);
        final var body = json(response).at("/data/body");
        final long newId = body.at("/newId").asLong();
        // The address is free before CREATE_USER and taken after it.
        assertThat(body.at("/freeBefore").asBoolean()).isTrue();
        assertThat(body.at("/freeAfter").asBoolean()).isFalse();
        assertThat(jdbc.queryForObject("select email from flowy_user where id = ?", String.class, newId)).isEqualTo(newEmail);
        assertThat(body.at("/roles").findValuesAsText("name")).containsExactlyInAnyOrder("PROCESS_CREATOR", "TRIGGER_CREATOR");
        // GET_USERS_BY_ROLES returns user ids, hence the conversion to long[].
        assertThat(objectMapper.convertValue(body.at("/byRole"), long[].class)).contains(newId);
        assertThat(body.at("/me/id").asLong()).isEqualTo(callerId);
        assertThat(body.at("/me/email").asText()).isEqualTo(email);
        assertThat(body.at("/session").asText()).isNotBlank();
        // A wrong password yields no session text.
        assertThat(body.at("/noSession").asText()).isEmpty();
        assertThat(body.at("/apiKey").asText()).isNotBlank();
        // The generated key, passed back through its path, gives a session, while step 12's wrong
        // key gives none.
        assertThat(body.at("/keySession").asText()).isNotBlank();
        assertThat(body.at("/noKeySession").asText()).isEmpty();
        // Only the encrypted key is stored.
        assertThat(jdbc.queryForObject("select api_key from flowy_user where id = ?", String.class, callerId))
                .isNotNull().isNotEqualTo(body.at("/apiKey").asText());
    }

    /**
     * Puts the steps into a new process behind a unique POST url and calls it. The fourth
     * createRestTrigger argument is true exactly when headers are passed.
     */
    private ResponseEntity<String> post(final String stepsJson, final String requestBody, final HttpHeaders headers) {
        final String url = "/" + unique("data");
        final long processId = createProcess(unique("data"), ActiveStatus.ACTIVE, 60000, stepsJson);
        createRestTrigger(processId, url, RequestMethodType.POST, headers != null);
        return call(HttpMethod.POST, url, requestBody, headers);
    }

    /**
     * Reads the exception name logged for one step of the run, using the event id from the
     * response's /data/eventId.
     */
    private String stepError(final ResponseEntity<String> response, final int stepId) throws Exception {
        return jdbc.queryForObject("select exception_name from process_step_log where event_id = ? and step_id = ?",
                String.class, json(response).at("/data/eventId").asLong(), stepId);
    }
}
