/*
 * Holds the settings bound under the flowy prefix and validates them when they are bound. The
 * command is required. When a security block is present, its password, input file and output file
 * must all be non-blank. Server commands use the URL, path, name, file, override and credential
 * fields, while ENCRYPT and DECRYPT use only the security block.
 */
package at.lorrorix.flowy.cli;

import at.lorrorix.flowy.cli.enums.Command;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@Getter
@Setter
@ConfigurationProperties(prefix = "flowy")
public class FlowyCliProperties {

    private Boolean showErrorStacktrace = false;

    @NotNull
    private Command command;
    private String baseUrl;
    private String resourcePath;
    private String frontendSettingPath;
    private String resourceName;
    private String file;
    private List<String> overrides = new ArrayList<>();
    /**
     * CommandService fills username and password in from the console when they are empty.
     */
    private String username;
    private String password;

    @Valid
    private Security security;

    @Getter
    @Setter
    public static class Security {

        @NotBlank
        private String password;

        @NotBlank
        private String inputFile;

        @NotBlank
        private String outputFile;
    }
}
