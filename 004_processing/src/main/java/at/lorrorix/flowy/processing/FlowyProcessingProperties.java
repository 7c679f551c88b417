/*
 * Binds settings under flowy.processing into two nested groups, which gives the keys
 * flowy.processing.library.dir and flowy.processing.plugin.dir.
 */
package at.lorrorix.flowy.processing;

import jakarta.validation.Valid;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@Getter
@Setter
@ConfigurationProperties(prefix = "flowy.processing")
public class FlowyProcessingProperties {

    @Valid
    private Library library = new Library();

    @Valid
    private Plugin plugin = new Plugin();

    @Getter
    @Setter
    public static class Library {

        private String dir;
    }

    @Getter
    @Setter
    public static class Plugin {

        private String dir;
    }
}
