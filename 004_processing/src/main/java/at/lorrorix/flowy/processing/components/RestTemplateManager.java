/*
 * Hands out RestTemplate instances cached per credential name, timeout, charset and optional
 * client certificate, building one on a cache miss. Certificate variants load a Base64 PKCS12
 * keystore into a TLS context for client authentication. Plain variants use a client with cookie
 * management off. Both use the timeout for connecting and reading and swap in charset-aware
 * message converters. Each lookup stamps the entry's last-use time, and cleanUp drops entries that
 * have been idle longer than the configured TTL.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;

import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@RequiredArgsConstructor
public final class RestTemplateManager {

    private final ProcessingGlobalSettingManager globalSettingManager;
    /**
     * Shared across threads. ConcurrentHashMap lets lookups, inserts and the removals in cleanUp
     * run concurrently.
     */
    private final Map<RestTemplateKey, RestTemplateInstant> restTemplates = new ConcurrentHashMap<>();

    public RestTemplate getRestTemplate(
            final String credentialName,
            final int timeout,
            final Charset charset,
            @NonNull final String certificate,
            @NonNull final String passphrase)
            throws KeyStoreException,
            IOException,
            CertificateException,
            NoSuchAlgorithmException,
            UnrecoverableKeyException,
            KeyManagementException {

        // The full Base64 certificate text is part of the key, so each distinct certificate gets
        // its own template.
        RestTemplateKey key = new RestTemplateKey(credentialName, timeout, charset, certificate);
        var cachedInstant = restTemplates.get(key);
        // A hit skips the keystore and SSL setup and only refreshes the last-use time.
        if (cachedInstant != null) {
            cachedInstant.setLastActiveInstant(Instant.now());
            return cachedInstant.getRestTemplate();
        }

        KeyStore P12KeyStore = KeyStore.getInstance("PKCS12");
        // The certificate must be valid Base64, or the decoder throws IllegalArgumentException. A
        // wrong passphrase makes load throw.
        try (var bis = new ByteArrayInputStream(Base64.getDecoder().decode(certificate))) {
            P12KeyStore.load(bis, passphrase.toCharArray());
        }

        // The same passphrase unlocks the private key entries too, so keystore and key must share
        // it.
        var sslContext = SSLContextBuilder.create()
                .setProtocol("TLS")
                .loadKeyMaterial(P12KeyStore, passphrase.toCharArray())
                .build();

        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                        .setSslContext(sslContext)
                        .build())
                .build();

        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .build();

        HttpComponentsClientHttpRequestFactory requestFactory =
                new HttpComponentsClientHttpRequestFactory(httpClient);
        // timeout is in milliseconds and serves as both connect and read timeout.
        var duration = Duration.ofMillis(timeout);
        requestFactory.setConnectTimeout(duration);
        requestFactory.setReadTimeout(duration);

        RestTemplate restTemplate = new RestTemplate(requestFactory);
        addedConverters(charset, restTemplate);
        // computeIfAbsent keeps whichever template reached the map first. If another thread stored
        // one for this key meanwhile, that one is returned and the one just built is dropped.
        var restTemplateInstant = restTemplates.computeIfAbsent(key, t -> new RestTemplateInstant(restTemplate));
        restTemplateInstant.setLastActiveInstant(Instant.now());
        return restTemplateInstant.getRestTemplate();
    }

    public RestTemplate getRestTemplate(final String credentialName, final int timeout) {
        return getRestTemplate(credentialName, timeout, StandardCharsets.UTF_8);
    }

    public RestTemplate getRestTemplate(final String credentialName, final int timeout, final Charset charset) {
        // A null certificate marks the plain variant, keeping it apart from certificate templates
        // with the same name, timeout and charset.
        var restTemplateInstant = restTemplates.computeIfAbsent(
                new RestTemplateKey(credentialName, timeout, charset, null),
                t -> new RestTemplateInstant(create(t))
        );
        restTemplateInstant.setLastActiveInstant(Instant.now());
        return restTemplateInstant.getRestTemplate();
    }

    public void cleanUp() {
        // Cut-off is now minus the TTL in milliseconds. With a TTL of 60000, an entry last used 90
        // s ago is removed and one used 30 s ago stays. A removed entry is rebuilt on the next
        // request for its key.
        var inactiveInstant = Instant.now().minusMillis(globalSettingManager.getValues().getRestTemplate().getInactiveTtlInMSec());
        restTemplates.values().removeIf(rti -> inactiveInstant.isAfter(rti.getLastActiveInstant()));
    }

    private RestTemplate create(final RestTemplateKey key) {
        var duration = Duration.ofMillis(key.timeout);

        // Cookie management is off, so cookies from one response are not sent on later requests
        // through this shared cached client.
        CloseableHttpClient httpClient = HttpClients.custom()
                .disableCookieManagement()
                .build();

        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(httpClient);
        factory.setConnectTimeout(duration);
        factory.setReadTimeout(duration);

        RestTemplate restTemplate = new RestTemplate(factory);
        addedConverters(key.charset, restTemplate);
        return restTemplate;
    }

    /**
     * Walks the default converters in order. The form converter gets the charset for parts and
     * multipart, a StringHttpMessageConverter is replaced by a CustomStringHttpMessageConverter
     * built with the charset, and every other AbstractHttpMessageConverter gets it as default
     * charset.
     */
    private void addedConverters(final Charset charset, final RestTemplate restTemplate) {
        var messageConverters = restTemplate.getMessageConverters();
        var updatedMessageConverters = new ArrayList<HttpMessageConverter<?>>();

        messageConverters.forEach(converter -> {
            if (converter instanceof AllEncompassingFormHttpMessageConverter messageConverter) {
                messageConverter.setCharset(charset);
                messageConverter.setMultipartCharset(charset);
            }

            if (converter instanceof AbstractHttpMessageConverter<?> abstractConverter) {
                if (abstractConverter instanceof StringHttpMessageConverter) {
                    updatedMessageConverters.add(new CustomStringHttpMessageConverter(charset));
                    return;
                } else {
                    abstractConverter.setDefaultCharset(charset);
                }
            }

            updatedMessageConverters.add(converter);
        });

        restTemplate.setMessageConverters(updatedMessageConverters);
    }

    /**
     * Pairs a cached template with its mutable last-use time, which lookups update and cleanUp
     * reads.
     */
    @RequiredArgsConstructor
    @Getter
    @Setter
    private static class RestTemplateInstant {

        Instant lastActiveInstant;
        final RestTemplate restTemplate;
    }

    /**
     * Record equality compares all four components, so templates differing only in timeout or
     * charset are cached separately.
     */
    private record RestTemplateKey(
            String credentialName,
            int timeout,
            Charset charset,
            String certificate
    ) {
    }

}
