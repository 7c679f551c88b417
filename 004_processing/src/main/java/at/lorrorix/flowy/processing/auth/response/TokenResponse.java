/*
 * Carries a single token string, exposed through a generated getter and an all-args constructor.
 */
package at.lorrorix.flowy.processing.auth.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TokenResponse {

    private String token;

}
