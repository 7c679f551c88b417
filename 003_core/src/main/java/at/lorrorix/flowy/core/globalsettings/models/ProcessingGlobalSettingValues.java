/*
 * Holds processing-wide tuning values for an instance: an optional overall processing duration
 * limit plus one nested group per subsystem, each a mutable bean with default millisecond delays,
 * TTLs and batch sizes. Every group field starts as a fresh instance and is marked @Valid and
 * @NotNull, so Jakarta Bean Validation rejects a null group and cascades into the groups to
 * enforce their @Min and @Positive bounds. Lombok generates getters and setters for all fields.
 */
package at.lorrorix.flowy.core.globalsettings.models;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class ProcessingGlobalSettingValues extends InstanceGlobalSettingValues {

  @Min(500)
  private Integer maxProcessingDurationInMSec;

  @Valid
  @NotNull
  private TriggerRestValues triggerRest = new TriggerRestValues();

  @Valid
  @NotNull
  private TriggerEventHandlerValues triggerEventHandler = new TriggerEventHandlerValues();

  @Valid
  @NotNull
  private PluginValues plugin = new PluginValues();

  @Valid
  @NotNull
  private ProcessExecutionValues processExecution = new ProcessExecutionValues();

  @Valid
  @NotNull
  private StorageValues storage = new StorageValues();

  @Valid
  @NotNull
  private LibraryValues library = new LibraryValues();

  @Valid
  @NotNull
  private RestTemplateValues restTemplate = new RestTemplateValues();

  @Valid
  @NotNull
  private GroovyScriptValues groovyScript = new GroovyScriptValues();

  @Valid
  @NotNull
  private ConnectionValues connections = new ConnectionValues();

  @Valid
  @NotNull
  private FtpValues ftp = new FtpValues();

  @Valid
  @NotNull
  private CacheFileValues cacheFile = new CacheFileValues();

  @Valid
  @NotNull
  private MfaValues mfa = new MfaValues();

  @Getter
  @Setter
  public static final class TriggerRestValues {

    @Positive
    private long waitEventTimeInMSec = 100;
  }

  @Getter
  @Setter
  public static final class TriggerEventHandlerValues {

    @Min(500)
    private long handleDelayInMSec = 15_000;

    /**
     * No constraint applies here, so zero or negative counts pass validation.
     */
    private int eventsCount = 100;
  }

  @Getter
  @Setter
  public static final class PluginValues {

    @Min(500)
    private long syncDelayInMSec = 25_000;
  }

  @Getter
  @Setter
  public static final class ProcessExecutionValues {

    @Positive
    private long fetchEventsDelayInMSec = 100;

    /**
     * 7 * 60_000 is 420,000 ms, seven minutes.
     */
    @Min(500)
    private long cleanUpLogsDelayInMSec = 7 * 60_000;

    @Min(500)
    private long cleanUpErrorsDelayInMSec = 7 * 60_000;

    @Min(1000)
    private int cleanUpBatchSize = 10_000;

    @Min(500)
    private long heartbeatInMSec = 45_000;

    @Min(500)
    private long fixExecutionStateDelayInMSec = 60_000;

    @Positive
    private long executeProcessStepChildEventDelayInMSec = 100;

    @Min(500)
    private long fetchedTtlInMSec = 5 * 60_000;
  }

  @Getter
  @Setter
  public static final class StorageValues {

    @Min(500)
    private long cleanUpDelayInMSec = 5 * 60_000;
  }

  @Getter
  @Setter
  public static final class LibraryValues {

    @Min(500)
    private long syncDelayInMSec = 30_000;
  }

  @Getter
  @Setter
  public static final class RestTemplateValues {

    @Min(500)
    private long cleanUpDelayInMSec = 60 * 60_000;

    /**
     * 24 * 60 * 60_000 is 86,400,000 ms, one day, which still fits int arithmetic before widening
     * to long.
     */
    @Min(500)
    private long inactiveTtlInMSec = 24 * 60 * 60_000;
  }

  @Getter
  @Setter
  public static final class GroovyScriptValues {

    @Min(500)
    private long cleanUpDelayInMSec = 60 * 60_000;

    /**
     * The 30L forces long arithmetic: thirty days is 2,592,000,000 ms, above Integer.MAX_VALUE
     * (2,147,483,647), so an all-int product would overflow.
     */
    @Min(500)
    private long inactiveTtlInMSec = 30L * 24 * 60 * 60_000;
  }

  @Getter
  @Setter
  public static final class ConnectionValues {

    @Min(500)
    private long syncDelayInMSec = 5000;

    @Min(500)
    private long inactiveTtlInMSec = 24 * 60 * 60_000;
  }

  @Getter
  @Setter
  public static final class FtpValues {

    @Min(500)
    private long inactiveTtlInMSec = 24 * 60 * 60_000;
  }

  @Getter
  @Setter
  public static final class CacheFileValues {

    @Min(500)
    private long syncDelayInMSec = 60 * 60_000;
  }

  @Getter
  @Setter
  public static final class MfaValues {

    /**
     * There is no default and no constraint here, so this starts as null and validation accepts
     * null.
     */
    private OffsetDateTime startingDate;

    @Min(500)
    private long cleanDelayInMSec = 10 * 60_000;
  }
}
