/*
 * Wraps a token response as the body of a password-login reply.
 */
package at.lorrorix.flowy.processing.auth.response;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LoginByPasswordResponse {

    private TokenResponse body;

}
