/*
 * Exposes eight read-only GET endpoints under /gdpr, one per kind of configuration object, each
 * returning id-and-name projections produced by GdprService. Every handler carries the same
 * GDPR_ADMIN SystemRoles annotation and does nothing but delegate, so the selection rules live in
 * the service.
 */
package at.lorrorix.flowy.admin.features.gdpr;

import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.projections.IdNameProj;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name = "X-Auth-Token")
@RequiredArgsConstructor
@RestController
@RequestMapping("/gdpr")
class GdprController {
    /**
     * Sole collaborator; the handlers hold no state of their own.
     */
    private final GdprService gdprService;

    /**
     * The role annotation sits on each method, not on the class, so a new endpoint added here
     * needs it as well to stay under the same role.
     */
    @SystemRoles(roles = SystemRole.GDPR_ADMIN)
    @GetMapping("/rest-trigger")
    List<IdNameProj> restTriggersGdprReport() {
        return gdprService.restTriggers();
    }

    @SystemRoles(roles = SystemRole.GDPR_ADMIN)
    @GetMapping("/cron-trigger")
    List<IdNameProj> cronTriggersGdprReport() {
        return gdprService.cronTriggers();
    }

    @SystemRoles(roles = SystemRole.GDPR_ADMIN)
    @GetMapping("/messaging-trigger")
    List<IdNameProj> messagingTriggersGdprReport() {
        return gdprService.messagingTriggers();
    }

    @SystemRoles(roles = SystemRole.GDPR_ADMIN)
    @GetMapping("/processes")
    List<IdNameProj> processesGdprReport() {
        return gdprService.processes();
    }

    @SystemRoles(roles = SystemRole.GDPR_ADMIN)
    @GetMapping("/process-credentials")
    List<IdNameProj> processCredentialsGdprReport() {
        return gdprService.processCredentials();
    }

    @SystemRoles(roles = SystemRole.GDPR_ADMIN)
    @GetMapping("/libraries")
    List<IdNameProj> librariesGdprReport() {
        return gdprService.libraries();
    }

    @SystemRoles(roles = SystemRole.GDPR_ADMIN)
    @GetMapping("/entities")
    List<IdNameProj> entitiesGdprReport() {
        return gdprService.entities();
    }

    /**
     * Unlike the other seven reports, modules come from a dedicated repository query rather than
     * the shared relevant-and-active finder.
     */
    @SystemRoles(roles = SystemRole.GDPR_ADMIN)
    @GetMapping("/modules")
    List<IdNameProj> modulesGdprReport() {
        return gdprService.modules();
    }
}
