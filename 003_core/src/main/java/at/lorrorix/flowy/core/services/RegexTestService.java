/*
 * Reports whether the whole value matches the regex; an invalid pattern throws
 * PatternSyntaxException.
 */
package at.lorrorix.flowy.core.services;

import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public final class RegexTestService {

    public boolean matches(final String regex, final String value) {
        return Pattern.compile(regex)
            .matcher(value)
            .matches();
    }

}
