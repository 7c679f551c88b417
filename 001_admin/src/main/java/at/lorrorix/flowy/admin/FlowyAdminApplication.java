/*
 * Boots the admin Spring application and widens component, JPA repository and entity scanning to
 * both the core and admin packages, so beans, repositories and entities defined in core load next
 * to the admin ones.
 */
package at.lorrorix.flowy.admin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@SpringBootApplication(scanBasePackages = {"at.lorrorix.flowy.core", "at.lorrorix.flowy.admin"})
@EnableJpaRepositories({"at.lorrorix.flowy.core", "at.lorrorix.flowy.admin"})
@EntityScan({"at.lorrorix.flowy.core", "at.lorrorix.flowy.admin"})
public class FlowyAdminApplication {

    public static void main(final String[] args) {
        SpringApplication.run(FlowyAdminApplication.class, args);
    }

}
