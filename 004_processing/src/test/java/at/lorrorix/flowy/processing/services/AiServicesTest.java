/*
 * Runs AI chat steps through ServiceStepsTest helpers. credential stores a credential of the given
 * type and returns the name the step references. run executes the step list with a request body
 * and returns the parsed response body. Message and system texts are GROOVY expressions, so
 * literal text is wrapped in single quotes.
 */
package at.lorrorix.flowy.processing.services;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * CHAT_GPT, CLAUDE and DEEP_SEEK steps against the OpenAI, Anthropic and DeepSeek stand-ins, which
 * answer with the last user message (cut to the token limit).
 */
class AiServicesTest extends ServiceStepsTest {

    @Test
    void chatGptSendsTheScriptedMessagesAndStoresTheCompletion() throws Exception {
        final String credential = credential(ProcessCredentialType.OPEN_AI, """
                {"token":"sk-test"}""");

        // The USER message joins 'Summarise order ' with the request id 42 to give "Summarise
        // order 42". Step 2 copies the whole stored reply into the response body.
        final var body = run("""
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"ask","type":"CHAT_GPT","properties":{"credentialName":"%s","model":"gpt-4o-mini","targetObject":"$.answer",
                    "messages":[{"role":"SYSTEM","content":"'Be brief'"},
                                {"role":"USER","content":"'Summarise order ' + $.restRequest.requestBody.id"}]}},
                  {"id":2,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body":"$.answer"}}}
                ]}""".formatted(credential), """
                {"id":42}""");

        assertThat(body.at("/model").asText()).isEqualTo("gpt-4o-mini");
        assertThat(body.at("/choices/0/message/content").asText()).isEqualTo("Summarise order 42");
        assertThat(body.at("/usage/prompt_tokens").asInt()).isEqualTo(5);
    }

    @Test
    void claudeStoresTheAnthropicMessage() throws Exception {
        final String credential = credential(ProcessCredentialType.ANTHROPIC, """
                {"apiKey":"ak-test"}""");

        // maxTokens 3 cuts the five-word question to "one two three" and gives stop reason
        // max_tokens. Step 2 calls accessor methods on $.claude, so the stored reply is an object
        // rather than plain JSON.
        final var body = run("""
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"ask","type":"CLAUDE","properties":{"credentialName":"%s","maxTokens":3,"temperature":0.5,
                    "system":"'You are terse'","targetObject":"$.claude",
                    "messages":[{"role":"USER","content":"$.restRequest.requestBody.question"}]}},
                  {"id":2,"name":"answer","type":"GROOVY","properties":{"set":{
                    "$.restResponse.body.text":"$.claude.content()[0].text().get().text()",
                    "$.restResponse.body.stopReason":"$.claude.stopReason().get().toString()",
                    "$.restResponse.body.inputTokens":"$.claude.usage().inputTokens()"}}}
                ]}""".formatted(credential), """
                {"question":"one two three four five"}""");

        assertThat(body.at("/text").asText()).isEqualTo("one two three");
        assertThat(body.at("/stopReason").asText()).isEqualTo("max_tokens");
        assertThat(body.at("/inputTokens").asInt()).isEqualTo(8);
    }

    @Test
    void deepSeekSendsTheOptionalParametersAndStoresTheReply() throws Exception {
        final String credential = credential(ProcessCredentialType.DEEP_SEEK, """
                {"apiKey":"ds-test"}""");

        // maxTokens 2 cuts "alpha beta gamma" to "alpha beta" with finish_reason length. No model
        // is set, and the reply names deepseek-chat.
        final var body = run("""
                {"scriptEngine":"GROOVY","steps":[
                  {"id":1,"name":"ask","type":"DEEP_SEEK","properties":{"credentialName":"%s","maxTokens":2,"temperature":0.2,"targetObject":"$.ds",
                    "messages":[{"role":"USER","content":"$.restRequest.requestBody.text"}]}},
                  {"id":2,"name":"answer","type":"SET_VARIABLES","properties":{"set":{"$.restResponse.body":"$.ds"}}}
                ]}""".formatted(credential), """
                {"text":"alpha beta gamma"}""");

        assertThat(body.at("/model").asText()).isEqualTo("deepseek-chat");
        assertThat(body.at("/choices/0/message/content").asText()).isEqualTo("alpha beta");
        assertThat(body.at("/choices/0/finish_reason").asText()).isEqualTo("length");
        // The recorded requests show that the temperature of 0.2 was sent along with the call.
        assertThat(stubs().deepSeek.requests()).anySatisfy(r -> assertThat(r).containsEntry("temperature", 0.2));
    }
}
