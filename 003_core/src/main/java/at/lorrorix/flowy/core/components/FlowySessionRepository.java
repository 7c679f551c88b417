/*
 * Creates, resolves and deletes Spring Session entries whose only identity is a numeric user id
 * stored as the authenticated principal. createSession writes a security context into a fresh
 * session under the attribute name Spring Security reads. getUserIdBySessionId reads that context
 * back, and the two delete methods remove sessions by session id or by user.
 */
package at.lorrorix.flowy.core.components;

import java.util.ArrayList;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FlowySessionRepository<S extends Session> {

    public static final String SPRING_SECURITY_CONTEXT = "SPRING_SECURITY_CONTEXT";

    private final FindByIndexNameSessionRepository<S> sessionRepository;

    public String createSession(final long userId) {
        final var session = sessionRepository.createSession();
        final var securityContext = new SecurityContextImpl();
        // The three-argument token is marked authenticated, with null credentials and an empty
        // authority list, so the session carries the user id alone.
        final var authentication = new UsernamePasswordAuthenticationToken(userId, null, new ArrayList<>());
        securityContext.setAuthentication(authentication);
        session.setAttribute(SPRING_SECURITY_CONTEXT, securityContext);

        sessionRepository.save(session);

        return session.getId();
    }

    public Optional<Long> getUserIdBySessionId(final String sessionId) {
        final var session = sessionRepository.findById(sessionId);

        // A session that is not found comes back as null here; a missing, expired or context-less
        // session all give an empty Optional.
        if ((session != null) && !session.isExpired()) {
            final var securityContext = (SecurityContext) session.getAttribute(SPRING_SECURITY_CONTEXT);
            if (securityContext != null) {
                // The principal is cast to Long, matching what createSession stores.
                return Optional.of(((Long) securityContext.getAuthentication().getPrincipal()));
            }
        }

        return Optional.empty();
    }

    public void deleteBySessionId(final String sessionId) {
        sessionRepository.deleteById(sessionId);
    }

    public void deleteByUserId(final long userId) {
        // Looks sessions up by the user id as a decimal string, e.g. 42 becomes "42", and deletes
        // each one by its map key.
        sessionRepository.findByPrincipalName(String.valueOf(userId))
                .forEach((sessionId, session) -> sessionRepository.deleteById(sessionId));
    }
}
