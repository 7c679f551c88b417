/*
 * Typed form of the frontend setting values, with bean validation rules on the REST base URL, the
 * password URL, the locale and the database size.
 */
package at.lorrorix.flowy.core.globalsettings.models;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class FrontendGlobalSettingValues {

    @NotBlank
    private String baseUrlRest;

    private String logServerUrl;
    private String metricServerUrl;
    private String visualisationServerUrl;

    @NotBlank
    private String setPasswordUrl;

    /**
     * Must be exactly two characters and not blank; the default is "en".
     */
    @Size(min = 2, max = 2)
    @NotBlank
    private String defaultLocale = "en";

    /**
     * Has no constraint, since a missing name is generated and filled in when the values are
     * loaded.
     */
    private String environmentName;

    @Positive
    private Long dbSize;

}
