/*
 * Makes Hibernate map JSON-typed entity attributes with the application's ObjectMapper, so Jackson
 * modules and settings registered there also apply to JSON columns.
 */
package at.lorrorix.flowy.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.hibernate.type.format.jackson.JacksonJsonFormatMapper;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HibernateConfig {

    @Bean
    public HibernatePropertiesCustomizer jsonFormatMapperCustomizer(final ObjectMapper objectMapper) {
        return properties -> properties.put("hibernate.type.json_format_mapper", new JacksonJsonFormatMapper(objectMapper));
    }

}
