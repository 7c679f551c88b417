package at.lorrorix.flowy.admin.components;

import at.lorrorix.flowy.core.components.ExecutorsUpdater;

import org.springframework.stereotype.Component;

/**
 * Admin variant of ExecutorsUpdater: update does nothing.
 */
@Component
class AdminExecutorsUpdater implements ExecutorsUpdater {

    @Override
    public void update() {
        // Update is not necessary for admins
    }

}
