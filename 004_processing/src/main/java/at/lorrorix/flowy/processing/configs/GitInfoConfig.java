/*
 * Adds git branch, commit and build details to the actuator info endpoint when a GitProperties
 * bean exists, converting the stored epoch-millisecond times to Instant values.
 */
package at.lorrorix.flowy.processing.configs;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.boot.info.GitProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

@Configuration
public class GitInfoConfig implements InfoContributor {

    /**
     * Null when no GitProperties was available, in which case contribute adds nothing.
     */
    private final Map<String, Object> git;

    public GitInfoConfig(@Nullable final GitProperties gitProperties) {
        if (gitProperties == null) {
            git = null;
            return;
        }
        // A HashMap is used rather than Map.of because the id, number or either time may be null,
        // and Map.of rejects null values.
        final var commit = new HashMap<String, Object>();
        commit.put("id", gitProperties.get("commit.id.abbrev"));
        // A commit time string such as "1500" is parsed as epoch milliseconds, giving an Instant
        // 1.5 seconds after the epoch; an absent value stays null.
        commit.put(
                "time",
                gitProperties.get("commit.time") == null
                        ? null
                        : Instant.ofEpochMilli(
                                Long.parseLong(gitProperties.get("commit.time"))));
        final var build = new HashMap<String, Object>();
        build.put("number", gitProperties.get("build.number"));
        build.put(
                "time",
                gitProperties.get("build.time") == null
                        ? null
                        : Instant.ofEpochMilli(
                                Long.parseLong(gitProperties.get("build.time"))));
        this.git = Map.of("branch", gitProperties.get("branch"), "commit", commit, "build", build);
    }

    @Override
    public void contribute(@NonNull final Info.Builder builder) {
        if (git != null) {
            builder.withDetail("git", git);
        }
    }
}
