package at.lorrorix.flowy.admin.components;

import static org.assertj.core.api.Assertions.assertThat;

import at.lorrorix.flowy.admin.AdminIntegrationTest;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * The INSTANCE_ADMIN setting named after this instance reaches the running admin through the
 * setting cache, and deleting it brings back the "DEFAULT ADMIN" setting.
 */
class InstanceSettingTest extends AdminIntegrationTest {

    @Autowired
    private InstanceSettingManager instanceSettingManager;

    @Autowired
    private InstanceIdManager instanceIdManager;

    @Test
    void theOwnAdminSettingAppliesAndItsDeleteRestoresTheDefault() throws InterruptedException {
        final String admin = adminToken();
        final long id = ok(HttpMethod.POST, "/setting/instance-admin", admin, Map.of("name", instanceIdManager.getInstanceId(),
                "status", "ACTIVE", "values", Map.of("maxHttpThreads", 7), "roles", List.of())).get("id").asLong();
        assertThat(maxHttpThreadsOnceItIs(7)).isEqualTo(7);

        ok(HttpMethod.DELETE, "/setting/" + id, admin, null);
        assertThat(maxHttpThreadsOnceItIs(10)).isEqualTo(10);
    }

    /** The cache listener runs on a Hazelcast event thread: waits up to 10 s for the expected value. */
    private int maxHttpThreadsOnceItIs(final int expected) throws InterruptedException {
        int current = instanceSettingManager.getInstanceAdminSetting().getMaxHttpThreads();
        for (int i = 0; i < 100 && current != expected; i++) {
            Thread.sleep(100);
            current = instanceSettingManager.getInstanceAdminSetting().getMaxHttpThreads();
        }
        return current;
    }
}
