/*
 * Holds one step of a flow as a generic, serializable model: a numeric id, a name, a StepType,
 * four on/off flags and a properties object whose concrete class depends on the step type. Lombok
 * generates getters, setters, equals and hashCode for every field. Bean Validation annotations
 * state the constraints a validator checks: the id, name and type must be present and well formed,
 * and the properties object must be present and valid in its own right. When Jackson reads a step
 * from JSON, the sibling key "type" in the step object selects which properties class is built, so
 * the two keys are resolved together.
 */
package at.lorrorix.flowy.core.models.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.CloudFrontStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.CounterStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.CredentialProperties;
import at.lorrorix.flowy.core.models.steps.properties.CsvStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.DoUntilStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.DoWhileStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.EmailStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.EncoderStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.EscCharsProperties;
import at.lorrorix.flowy.core.models.steps.properties.ExecuteExternalCommandStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ExecuteProcessStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.FlowyCacheStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ForeachStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.FormattingStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.FtpStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.GraphqlStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.IfStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ImageStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ImapStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.JdbcStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.JiraStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.JwtStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.LanguageStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.LogStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.McpStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.MessagingStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.MsTeamsStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.OcrStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.PaymentSenseConnectEProperties;
import at.lorrorix.flowy.core.models.steps.properties.PaymentSensePacProperties;
import at.lorrorix.flowy.core.models.steps.properties.PluginProperties;
import at.lorrorix.flowy.core.models.steps.properties.ProcessSettingProperties;
import at.lorrorix.flowy.core.models.steps.properties.PythonStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.QRStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.QueryBuilderStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.RestStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.RssStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.S3StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.SecurityStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.SetVariablesStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.SlackStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.SshStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.StorageStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.SwitchStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.TimeHandlerStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.TimerStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.TryCatchStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.TwilioStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.UnsetVariablesStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.UntilStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.UserStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.UuidStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.WhileStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.XlsStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.XmlStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.XsltStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.YamlStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ZipStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.chat_gpt.ChatGPTStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.claude.ClaudeStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.deepseek.DeepSeekStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.i_calendar.ICalendarStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.latex.LatexStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ldap.LdapStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.MongodbStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.outlook_calendar.OutlookCalendarStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.pdf.PdfStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.validation.ValidationStepProperties;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * A step with its settings and type-specific properties.
 * The properties class is chosen by the step's "type" property.
 */
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Setter
@EqualsAndHashCode
public final class Step<T extends StepProperties> implements Serializable {

  /**
   * The id must be at least 1, and an int field cannot be null, so an id missing from the input
   * stays at the default 0. Validation then rejects it: 0 is below the minimum of 1, while 1 or 42
   * pass.
   */
  @Min(1)
  int id;

  /**
   * NotBlank rejects null, the empty string and a string of only whitespace, so a name of "   "
   * fails while " a " passes.
   */
  @NotBlank
  String name;

  /**
   * The step type must be present. This field is also named "type", the same JSON key the
   * properties mapping reads as its type id. This keeps the enum value and the chosen properties
   * class tied to one key in the input.
   */
  @NotNull
  StepType type;

  /**
   * Steps are enabled unless the input sets this to false. The initializer runs when a Step is
   * built with its implicit no-argument constructor, so JSON that leaves the key out still yields
   * true.
   */
  boolean enabled = true;

  /**
   * Step logging is on by default and needs an explicit false in the input to turn it off.
   */
  boolean enableStepLog = true;

  /**
   * Cache logging is the only flag here that defaults to false, so it has to be turned on
   * explicitly, unlike the three other flags.
   */
  boolean enableCacheLog = false;

  /**
   * Debug logging defaults to true, the same as enabled and enableStepLog, so a step read from
   * JSON without these keys has all three switched on.
   */
  boolean enableDebugLog = true;

  @Valid
  @NotNull
  @JsonTypeInfo(
      use = JsonTypeInfo.Id.NAME,
      include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
      property = "type")
  @JsonSubTypes(value = {
      @JsonSubTypes.Type(value = EmailStepProperties.class, name = "EMAIL"),
      @JsonSubTypes.Type(value = ExecuteProcessStepProperties.class, name = "EXECUTE_PROCESS"),
      @JsonSubTypes.Type(value = ForeachStepProperties.class, name = "FOREACH"),
      @JsonSubTypes.Type(value = LanguageStepProperties.class, name = "JS"),
      @JsonSubTypes.Type(value = JwtStepProperties.class, name = "JWT"),
      @JsonSubTypes.Type(value = MongodbStepProperties.class, name = "MONGODB"),
      @JsonSubTypes.Type(value = JdbcStepProperties.class, name = "JDBC"),
      @JsonSubTypes.Type(value = RestStepProperties.class, name = "REST"),
      @JsonSubTypes.Type(value = SwitchStepProperties.class, name = "SWITCH"),
      @JsonSubTypes.Type(value = WhileStepProperties.class, name = "WHILE"),
      @JsonSubTypes.Type(value = UntilStepProperties.class, name = "UNTIL"),
      @JsonSubTypes.Type(value = DoUntilStepProperties.class, name = "DO_UNTIL"),
      @JsonSubTypes.Type(value = SlackStepProperties.class, name = "SLACK"),
      @JsonSubTypes.Type(value = LanguageStepProperties.class, name = "GROOVY"),
      @JsonSubTypes.Type(value = TwilioStepProperties.class, name = "TWILIO"),
      @JsonSubTypes.Type(value = ProcessSettingProperties.class, name = "PROCESS_SETTING"),
      @JsonSubTypes.Type(value = UserStepProperties.class, name = "USER"),
      @JsonSubTypes.Type(value = PluginProperties.class, name = "PLUGIN"),
      @JsonSubTypes.Type(value = S3StepProperties.class, name = "S3"),
      @JsonSubTypes.Type(value = UnsetVariablesStepProperties.class, name = "UNSET_VARIABLES"),
      @JsonSubTypes.Type(value = SecurityStepProperties.class, name = "SECURITY"),
      @JsonSubTypes.Type(value = ImapStepProperties.class, name = "IMAP"),
      @JsonSubTypes.Type(value = PdfStepProperties.class, name = "PDF"),
      @JsonSubTypes.Type(value = LatexStepProperties.class, name = "LATEX"),
      @JsonSubTypes.Type(value = CsvStepProperties.class, name = "CSV"),
      @JsonSubTypes.Type(value = ImageStepProperties.class, name = "IMAGE"),
      @JsonSubTypes.Type(value = ExecuteExternalCommandStepProperties.class, name = "EXECUTE_EXTERNAL_COMMAND"),
      @JsonSubTypes.Type(value = TryCatchStepProperties.class, name = "TRY_CATCH"),
      @JsonSubTypes.Type(value = MessagingStepProperties.class, name = "MESSAGING"),
      @JsonSubTypes.Type(value = PaymentSensePacProperties.class, name = "PAYMENT_SENSE_PAC"),
      @JsonSubTypes.Type(value = PaymentSenseConnectEProperties.class, name = "PAYMENT_SENSE_CONNECT_E"),
      @JsonSubTypes.Type(value = UuidStepProperties.class, name = "UUID"),
      @JsonSubTypes.Type(value = CredentialProperties.class, name = "CREDENTIAL"),
      @JsonSubTypes.Type(value = QueryBuilderStepProperties.class, name = "QUERY_BUILDER"),
      @JsonSubTypes.Type(value = ZipStepProperties.class, name = "ZIP"),
      @JsonSubTypes.Type(value = LogStepProperties.class, name = "LOG"),
      @JsonSubTypes.Type(value = EncoderStepProperties.class, name = "ENCODER"),
      @JsonSubTypes.Type(value = StorageStepProperties.class, name = "STORAGE"),
      @JsonSubTypes.Type(value = FormattingStepProperties.class, name = "FORMATTING"),
      @JsonSubTypes.Type(value = PythonStepProperties.class, name = "PYTHON"),
      @JsonSubTypes.Type(value = XsltStepProperties.class, name = "XSLT"),
      @JsonSubTypes.Type(value = GraphqlStepProperties.class, name = "GRAPHQL"),
      @JsonSubTypes.Type(value = EscCharsProperties.class, name = "ESC_CHARS"),
      @JsonSubTypes.Type(value = FtpStepProperties.class, name = "FTP"),
      @JsonSubTypes.Type(value = XmlStepProperties.class, name = "XML"),
      @JsonSubTypes.Type(value = OcrStepProperties.class, name = "OCR"),
      @JsonSubTypes.Type(value = QRStepProperties.class, name = "QR"),
      @JsonSubTypes.Type(value = ChatGPTStepProperties.class, name = "CHAT_GPT"),
      @JsonSubTypes.Type(value = ClaudeStepProperties.class, name = "CLAUDE"),
      @JsonSubTypes.Type(value = DeepSeekStepProperties.class, name = "DEEP_SEEK"),
      @JsonSubTypes.Type(value = LdapStepProperties.class, name = "LDAP"),
      @JsonSubTypes.Type(value = SshStepProperties.class, name = "SSH"),
      @JsonSubTypes.Type(value = YamlStepProperties.class, name = "YAML"),
      @JsonSubTypes.Type(value = XlsStepProperties.class, name = "XLS"),
      @JsonSubTypes.Type(value = ICalendarStepProperties.class, name = "I_CALENDAR"),
      @JsonSubTypes.Type(value = CloudFrontStepProperties.class, name = "CLOUD_FRONT"),
      @JsonSubTypes.Type(value = OutlookCalendarStepProperties.class, name = "OUTLOOK_CALENDAR"),
      @JsonSubTypes.Type(value = TimerStepProperties.class, name = "TIMER"),
      @JsonSubTypes.Type(value = DoWhileStepProperties.class, name = "DO_WHILE"),
      @JsonSubTypes.Type(value = SetVariablesStepProperties.class, name = "SET_VARIABLES"),
      @JsonSubTypes.Type(value = FlowyCacheStepProperties.class, name = "FLOWY_CACHE"),
      @JsonSubTypes.Type(value = CounterStepProperties.class, name = "COUNTER"),
      @JsonSubTypes.Type(value = IfStepProperties.class, name = "IF"),
      @JsonSubTypes.Type(value = RssStepProperties.class, name = "RSS"),
      @JsonSubTypes.Type(value = MsTeamsStepProperties.class, name = "MS_TEAMS"),
      @JsonSubTypes.Type(value = JiraStepProperties.class, name = "JIRA"),
      @JsonSubTypes.Type(value = McpStepProperties.class, name = "MCP"),
      @JsonSubTypes.Type(value = TimeHandlerStepProperties.class, name = "TIME_HANDLER"),
      @JsonSubTypes.Type(value = ValidationStepProperties.class, name = "VALIDATION"),
  })
  T properties;

}
