// Stand-in for the Amazon CloudFront API (stubs/, not the real service; see README.md).
package at.lorrorix.flowy.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the Amazon CloudFront API 2020-05-31 (REST-XML, https://cloudfront.amazonaws.com),
 * as the AWS SDK's CloudFrontClient calls it from CloudFrontStepExecutor when the AWS credential's
 * host points here: create, list, get, get config, update and delete distributions. The
 * distribution config is kept as sent; every change gets a new ETag, which If-Match must name
 * (412 otherwise); only disabled distributions can be deleted (409). Distributions deploy at once.
 * Signatures are not checked; an AWS authorization header is required.
 */
public final class CloudFrontStub implements Stub {

    private static final String NS = "http://cloudfront.amazonaws.com/doc/2020-05-31/";
    private static final Pattern DISTRIBUTION = Pattern.compile("/2020-05-31/distribution(/([^/]+)(/config)?)?");

    private final Map<String, Distribution> distributions = new ConcurrentHashMap<>();

    private static final class Distribution {
        String id;
        String eTag;
        String lastModified;
        Element config;
    }

    /** The number of distributions held. */
    public int size() {
        return distributions.size();
    }

    @Override
    public synchronized boolean handle(final StubExchange exchange) throws IOException {
        final Matcher m = DISTRIBUTION.matcher(exchange.path());
        if (!m.matches()) {
            return false;
        }
        final String authorization = exchange.header("Authorization");
        if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 Credential=")) {
            error(exchange, 403, "MissingAuthenticationToken", "Request is missing Authentication Token");
            return true;
        }
        final String id = m.group(2);
        final boolean config = m.group(3) != null;
        final String method = exchange.method();
        try {
            if (id == null && "POST".equals(method)) {
                create(exchange);
            } else if (id == null && "GET".equals(method)) {
                list(exchange);
            } else if (id != null) {
                final var distribution = distributions.get(id);
                if (distribution == null) {
                    error(exchange, 404, "NoSuchDistribution", "The specified distribution does not exist.");
                } else if ("GET".equals(method)) {
                    exchange.setHeader("ETag", distribution.eTag);
                    exchange.xml(200, config ? toXml(distribution.config, true) : distributionXml(distribution));
                } else if (config && "PUT".equals(method)) {
                    update(exchange, distribution);
                } else if (!config && "DELETE".equals(method)) {
                    delete(exchange, distribution);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (final IOException e) {
            throw e;
        } catch (final Exception e) {
            error(exchange, 400, "MalformedXML", String.valueOf(e.getMessage()));
        }
        return true;
    }

    private void create(final StubExchange exchange) throws Exception {
        final Element config = parse(exchange.body());
        final String callerReference = text(config, "CallerReference");
        if (callerReference == null || child(config, "Origins") == null) {
            error(exchange, 400, "InvalidArgument", "CallerReference and Origins are required.");
            return;
        }
        if (distributions.values().stream().anyMatch(d -> callerReference.equals(text(d.config, "CallerReference")))) {
            error(exchange, 409, "DistributionAlreadyExists", "A distribution with caller reference " + callerReference + " already exists.");
            return;
        }
        final var distribution = new Distribution();
        distribution.id = "E" + UUID.randomUUID().toString().replace("-", "").substring(0, 13).toUpperCase();
        distribution.config = config;
        touch(distribution);
        distributions.put(distribution.id, distribution);
        exchange.setHeader("ETag", distribution.eTag);
        exchange.setHeader("Location", "https://cloudfront.amazonaws.com/2020-05-31/distribution/" + distribution.id);
        exchange.xml(201, distributionXml(distribution));
    }

    private void update(final StubExchange exchange, final Distribution distribution) throws Exception {
        if (!distribution.eTag.equals(exchange.header("If-Match"))) {
            error(exchange, 412, "PreconditionFailed", "The If-Match version is missing or not valid for the resource.");
            return;
        }
        final Element config = parse(exchange.body());
        if (!text(distribution.config, "CallerReference").equals(text(config, "CallerReference"))) {
            error(exchange, 400, "IllegalUpdate", "The caller reference cannot be changed.");
            return;
        }
        distribution.config = config;
        touch(distribution);
        exchange.setHeader("ETag", distribution.eTag);
        exchange.xml(200, distributionXml(distribution));
    }

    private void delete(final StubExchange exchange, final Distribution distribution) throws IOException {
        if (!distribution.eTag.equals(exchange.header("If-Match"))) {
            error(exchange, 412, "PreconditionFailed", "The If-Match version is missing or not valid for the resource.");
        } else if (!"false".equals(text(distribution.config, "Enabled"))) {
            error(exchange, 409, "DistributionNotDisabled", "The distribution you are trying to delete has not been disabled.");
        } else {
            distributions.remove(distribution.id);
            exchange.noContent();
        }
    }

    private void list(final StubExchange exchange) throws Exception {
        // Always returns every distribution in one page, with IsTruncated false and an empty
        // Marker, and ignores any Marker or MaxItems query parameters. CloudFront itself pages
        // through the list by these parameters and returns a NextMarker when more items remain.
        final var xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DistributionList xmlns=\"" + NS + "\">")
                .append("<Marker></Marker><MaxItems>100</MaxItems><IsTruncated>false</IsTruncated>")
                .append("<Quantity>").append(distributions.size()).append("</Quantity><Items>");
        for (final var d : distributions.values()) {
            xml.append("<DistributionSummary>").append(header(d))
                    .append(toXml(child(d.config, "Origins"), false))
                    .append("<Comment>").append(escape(text(d.config, "Comment"))).append("</Comment>")
                    .append("<Enabled>").append(text(d.config, "Enabled")).append("</Enabled>")
                    .append("</DistributionSummary>");
        }
        exchange.xml(200, xml.append("</Items></DistributionList>").toString());
    }

    private static void touch(final Distribution distribution) {
        distribution.eTag = "E" + UUID.randomUUID().toString().replace("-", "").substring(0, 13).toUpperCase();
        distribution.lastModified = Instant.now().toString();
    }

    private static String header(final Distribution d) {
        return "<Id>" + d.id + "</Id><ARN>arn:aws:cloudfront::000000000000:distribution/" + d.id + "</ARN>"
                + "<Status>Deployed</Status><LastModifiedTime>" + d.lastModified + "</LastModifiedTime>"
                + "<DomainName>d" + d.id.substring(1).toLowerCase() + ".cloudfront.net</DomainName>";
    }

    private static String distributionXml(final Distribution d) throws IOException {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Distribution xmlns=\"" + NS + "\">" + header(d)
                + "<InProgressInvalidationBatches>0</InProgressInvalidationBatches>"
                + toXml(d.config, false) + "</Distribution>";
    }

    private static void error(final StubExchange exchange, final int status, final String code, final String message) throws IOException {
        exchange.xml(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>"
                + code + "</Code><Message>" + escape(message) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    private static Element parse(final byte[] xml) throws Exception {
        final var factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        final Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        final Element root = document.getDocumentElement();
        if (!"DistributionConfig".equals(root.getTagName())) {
            throw new IllegalArgumentException("Expected a DistributionConfig document");
        }
        return root;
    }

    private static Element child(final Element parent, final String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getTagName())) {
                return e;
            }
        }
        return null;
    }

    private static String text(final Element parent, final String name) {
        final Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static String toXml(final Element element, final boolean declaration) throws IOException {
        if (element == null) {
            return "";
        }
        try {
            final var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            final var out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (final Exception e) {
            throw new IOException(e);
        }
    }

    private static String escape(final String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
