/*
 * Receives every request under /mcp for POST, GET and DELETE and passes the raw servlet request
 * and response to McpTriggerManager. The ResponseEntity that the manager builds is returned as the
 * reply.
 */
package at.lorrorix.flowy.processing.controllers;

import at.lorrorix.flowy.processing.components.McpTriggerManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
class McpTriggerController {

    private final McpTriggerManager mcpTriggerManager;

    /**
     * The servlet response is handed on together with the request, and the manager's result is
     * returned unchanged.
     */
    @RequestMapping(value = "/mcp/**", method = { RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE })
    public ResponseEntity<Object> handleMcp(final HttpServletRequest request, final HttpServletResponse response) {
        return mcpTriggerManager.handleMcpRequest(request, response);
    }
}
