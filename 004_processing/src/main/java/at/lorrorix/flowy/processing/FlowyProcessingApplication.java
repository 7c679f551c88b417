/*
 * Boots the processing service as a Spring Boot application. Component scanning and JPA repository
 * discovery cover both the shared core packages and this module, while entity classes are picked
 * up from core only.
 */
package at.lorrorix.flowy.processing;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@SpringBootApplication(scanBasePackages = {"at.lorrorix.flowy.core", "at.lorrorix.flowy.processing"})
@EnableJpaRepositories({"at.lorrorix.flowy.core", "at.lorrorix.flowy.processing"})
@EntityScan("at.lorrorix.flowy.core")
public class FlowyProcessingApplication {

    public static void main(final String[] args) {
        SpringApplication.run(FlowyProcessingApplication.class, args);
    }

}
