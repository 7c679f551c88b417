/*
 * Runs SLACK, TWILIO, MS_TEAMS and OUTLOOK_CALENDAR steps, mostly with the GROOVY script engine,
 * so that message fields are evaluated as expressions over the request body. Successful flows are
 * checked either in what the StubServer recorded for a channel or account, or in the JSON the
 * steps left under $.restResponse.body. Failing flows go through runFailing and match the failed
 * step's exception message. The MS_TEAMS and OUTLOOK_CALENDAR chains begin with an AUTH step on
 * their MS_GRAPH_API credential. Channel, account and user ids are made unique so that recorded
 * messages and events belong to one test.
 */
package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * SLACK, TWILIO, MS_TEAMS and OUTLOOK_CALENDAR steps against the Slack, Twilio and Microsoft
 * Graph stand-ins.
 */
class MessagingServicesTest extends ServiceStepsTest {

    /**
     * With GROOVY the message is a script: literals are quoted and the cache path is spliced in,
     * so a request id of 42 yields 'Order 42 shipped'.
     */
    @Test
    void slackPostsTheScriptedMessageToTheCredentialsChannel() throws Exception {
        // A unique channel means the stub's message list for it holds this test's message and
        // nothing else, which containsExactly relies on.
        final String channel = unique("C");
        final String credential = credential(ProcessCredentialType.SLACK, """
                {"token":"xoxb-test","channelId":"%s"}""".formatted(channel));

        run("""
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"post","type":"SLACK","properties":{"credentialName":"%s",
                    "message":"'Order ' + $.restRequest.requestBody.id + ' shipped'"}}
                ]}""".formatted(credential), """
                {"id":42}""");

        assertThat(stubs().slack.messages(channel)).extracting(m -> m.get("text")).containsExactly("Order 42 shipped");
    }

    @Test
    void slackErrorAnswerFailsTheStep() throws Exception {
        // With this token the Slack call comes back as an error answer, and the step has to turn
        // that answer into a failure that names the error code.
        final String credential = credential(ProcessCredentialType.SLACK, """
                {"token":"not-a-bot-token","channelId":"C1"}""");

        assertThat(runFailing("""
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"post","type":"SLACK","properties":{"credentialName":"%s","message":"'hi'"}}
                ]}""".formatted(credential))).contains("Slack API error: invalid_auth");
    }

    @Test
    void twilioSendsTheMessageFromTheAccount() throws Exception {
        // A unique account sid means the messages recorded for it are this test's only, so
        // hasSize(1) holds.
        final String sid = unique("AC");
        final String credential = credential(ProcessCredentialType.TWILIO, """
                {"sid":"%s","token":"secret"}""".formatted(sid));

        // The from number is quoted as a Groovy string literal. The to number and the code come
        // from the request, which gives 'Your code is 9876'.
        run("""
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"sms","type":"TWILIO","properties":{"credentialName":"%s",
                    "from":"'+431000'","to":"$.restRequest.requestBody.phone",
                    "message":"'Your code is ' + $.restRequest.requestBody.code"}}
                ]}""".formatted(credential), """
                {"phone":"+436641234","code":"9876"}""");

        final var messages = stubs().twilio.messages(sid);
        assertThat(messages).hasSize(1);
        // The recorded from value has no quotes, which shows that the script was evaluated rather
        // than sent as written.
        assertThat(messages.get(0)).containsEntry("to", "+436641234").containsEntry("from", "+431000")
                .containsEntry("body", "Your code is 9876");
    }

    /**
     * AUTH runs before SEND and FETCH. The fetched message shows both the scripted content and
     * that it was sent as the application named by the credential's clientId.
     */
    @Test
    void msTeamsAuthenticatesSendsAndFetchesMessages() throws Exception {
        final String credential = credential(ProcessCredentialType.MS_GRAPH_API, """
                {"tenant":"contoso","clientId":"app-1","clientSecret":"s3cret"}""");
        final String thread = unique("19:") + "@thread.tacv2";

        final var body = run("""
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"auth","type":"MS_TEAMS","properties":{"action":"AUTH","credentialName":"%1$s","fields":{"expiresIn":600}}},
                  {"id":2,"name":"send","type":"MS_TEAMS","properties":{"action":"SEND","credentialName":"%1$s",
                    "fields":{"teamId":"team-1","channelId":"%2$s","message":"'Build ' + $.restRequest.requestBody.build + ' is green'"}}},
                  {"id":3,"name":"fetch","type":"MS_TEAMS","properties":{"action":"FETCH","credentialName":"%1$s",
                    "fields":{"chatId":"%2$s","pageSize":5,"targetObject":"$.fetched"}}},
                  {"id":4,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.messages":"$.fetched.value"}}}
                ]}""".formatted(credential, thread), """
                {"build":7}""");

        assertThat(body.at("/messages/0/body/content").asText()).isEqualTo("Build 7 is green");
        assertThat(body.at("/messages/0/from/application/id").asText()).isEqualTo("app-1");
    }

    /**
     * Sends three messages, records a timestamp, sends a fourth, and expects a FETCH from that
     * timestamp to return only the fourth.
     */
    @Test
    void msTeamsFetchReturnsOnlyTheMessagesSinceTheTimestamp() throws Exception {
        final String credential = credential(ProcessCredentialType.MS_GRAPH_API, """
                {"tenant":"contoso","clientId":"app-4","clientSecret":"s3cret"}""");
        final String thread = unique("19:") + "@thread.tacv2";
        // A template for one SEND step. %d and %1$d both take the first argument, and the two %s
        // take the next two, so send.formatted(2, credential, thread) gives step id 2, named 'send
        // 2', posting 'message 2'. It ends with a comma so that fragments can be joined inside the
        // steps array.
        final String send = """
                {"id":%d,"name":"send %1$d","type":"MS_TEAMS","properties":{"action":"SEND","credentialName":"%s",
                  "fields":{"teamId":"team-1","channelId":"%s","message":"'message %1$d'"}}},""";

        // Steps 2 to 4 come in through %3$s to %5$s ahead of step 5, which stores the current
        // instant in $.since. Step 6 follows it, so its message is the only one newer than that
        // timestamp.
        final var body = run("""
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"auth","type":"MS_TEAMS","properties":{"action":"AUTH","credentialName":"%1$s","fields":{"expiresIn":600}}},
                  %3$s%4$s%5$s
                  {"id":5,"name":"since","type":"GROOVY","properties":{"set":{"$.since":"java.time.Instant.now().toString()"}}},
                  %6$s
                  {"id":7,"name":"fetch","type":"MS_TEAMS","properties":{"action":"FETCH","credentialName":"%1$s",
                    "fields":{"chatId":"%2$s","sinceTimestamp":"$.since","targetObject":"$.fetched"}}},
                  {"id":8,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body.messages":"$.fetched.value"}}}
                ]}""".formatted(credential, thread, send.formatted(2, credential, thread), send.formatted(3, credential, thread),
                send.formatted(4, credential, thread), send.formatted(6, credential, thread)), "{}");

        // containsExactly also rules out messages 2 to 4 appearing next to message 6.
        assertThat(body.at("/messages").findValuesAsText("content")).containsExactly("message 6");
    }

    @Test
    void msTeamsWithoutAuthStepFails() throws Exception {
        // No AUTH step runs for this credential before FETCH, so the step fails.
        final String credential = credential(ProcessCredentialType.MS_GRAPH_API, """
                {"tenant":"contoso","clientId":"app-3","clientSecret":"s3cret"}""");

        assertThat(runFailing("""
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"fetch","type":"MS_TEAMS","properties":{"action":"FETCH","credentialName":"%s",
                    "fields":{"chatId":"19:none@thread.v2","targetObject":"$.fetched"}}}
                ]}""".formatted(credential))).contains("was not auth");
    }

    @Test
    void outlookCalendarCreatesUpdatesListsAndDeletesEvents() throws Exception {
        final String credential = credential(ProcessCredentialType.MS_GRAPH_API, """
                {"tenant":"contoso","clientId":"app-2","clientSecret":"s3cret"}""");
        // A unique mailbox means listing its calendar returns only the event this test creates.
        final String user = unique("anna") + "@contoso.test";
        // Event fields shared by the CREATE and UPDATE steps. The body content is read from the
        // request's agenda, and start and end form a fixed one-hour UTC slot.
        final String event = """
                "userId":"%s","body":{"contentType":"text","content":"$.restRequest.requestBody.agenda"},
                "start":{"dateTime":"2026-12-18T10:00:00","timeZone":"UTC"},"end":{"dateTime":"2026-12-18T11:00:00","timeZone":"UTC"},
                "attendees":[{"address":"bob@contoso.test","name":"Bob"}]""".formatted(user);

        // UPDATE and DELETE locate the event through $.created.id. The LIST steps run before and
        // after DELETE so that the test sees the event disappear.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"auth","type":"OUTLOOK_CALENDAR","properties":{"action":"AUTH","credentialName":"%1$s","fields":{"expiresIn":600}}},
                  {"id":2,"name":"create","type":"OUTLOOK_CALENDAR","properties":{"action":"CREATE","credentialName":"%1$s",
                    "fields":{%2$s,"subject":"Review","reminderMinutesBeforeStart":"15","targetObject":"$.created"}}},
                  {"id":3,"name":"update","type":"OUTLOOK_CALENDAR","properties":{"action":"UPDATE","credentialName":"%1$s",
                    "fields":{%2$s,"eventId":"$.created.id","subject":"Review (moved)","targetObject":"$.updated"}}},
                  {"id":4,"name":"list","type":"OUTLOOK_CALENDAR","properties":{"action":"LIST","credentialName":"%1$s",
                    "fields":{"userId":"%3$s","targetObject":"$.listed"}}},
                  {"id":5,"name":"delete","type":"OUTLOOK_CALENDAR","properties":{"action":"DELETE","credentialName":"%1$s",
                    "fields":{"userId":"%3$s","eventId":"$.created.id"}}},
                  {"id":6,"name":"list again","type":"OUTLOOK_CALENDAR","properties":{"action":"LIST","credentialName":"%1$s",
                    "fields":{"userId":"%3$s","targetObject":"$.afterDelete"}}},
                  {"id":7,"name":"answer","type":"SET_VARIABLES","properties":{"set":{
                    "$.restResponse.body.created":"$.created","$.restResponse.body.listed":"$.listed.value",
                    "$.restResponse.body.afterDelete":"$.afterDelete.value"}}}
                ]}""".formatted(credential, event, user), """
                {"agenda":"Quarterly numbers"}""");

        assertThat(body.at("/created/subject").asText()).isEqualTo("Review");
        assertThat(body.at("/created/body/content").asText()).isEqualTo("Quarterly numbers");
        // The reminder is sent as the string '15' but comes back as the number 15.
        assertThat(body.at("/created/reminderMinutesBeforeStart").asInt()).isEqualTo(15);
        // After the update the list still holds one event, with the created id and the moved
        // subject, so UPDATE changed the event in place rather than adding one.
        assertThat(body.at("/listed")).hasSize(1);
        assertThat(body.at("/listed/0/id").asText()).isEqualTo(body.at("/created/id").asText());
        assertThat(body.at("/listed/0/subject").asText()).isEqualTo("Review (moved)");
        // DELETE ran between the two LIST steps and leaves the mailbox's calendar empty.
        assertThat(body.at("/afterDelete")).isEmpty();
    }
}
