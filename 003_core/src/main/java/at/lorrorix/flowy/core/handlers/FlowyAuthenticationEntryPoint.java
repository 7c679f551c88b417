/*
 * Spring Security entry point for unauthenticated requests. Rather than a redirect or challenge
 * page, it serialises a JSON FlowyResponse with the injected ObjectMapper directly onto the
 * servlet output stream.
 */
package at.lorrorix.flowy.core.handlers;

import at.lorrorix.flowy.core.enums.ResponseStatus;
import at.lorrorix.flowy.core.models.FlowyResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * Answers a request without valid authentication with 401 and a FAILED FlowyResponse body.
 */
@Component
@RequiredArgsConstructor
public class FlowyAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private final ObjectMapper objectMapper;

    @Override
    public void commence(final HttpServletRequest request, final HttpServletResponse response,
                         final AuthenticationException authException) throws IOException {
        // Status and content type must come before writing the body. After the stream commits the
        // response, the headers are fixed.
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The authentication exception's message is passed to the client as the body's message,
        // and no data is attached.
        objectMapper.writeValue(response.getOutputStream(),
                new FlowyResponse<Void>(ResponseStatus.FAILED, HttpStatus.UNAUTHORIZED, authException.getMessage(), null));
    }
}
