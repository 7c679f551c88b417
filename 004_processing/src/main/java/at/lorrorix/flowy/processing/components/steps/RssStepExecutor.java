/*
 * Fetches an RSS or Atom feed over HTTP(S) for a workflow step and stores a normalized map of it
 * in the step cache. execute resolves and checks the URL through prepareUrl and fetches it with a
 * RestTemplate that has optional Basic or Bearer auth. It then reads the body with handleResponse
 * and turns it into a Rome SyndFeed through a hardened SAXBuilder. normalizeFeedData then flattens
 * the feed into plain maps and lists. Whether the step succeeds or fails, writeResult runs last
 * and writes the payload and an HttpStatus name to the configured cache keys, while failures are
 * also recorded on the event entity and rethrown.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.MapCredentials;
import at.lorrorix.flowy.core.models.steps.properties.RssStepProperties;
import at.lorrorix.flowy.processing.components.RestTemplateManager;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.exceptions.InvalidRssUrlException;
import at.lorrorix.flowy.processing.exceptions.RssUrlRequiredException;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.rometools.rome.feed.synd.SyndCategory;
import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEnclosure;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.XmlStreamReader;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * RSS step executor for fetching and processing RSS feeds.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public final class RssStepExecutor implements StepExecutor<RssStepProperties> {

    /**
     * Shared per-event state lives in stepsCache: the target URL and credential name are read from
     * it as expressions, and the feed data and status name are written back to it.
     * restTemplateManager supplies a RestTemplate built for a given credential name, timeout and
     * charset.
     */
    private final RestTemplateManager restTemplateManager;
    private final StepsCache stepsCache;
    private final CredentialsManager credentialsManager;

    private static final Pattern HTTP_URL_PATTERN = Pattern.compile("^https?://.*");
    private static final Pattern QUOTE_PATTERN = Pattern.compile("^''(.+)''$|^'(.+)'$");

    @Override
    @SneakyThrows
    public void execute(final StepArguments<RssStepProperties> stepArguments) {
        RssStepProperties properties = stepArguments.getStep().getProperties();
        Object response = null;
        // The default of 500 is what gets written only if a Throwable that is not an Exception
        // escapes, because every Exception path below sets its own status.
        var httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;

        try {
            String cleanUrl = prepareUrl(stepArguments);
            var result = processRequest(cleanUrl, properties, stepArguments);
            response = result.feedData();
            httpStatus = result.httpStatus();
        } catch (ResourceAccessException e) {
            httpStatus = HttpStatus.REQUEST_TIMEOUT;
            setExceptionDetails(e, stepArguments);
            throw e;
        } catch (HttpStatusCodeException e) {
            httpStatus = HttpStatus.valueOf(e.getStatusCode().value());
            response = e.getResponseBodyAsString();
            setExceptionDetails(e, stepArguments);
            throw e;
        } catch (Exception e) {
            httpStatus = HttpStatus.UNPROCESSABLE_ENTITY;
            setExceptionDetails(e, stepArguments);
            throw e;
        } finally {
            // This runs after the rethrow too, so later steps always find a status (and, on
            // success, the feed map) in the cache.
            writeResult(response, httpStatus, stepArguments);
        }
    }

    private String prepareUrl(final StepArguments<RssStepProperties> stepArguments) {
        RssStepProperties properties = stepArguments.getStep().getProperties();
        long eventId = stepArguments.getEventEntity().getId();
        // The target URL is itself a cache expression, so it is resolved against this event's
        // cached values before any checks.
        String rawUrl = stepsCache.safeGet(eventId, properties.getTargetUrl(), String.class);

        if (!StringUtils.hasLength(rawUrl)) {
            throw new RssUrlRequiredException();
        }

        // The quotes are stripped before validation, but the exception reports the raw value so
        // the user sees what was configured.
        String cleanUrl = removeQuotes(rawUrl);
        if (!isValidUrl(cleanUrl)) {
            throw new InvalidRssUrlException(rawUrl);
        }

        return cleanUrl;
    }

    private RssProcessingResult processRequest(
            final String cleanUrl,
            final RssStepProperties properties,
            final StepArguments<RssStepProperties> stepArguments
    ) throws Exception {
        if (cleanUrl.startsWith("http://") || cleanUrl.startsWith("https://")) {
            return fetchAndProcessRssFeed(cleanUrl, properties, stepArguments);
        } else {
            throw new InvalidRssUrlException("Only HTTP/HTTPS URLs are supported. File URLs are not allowed for security reasons.");
        }
    }

    private RssProcessingResult fetchAndProcessRssFeed(
            final String url,
            final RssStepProperties properties,
            final StepArguments<RssStepProperties> stepArguments
    ) throws Exception {
        // A null or empty resolved name means no credential: the template is still requested with
        // that name, but no auth header is added.
        String credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);

        RestTemplate customRestTemplate = restTemplateManager.getRestTemplate(
                credentialName,
                properties.getTimeout().intValue(),
                StandardCharsets.UTF_8
        );

        // The headers are collected here and copied into the request by the callback below,
        // because RestTemplate.execute exposes the request only through that callback.
        HttpHeaders headers = new HttpHeaders();
        if (StringUtils.hasLength(credentialName)) {
            MapCredentials credentials = credentialsManager.getMapCredentials(credentialName);
            setAuth(credentials.getValues(), headers);
        }

        String feedXml = customRestTemplate.execute(
                url,
                HttpMethod.GET,
                request -> request.getHeaders().addAll(headers),
                this::handleResponse
        );

        // Parsing and normalizing happen outside the HTTP call, so their failures reach the
        // generic catch in execute (422), not the HTTP-status branch.
        SyndFeed feed = parseFeed(feedXml);
        Map<String, Object> feedData = normalizeFeedData(feed);
        return new RssProcessingResult(feedData, HttpStatus.OK);
    }

    /**
     * Both the message and the full stack trace are kept on the event entity, so the caller sees
     * the cause after execute rethrows.
     */
    private void setExceptionDetails(final Exception e, final StepArguments<RssStepProperties> stepArguments) {
        stepArguments.getEventEntity().setExceptionMessage(e.getMessage());
        stepArguments.getEventEntity().setExceptionStackTrace(ExceptionUtils.getStackTrace(e));
    }

    @Override
    public StepType getType() {
        return StepType.RSS;
    }

    /**
     * Each output is optional: a null target key skips that write, so a step can store only the
     * feed, only the status, or both.
     */
    private void writeResult(final Object response, final HttpStatus httpStatus, final StepArguments<RssStepProperties> stepArguments) {
        RssStepProperties properties = stepArguments.getStep().getProperties();
        long eventId = stepArguments.getEventEntity().getId();

        if (properties.getTargetObject() != null) {
            stepsCache.set(eventId, properties.getTargetObject(), response);
        }

        if (properties.getRestResponseCode() != null) {
            stepsCache.set(eventId, properties.getRestResponseCode(), httpStatus.name());
        }
    }

    /**
     * The body is read fully into a String here, so the size limit in validateFeedSize is applied
     * only after the whole response is in memory.
     */
    private String handleResponse(final ClientHttpResponse response) throws IOException {
        if (response.getStatusCode().is2xxSuccessful()) {
            // XmlStreamReader detects the encoding from the XML prolog
            try (var reader = new XmlStreamReader(response.getBody())) {
                return IOUtils.toString(reader);
            }
        } else {
            // A status outside 2xx that reaches this extractor becomes an HttpClientErrorException
            // without a body, so execute stores that status and an empty response.
            throw new HttpClientErrorException(response.getStatusCode());
        }
    }

    private SyndFeed parseFeed(final String feedXml) throws JsonProcessingException {
        try {
            // The size check runs before the namespace patch and the parse, so oversized input
            // never reaches the XML parser.
            validateFeedSize(feedXml);
            String patchedXml = patchRdfNamespace(feedXml);

            SAXBuilder builder = getSaxBuilder();
            Document jdomDocument = builder.build(new StringReader(patchedXml));
            SyndFeedInput input = new SyndFeedInput();
            // Rome's XML healer is turned off, so the document built by the SAXBuilder is used
            // without further clean-up.
            input.setXmlHealerOn(false);
            return input.build(jdomDocument);
        } catch (Exception e) {
            // JsonProcessingException's constructors are protected, so an anonymous subclass is
            // created to wrap any parse failure with its cause.
            throw new JsonProcessingException("Failed to parse feed: " + e.getMessage(), e) {};
        }
    }

    /**
     * With disallow-doctype-decl set, any document that has a DOCTYPE fails to parse. External
     * general and parameter entities and external DTDs are also not loaded, and entity references
     * are not expanded.
     */
    private SAXBuilder getSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setExpandEntities(false);
        builder.setIgnoringBoundaryWhitespace(true);
        return builder;
    }

    /**
     * Patches RSS 1.0 feeds that declare the RSS namespace (http://purl.org/rss/1.0/) as the
     * default namespace of the root element:
     *
     * <pre>
     * &lt;rdf:RDF xmlns="http://purl.org/rss/1.0/" ...&gt;
     * </pre>
     *
     * <p>
     * The default namespace declaration is kept and an explicit prefixed one is added next to it,
     * so that non-prefixed elements stay bound to the RSS namespace when Rome parses them:
     *
     * <pre>
     * &lt;rdf:RDF xmlns="http://purl.org/rss/1.0/" xmlns:rss="http://purl.org/rss/1.0/" ...&gt;
     * </pre>
     *
     * <p>
     * Only this namespace declaration is altered; content, attributes and element names stay
     * unchanged.
     *
     * @param xml the raw XML feed content as string
     * @return an XML string where the RSS 1.0 default namespace is also declared as an
     *         explicit prefixed namespace, or the original content if no patch is needed
     */
    private String patchRdfNamespace(String xml) {
        // The match is an exact text match on this opening tag. A tag that uses single quotes or
        // lists another attribute first is left as is, and so is any document that already
        // contains "xmlns:rss=" anywhere.
        if (xml.contains("<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\"") && !xml.contains("xmlns:rss=")) {
            return xml.replace(
                    "<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\"",
                    "<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\" xmlns:rss=\"http://purl.org/rss/1.0/\""
            );
        }
        return xml;
    }

    private void validateFeedSize(final String feedXml) {
        // The limit is 10 × 1024 × 1024 = 10,485,760 chars of the decoded String, not bytes. A
        // feed of 10,485,761 chars is rejected.
        final int MAX_FEED_SIZE = 10 * 1024 * 1024;
        if (feedXml.length() > MAX_FEED_SIZE) {
            throw new IllegalArgumentException("RSS feed exceeds maximum allowed size of 10MB");
        }
        // The feed is only logged here, not rejected. A DOCTYPE, which is where any ENTITY
        // declaration must sit, is then refused by the parser's disallow-doctype-decl feature, so
        // such feeds end as parse failures.
        if (feedXml.contains("<!ENTITY") || feedXml.contains("<!DOCTYPE")) {
            log.warn("Potentially malicious RSS feed detected with DTD/Entity declarations");
        }
    }

    private Map<String, Object> normalizeFeedData(final SyndFeed feed) {
        // LinkedHashMap keeps the keys in insertion order, so the stored map and any JSON made
        // from it list fields in this fixed order. Feed-level values that Rome leaves null are
        // stored as null.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("title", feed.getTitle());
        result.put("description", feed.getDescription());
        result.put("link", feed.getLink());
        result.put("language", feed.getLanguage());
        result.put("publishedDate", feed.getPublishedDate());
        result.put("feedType", feed.getFeedType());
        result.put("copyright", feed.getCopyright());
        // entryCount is taken from the same entries list that is mapped below, so it always equals
        // the size of "entries".
        result.put("entryCount", feed.getEntries().size());

        List<Map<String, Object>> entries = feed.getEntries().stream()
                .map(this::normalizeEntry)
                .collect(Collectors.toList());
        result.put("entries", entries);
        return result;
    }

    private Map<String, Object> normalizeEntry(final SyndEntry entry) {
        // Each entry becomes an ordered map. Rich Rome objects are reduced to plain values: the
        // description and each content become their text value, enclosures become small maps and
        // categories become their names.
        Map<String, Object> entryMap = new LinkedHashMap<>();
        entryMap.put("title", entry.getTitle());
        // The description object can be absent, and then null is stored instead of dereferencing
        // it.
        entryMap.put("description", entry.getDescription() != null ? entry.getDescription().getValue() : null);
        entryMap.put("link", entry.getLink());
        entryMap.put("author", entry.getAuthor());
        entryMap.put("publishedDate", entry.getPublishedDate());
        entryMap.put("updatedDate", entry.getUpdatedDate());
        entryMap.put("contents", entry.getContents().stream()
                .map(SyndContent::getValue)
                .collect(Collectors.toList()));
        entryMap.put("enclosures", entry.getEnclosures().stream()
                .map(this::normalizeEnclosure)
                .collect(Collectors.toList()));

        // Categories default to an empty list, so consumers get [] rather than null when the entry
        // has none.
        List<String> categories = new ArrayList<>();
        if (entry.getCategories() != null) {
            categories = entry.getCategories().stream()
                    .map(SyndCategory::getName)
                    .collect(Collectors.toList());
        }
        entryMap.put("categories", categories);
        return entryMap;
    }

    private Map<String, Object> normalizeEnclosure(final SyndEnclosure enclosure) {
        // The enclosure length is passed through as Rome reports it, with url and type beside it.
        Map<String, Object> enclosureMap = new LinkedHashMap<>();
        enclosureMap.put("url", enclosure.getUrl());
        enclosureMap.put("type", enclosure.getType());
        enclosureMap.put("length", enclosure.getLength());
        return enclosureMap;
    }

    private String removeQuotes(final String url) {
        if (url == null) return null;
        Matcher matcher = QUOTE_PATTERN.matcher(url);
        return matcher.matches()
                ? matcher.group(1) != null ? matcher.group(1) : matcher.group(2)
                : url;
    }

    private boolean isValidUrl(final String url) {
        if (!StringUtils.hasLength(url)) return false;
        if (url.startsWith("file:")) return false;
        if (!HTTP_URL_PATTERN.matcher(url).matches()) return false;
        try {
            new URI(url);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private void setAuth(final Map<String, Object> credentialValues, final HttpHeaders headers) {
        // Basic auth takes precedence: a credential with username, password and token sends only
        // Basic. One with none of these keys sends no Authorization header.
        if (credentialValues.containsKey("username") && credentialValues.containsKey("password")) {
            headers.setBasicAuth(
                    credentialValues.get("username").toString(),
                    credentialValues.get("password").toString()
            );
        } else if (credentialValues.containsKey("token")) {
            headers.setBearerAuth(credentialValues.get("token").toString());
        }
    }

    /**
     * Pairs the normalized feed map with the status that execute writes to the cache on success.
     */
    private record RssProcessingResult(Object feedData, HttpStatus httpStatus) {}
}
