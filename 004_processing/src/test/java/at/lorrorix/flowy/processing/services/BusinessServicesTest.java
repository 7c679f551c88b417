/*
 * Drives JIRA, PAYMENT_SENSE_PAC, PAYMENT_SENSE_CONNECT_E and CLOUD_FRONT steps end to end. Each
 * test stores a credential whose URL or host points at the shared StubServer, runs a chain of
 * steps and checks the JSON that the steps left under $.restResponse.body. Later steps read what
 * earlier ones wrote through cache paths such as $.created.key or $.started.requestId, so the step
 * order in each chain follows the business flow and cannot be shuffled. Project keys, assignees
 * and terminal ids are made unique per run so that lists and searches only match what the test
 * itself created.
 */
package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * JIRA, PAYMENT_SENSE_PAC, PAYMENT_SENSE_CONNECT_E and CLOUD_FRONT steps against their stand-ins,
 * which the credentials point at.
 */
class BusinessServicesTest extends ServiceStepsTest {

    /**
     * Creates an issue from the request's summary, then comments on it, transitions it, reads it
     * back and searches for it. Each later step finds the issue through $.created.key.
     */
    @Test
    void jiraCreatesCommentsTransitionsReadsAndSearchesAnIssue() throws Exception {
        // The Jira base URL is the stub server's URL plus /jira, so every JIRA step in this
        // process is sent there.
        final String credential = credential(ProcessCredentialType.JIRA, """
                {"url":"%s/jira","email":"bot@acme.test","apiToken":"token"}""".formatted(stubs().url()));
        // Keeps only the letters a to f of a random UUID and uppercases them, so the key has no
        // digits and is new on each run. For example, a UUID starting 3fa8c1 contributes FAC,
        // which gives a key starting PFAC.
        final String project = "P" + UUID.randomUUID().toString().replaceAll("[^a-f]", "").toUpperCase();
        // Made unique per run so that the assignee is unknown to the Jira endpoint when the issue
        // is created.
        final String assignee = unique("new") + "@acme.test";

        // The summary is taken from the request body by path, while the description and labels are
        // literals. Step 6 copies the created key, the read issue and the search hits into the
        // response body that the assertions read.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"create","type":"JIRA","properties":{"action":"CREATE_ISSUE","credentialName":"%1$s","fields":{
                    "projectKey":"%2$s","issueType":"Task","summary":"$.restRequest.requestBody.summary","description":"Found by flowy",
                    "assignee":{"email":"%3$s","createUserIfNotExists":true},"reporter":{},"labels":["flowy"],"targetObject":"$.created"}}},
                  {"id":2,"name":"comment","type":"JIRA","properties":{"action":"ADD_COMMENT","credentialName":"%1$s","fields":{
                    "issueKey":"$.created.key","comment":"Looks good","targetObject":"$.comment"}}},
                  {"id":3,"name":"done","type":"JIRA","properties":{"action":"TRANSITION_ISSUE","credentialName":"%1$s","fields":{
                    "issueKey":"$.created.key","transitionId":"31","targetObject":"$.transition"}}},
                  {"id":4,"name":"read","type":"JIRA","properties":{"action":"GET_ISSUE","credentialName":"%1$s","fields":{
                    "issueKey":"$.created.key","fields":"summary,status,assignee,comment","targetObject":"$.issue"}}},
                  {"id":5,"name":"search","type":"JIRA","properties":{"action":"SEARCH_ISSUES","credentialName":"%1$s","fields":{
                    "jql":"project = %2$s AND status = Done","targetObject":"$.found"}}},
                  {"id":6,"name":"answer","type":"SET_VARIABLES","properties":{"set":{
                    "$.restResponse.body.key":"$.created.key","$.restResponse.body.issue":"$.issue","$.restResponse.body.found":"$.found.issues"}}}
                ]}""".formatted(credential, project, assignee), """
                {"summary":"Disk almost full"}""");

        // The project key is new, so the first and only issue created in it is numbered 1.
        assertThat(body.at("/key").asText()).isEqualTo(project + "-1");
        assertThat(body.at("/issue/fields/summary").asText()).isEqualTo("Disk almost full");
        assertThat(body.at("/issue/fields/status/name").asText()).isEqualTo("Done");
        // The comment text sits in a nested document of content nodes rather than a plain string,
        // so the path goes down two content levels.
        assertThat(body.at("/issue/fields/comment/comments/0/body/content/0/content/0/text").asText()).isEqualTo("Looks good");
        // the assignee did not exist and was created on the way
        assertThat(body.at("/issue/fields/assignee/accountId").asText()).startsWith("acc-");
        // The JQL asks only for Done issues of this project, so the single hit also shows that the
        // transition took effect before the search ran.
        assertThat(body.at("/found")).hasSize(1);
        assertThat(body.at("/found/0/key").asText()).isEqualTo(project + "-1");
    }

    /**
     * Follows one card sale through signature verification, then an end-of-day report whose total
     * includes that sale.
     */
    @Test
    void paymentSensePacRunsATransactionWithSignatureAndReportsIt() throws Exception {
        final String terminal = unique("tid");
        // The terminal has to be registered with the stub server before GET_TERMINALS can list it
        // and the transaction steps can address it.
        stubs().paymentSensePac.addTerminal(terminal);
        final String credential = credential(ProcessCredentialType.PAYMENT_SENSE_PAC, """
                {"hostUrl":"%s/paymentsense-pac/","username":"user","apiKey":"key","softwareHouseId":"SH1","installerId":"IN1"}"""
                .formatted(stubs().url()));

        // Steps 3 and 5 make the same GET_TRANSACTION call, one before and one after the SIGNATURE
        // step, so they capture the pending state and the finished state. Every transaction and
        // report step reuses the requestId returned by the step that started it.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"terminals","type":"PAYMENT_SENSE_PAC","properties":{"action":"GET_TERMINALS","credentialName":"%1$s","targetObject":"$.terminals","parameters":null}},
                  {"id":2,"name":"start","type":"PAYMENT_SENSE_PAC","properties":{"action":"START_TRANSACTION","credentialName":"%1$s","targetObject":"$.started",
                    "parameters":{"terminalId":"%2$s","transaction":{"transactionType":"SALE","currency":"GBP","amount":12000}}}},
                  {"id":3,"name":"pending","type":"PAYMENT_SENSE_PAC","properties":{"action":"GET_TRANSACTION","credentialName":"%1$s","targetObject":"$.pending",
                    "parameters":{"terminalId":"%2$s","requestId":"$.started.requestId"}}},
                  {"id":4,"name":"sign","type":"PAYMENT_SENSE_PAC","properties":{"action":"SIGNATURE","credentialName":"%1$s",
                    "parameters":{"terminalId":"%2$s","requestId":"$.started.requestId","accepted":true}}},
                  {"id":5,"name":"done","type":"PAYMENT_SENSE_PAC","properties":{"action":"GET_TRANSACTION","credentialName":"%1$s","targetObject":"$.done",
                    "parameters":{"terminalId":"%2$s","requestId":"$.started.requestId"}}},
                  {"id":6,"name":"report","type":"PAYMENT_SENSE_PAC","properties":{"action":"START_REPORT","credentialName":"%1$s","targetObject":"$.report",
                    "parameters":{"terminalId":"%2$s","reportType":"END_OF_DAY"}}},
                  {"id":7,"name":"report result","type":"PAYMENT_SENSE_PAC","properties":{"action":"GET_REPORT","credentialName":"%1$s","targetObject":"$.reportResult",
                    "parameters":{"terminalId":"%2$s","requestId":"$.report.requestId"}}},
                  {"id":8,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.terminals":"$.terminals.terminals",
                    "$.restResponse.body.pending":"$.pending","$.restResponse.body.done":"$.done","$.restResponse.body.report":"$.reportResult"}}}
                ]}""".formatted(credential, terminal), "{}");

        // findValuesAsText collects every tpi field in the terminal list, so the check holds
        // whatever other terminals are registered.
        assertThat(body.at("/terminals").findValuesAsText("tpi")).contains(terminal);
        // Before the signature is accepted, the transaction waits for verification.
        assertThat(body.at("/pending/transactionResult").asText()).isEqualTo("SIGNATURE_VERIFICATION");
        assertThat(body.at("/done/transactionResult").asText()).isEqualTo("SUCCESSFUL");
        assertThat(body.at("/done/authCode").asText()).hasSize(6);
        assertThat(body.at("/report/reportType").asText()).isEqualTo("END_OF_DAY");
        // The first report line totals the 12000 of the sale started in step 2.
        assertThat(body.at("/report/reportLines/0/amountTotal").asInt()).isEqualTo(12000);
    }

    /**
     * Creates an access token for an order of 1500, reads the payment before and after resuming
     * it, revokes the token and then lists the payment methods.
     */
    @Test
    void paymentSenseConnectECreatesResumesAndRevokesAPayment() throws Exception {
        final String credential = credential(ProcessCredentialType.PAYMENT_SENSE_CONNECT_E, """
                {"hostUrl":"%s/paymentsense-connect-e","jwt":"jwt-test","merchantUrl":"https://shop.test"}""".formatted(stubs().url()));

        // Steps 2 to 4 all pass the token id from step 1. PAYMENT_METHODS takes no parameters and
        // is sent null.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"token","type":"PAYMENT_SENSE_CONNECT_E","properties":{"action":"ACCESS_TOKEN","credentialName":"%1$s","targetObject":"$.token",
                    "parameters":{"merchantUrl":"https://shop.test","currencyCode":"826","amount":1500,"transactionType":"SALE","orderId":"order-7"}}},
                  {"id":2,"name":"before","type":"PAYMENT_SENSE_CONNECT_E","properties":{"action":"PAYMENT_DETAILS","credentialName":"%1$s","targetObject":"$.before",
                    "parameters":{"accessToken":"$.token.id"}}},
                  {"id":3,"name":"resume","type":"PAYMENT_SENSE_CONNECT_E","properties":{"action":"RESUME_PAYMENT","credentialName":"%1$s","targetObject":"$.paid",
                    "parameters":{"accessToken":"$.token.id"}}},
                  {"id":4,"name":"revoke","type":"PAYMENT_SENSE_CONNECT_E","properties":{"action":"REVOKE_ACCESS_TOKEN","credentialName":"%1$s","targetObject":"$.revoked",
                    "parameters":{"accessToken":"$.token.id"}}},
                  {"id":5,"name":"methods","type":"PAYMENT_SENSE_CONNECT_E","properties":{"action":"PAYMENT_METHODS","credentialName":"%1$s","targetObject":"$.methods","parameters":null}},
                  {"id":6,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.before":"$.before",
                    "$.restResponse.body.paid":"$.paid","$.restResponse.body.revoked":"$.revoked","$.restResponse.body.methods":"$.methods"}}}
                ]}""".formatted(credential), "{}");

        // Before the resume, the details carry status code 30 and the order id from the token
        // request. After it, the code is 0 and the amount matches the 1500 requested.
        assertThat(body.at("/before/statusCode").asInt()).isEqualTo(30);
        assertThat(body.at("/before/orderId").asText()).isEqualTo("order-7");
        assertThat(body.at("/paid/statusCode").asInt()).isZero();
        assertThat(body.at("/paid/amount").asInt()).isEqualTo(1500);
        assertThat(body.at("/paid/crossReference").asText()).isNotEmpty();
        assertThat(body.at("/revoked/revoked").asBoolean()).isTrue();
        assertThat(body.at("/methods/paymentMethods/0").asText()).isEqualTo("CARD");
    }

    /**
     * Uses the AWS credential type with its host pointing at the stub server. Every CLOUD_FRONT
     * step writes straight into $.restResponse.body, so no final SET_VARIABLES step is needed.
     */
    @Test
    void cloudFrontCreatesUpdatesListsAndDeletesADistribution() throws Exception {
        final String credential = credential(ProcessCredentialType.AWS, """
                {"accessKeyId":"AKIDSTUB","secretKey":"secret","region":"us-east-1","host":"%s"}""".formatted(stubs().url()));

        // UPDATE and DELETE find the distribution through the id that CREATE stored. The second
        // LIST runs after DELETE so that the test can see the id is gone.
        final var body = run("""
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"origin","type":"SET_VARIABLES","properties":{"set":{"$.origin":"$.restRequest.requestBody.origin","$.originId":"origin-1"}}},
                  {"id":2,"name":"create","type":"CLOUD_FRONT","properties":{"action":"CREATE","credentialName":"%1$s",
                    "fields":{"domainName":"$.origin","domainId":"$.originId","distributionComment":"first","targetObject":"$.restResponse.body.created"}}},
                  {"id":3,"name":"update","type":"CLOUD_FRONT","properties":{"action":"UPDATE","credentialName":"%1$s",
                    "fields":{"distributionId":"$.restResponse.body.created.id","distributionComment":"second","targetObject":"$.restResponse.body.updated"}}},
                  {"id":4,"name":"list","type":"CLOUD_FRONT","properties":{"action":"LIST","credentialName":"%1$s","fields":{"targetObject":"$.restResponse.body.listed"}}},
                  {"id":5,"name":"delete","type":"CLOUD_FRONT","properties":{"action":"DELETE","credentialName":"%1$s","fields":{"distributionId":"$.restResponse.body.created.id"}}},
                  {"id":6,"name":"list again","type":"CLOUD_FRONT","properties":{"action":"LIST","credentialName":"%1$s","fields":{"targetObject":"$.restResponse.body.afterDelete"}}}
                ]}""".formatted(credential), """
                {"origin":"shop-assets.s3.amazonaws.com"}""");

        // The created id is read once because both list checks compare against it.
        final String id = body.at("/created/id").asText();
        assertThat(id).startsWith("E");
        assertThat(body.at("/created/distributionConfig/origins/items/0/domainName").asText()).isEqualTo("shop-assets.s3.amazonaws.com");
        assertThat(body.at("/updated/distributionConfig/comment").asText()).isEqualTo("second");
        // findValuesAsText gathers the ids of every listed item, so distributions made by other
        // tests do not affect these checks.
        assertThat(body.at("/listed/distributionList/items").findValuesAsText("id")).contains(id);
        assertThat(body.at("/afterDelete/distributionList/items").findValuesAsText("id")).doesNotContain(id);
    }
}
