package at.lorrorix.flowy.core.models.steps.properties.jira;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A user picked by account id or, failing that, by email. Both null means no user is set.
 */
@EqualsAndHashCode
@Getter
@Setter
public final class AssigneeUserJiraStepFields implements Serializable {

	@Schema(description = "Account ID. Supported: cache path, raw value.")
	private String accountId;

	@Schema(description = "User email, used when no account ID is given. Supported: cache path, raw value.")
	private String email;

	/**
	 * When the email matches no user, create one instead of failing.
	 */
	private boolean createUserIfNotExists;
}
