/*
 * Catch-all REST endpoint: any path reaches handle, which passes the raw servlet request to
 * RestTriggerManager and returns its ResponseEntity.
 */
package at.lorrorix.flowy.processing.controllers;

import at.lorrorix.flowy.processing.components.RestTriggerManager;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
class RestTriggerController {

    private final RestTriggerManager restTriggerManager;

    @RequestMapping("**")
    ResponseEntity<Object> handle(final HttpServletRequest request) {
        return restTriggerManager.process(request);
    }
}
