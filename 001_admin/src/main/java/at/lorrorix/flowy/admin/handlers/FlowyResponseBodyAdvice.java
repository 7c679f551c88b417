/*
 * Wraps controller results in a SUCCESS FlowyResponse with status 200 before they are written, so
 * normal endpoints share the envelope that errors use. Bodies that are already a FlowyResponse,
 * such as those from the exception handlers, are left alone and never wrapped twice. API docs,
 * Swagger, actuator and download paths, and PDF, HTML, jar, JavaScript and Python content, also
 * pass through unchanged.
 */
package at.lorrorix.flowy.admin.handlers;

import at.lorrorix.flowy.core.enums.ResponseStatus;
import at.lorrorix.flowy.core.models.FlowyResponse;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
final class FlowyResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    @Override
    public boolean supports(@NotNull final MethodParameter returnType,
                            @NotNull final Class<? extends HttpMessageConverter<?>> converterType) {
        // Applies to every controller method and converter, so all filtering happens in
        // beforeBodyWrite.
        return true;
    }

    @Override
    public Object beforeBodyWrite(final Object body,
                                  @NotNull final MethodParameter returnType,
                                  @NotNull final MediaType selectedContentType,
                                  @NotNull final Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  @NotNull final ServerHttpRequest request,
                                  @NotNull final ServerHttpResponse response) {
        // A null body is not a FlowyResponse, so it is wrapped with null data.
        final boolean isOkResponse = !(body instanceof FlowyResponse<?>);
        final boolean isNotSystemPath = !isSystemEndpoint(request);
        final boolean isNotDownloadEndpoint = !isDownloadEndpoint(request.getURI().getPath());
        // includes is also true when the selected type is a wildcard covering the listed type, so
        // such responses stay unwrapped.
        final boolean isNotPDF = !selectedContentType.includes(MediaType.APPLICATION_PDF);
        final boolean isNotHTML = !selectedContentType.includes(MediaType.TEXT_HTML);
        final boolean isNotJar = !selectedContentType.includes(at.lorrorix.flowy.admin.enums.MediaType.APPLICATION_JAVA_ARCHIVE.getValue());
        final boolean isNotJS = !selectedContentType.includes(at.lorrorix.flowy.admin.enums.MediaType.TEXT_JAVASCRIPT.getValue());
        final boolean isNotPython = !selectedContentType.includes(at.lorrorix.flowy.admin.enums.MediaType.TEXT_X_PYTHON.getValue());

        if (isOkResponse
            && isNotSystemPath
            && isNotDownloadEndpoint
            && isNotPDF
            && isNotHTML
            && isNotJar
            && isNotJS
            && isNotPython) {
            return new FlowyResponse<>(ResponseStatus.SUCCESS, HttpStatus.OK, null, body);
        }

        return body;
    }

    private boolean isSystemEndpoint(final ServerHttpRequest request) {
        // Substring match anywhere in the path, so these fragments also exclude any other path
        // that contains them.
        return request.getURI().getPath().contains("/v3/api-docs")
            || request.getURI().getPath().contains("/swagger")
            || request.getURI().getPath().contains("/actuator");
    }

    private boolean isDownloadEndpoint(final String path) {
        // Both parts are needed: "/history/5/download" matches, while "/history/5" and
        // "/files/download" do not.
        return (path.contains("/static-resource") || path.contains("/history")) && path.contains("/download");
    }

}
