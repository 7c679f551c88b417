package at.lorrorix.flowy.core.database;

import at.lorrorix.flowy.core.components.SqlQueryManager;
import at.lorrorix.flowy.core.config.HibernateConfig;
import at.lorrorix.flowy.core.config.PasswordEncoderConfig;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Only core's entities and repositories (with the beans their custom parts need), not a whole
 * service.
 */
@SpringBootConfiguration
@ImportAutoConfiguration(JacksonAutoConfiguration.class)
@EntityScan("at.lorrorix.flowy.core")
@EnableJpaRepositories("at.lorrorix.flowy.core")
@Import({HibernateConfig.class, PasswordEncoderConfig.class, SqlQueryManager.class})
class CoreDatabaseTestConfig {
}
