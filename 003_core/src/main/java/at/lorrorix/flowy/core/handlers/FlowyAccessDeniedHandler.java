/*
 * Spring Security access-denied handler. Instead of the container's error page, it writes a JSON
 * FlowyResponse, serialised by the injected ObjectMapper, straight to the servlet output stream.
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
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.stereotype.Component;

/**
 * Answers an authenticated request that lacks the rights with 403 and a FAILED FlowyResponse body.
 */
@Component
@RequiredArgsConstructor
public class FlowyAccessDeniedHandler implements AccessDeniedHandler {

    private final ObjectMapper objectMapper;

    @Override
    public void handle(final HttpServletRequest request, final HttpServletResponse response,
                       final AccessDeniedException accessDeniedException) throws IOException {
        // Status and content type must be set before the body is written. Once writing commits the
        // response, they can no longer change.
        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The exception's message becomes the body's message, and the data part stays null.
        objectMapper.writeValue(response.getOutputStream(),
                new FlowyResponse<Void>(ResponseStatus.FAILED, HttpStatus.FORBIDDEN, accessDeniedException.getMessage(), null));
    }
}
