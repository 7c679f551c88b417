/*
 * Serves the HTTP API for process credentials under /process-credential: listing, lookup by id,
 * enabling and disabling, creating and updating each credential type, running a JDBC script,
 * deleting, replacing role assignments and listing usages. Every handler is a thin pass-through.
 * Spring binds and validates the input, the ResourceRole or SystemRoles annotation declares the
 * required permission or role, and the call goes to one of three injected services. The create and
 * update handlers each pass a fixed ProcessCredentialType taken from their own mapping, so the
 * client never sends the type. The generic request parameter tells Spring which values class to
 * build from the JSON body.
 */
package at.lorrorix.flowy.admin.features.process_credential;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.process_credential.models.JdbcExecuteScriptResult;
import at.lorrorix.flowy.admin.features.process_credential.requests.ExecuteJdbcScriptRequest;
import at.lorrorix.flowy.admin.features.process_credential.requests.ProcessCredentialRequest;
import at.lorrorix.flowy.admin.features.process_credential.requests.ProcessCredentialSearchRequest;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.Usage;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.admin.requests.PageableRequest;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.massaging.models.JmsCredentialValues;
import at.lorrorix.flowy.core.massaging.models.KafkaCredentialValues;
import at.lorrorix.flowy.core.massaging.models.MqttCredentialValues;
import at.lorrorix.flowy.core.massaging.models.RabbitmqCredentialValues;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.models.ProcessCredential;
import at.lorrorix.flowy.core.models.credentials.options.JdbcAdminOptions;
import at.lorrorix.flowy.core.models.credentials.values.AwsCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.FlowyCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.ImapCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.JdbcCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.JwtCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.LdapCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.MongodbCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.OpenAICredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.OutlookCalendarCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSenseConnectECredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSensePacCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SecurityCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SlackCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SmtpCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SshCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SshKeyCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.TwilioCredentialValues;
import at.lorrorix.flowy.core.services.ResourceRoleService;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.FtpCredentialValues;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.SftpCredentialValues;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Swagger SecurityRequirement records the X-Auth-Token scheme on every operation in the
 * generated OpenAPI description but does not enforce it. Lombok's RequiredArgsConstructor
 * generates a constructor for the three final fields, which is how Spring injects the services.
 * The class is package-private, so it is reached only through Spring's request mapping.
 */
@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/process-credential")
@RequiredArgsConstructor
class ProcessCredentialController {

  /**
   * Carries most operations: list, findById, enable, disable, create, update, delete, usage lookup
   * and the key check for the REST basic and bearer variants.
   */
  private final ProcessCredentialService processCredentialService;
  /**
   * Used only by the execute-script endpoint, so JDBC script execution stays apart from the
   * general credential service.
   */
  private final JdbcExecuteScriptService jdbcExecuteScriptService;
  /**
   * Shared role service, used here only to replace the role assignments of a credential; the
   * resource type is supplied on each call.
   */
  private final ResourceRoleService resourceRoleService;

  /**
   * Enabling is mapped to GET and guarded by ResourceRole with EDIT on PROCESS_CREDENTIAL, the
   * same pairing used by every update endpoint. Like disable, it returns the FlowyId from the
   * service rather than the full credential.
   */
  @GetMapping("/{id}/enable")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  FlowyId enableProcessCredential(
      @PathVariable final long id,
      @AuthenticationPrincipal final Long userId) {
    // The user id comes from Spring Security's AuthenticationPrincipal resolution as a Long. Note
    // the argument order (id first, then userId), which differs from list and findById.
    return processCredentialService.enable(id, userId);
  }

  /**
   * Mirror of the enable endpoint with the same GET mapping and EDIT guard, so any change to one
   * usually belongs in both.
   */
  @GetMapping("/{id}/disable")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  FlowyId disableProcessCredential(
      @PathVariable final long id,
      @AuthenticationPrincipal final Long userId) {
    // Delegates with the same (id, userId) order as enable; the response is again only the
    // FlowyId.
    return processCredentialService.disable(id, userId);
  }

  /**
   * Neither ResourceRole nor SystemRoles is attached here. The search request has no RequestBody
   * annotation, so Spring binds it from query parameters and Valid runs Bean Validation on it
   * before the method body.
   */
  @GetMapping
  PageResponse<ProcessCredential> getProcessCredentials(@Valid final ProcessCredentialSearchRequest request,
                                                            @AuthenticationPrincipal final Long userId) {
    // The service receives userId first and the search criteria second; the principal is its only
    // per-user input.
    return processCredentialService.list(userId, request);
  }

  /**
   * Like the list endpoint, lookup by id carries no ResourceRole annotation; the id and the
   * caller's user id are all that reach the service.
   */
  @GetMapping("/{id}")
  ProcessCredential getProcessCredentialById(@PathVariable final long id,
                                             @AuthenticationPrincipal final Long userId) {
    // Argument order here is (userId, id), the reverse of enable and disable, so take care when
    // editing calls.
    return processCredentialService.findById(userId, id);
  }

  /**
   * Each POST endpoint creates one credential type and is gated by the system role
   * CREDENTIAL_CREATOR. It takes no id and no principal, only the validated JSON body.
   */
  @PostMapping("/jwt")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createJwtProcessCredential(
      @Valid @RequestBody final ProcessCredentialRequest<JwtCredentialValues, Void> request) {
    // The first type argument of ProcessCredentialRequest is the class Jackson builds the values
    // from, and Void as the second means no options object is expected. A new credential type
    // needs a matching POST and PUT pair that use the same values class and type constant.
    return processCredentialService.create(request, ProcessCredentialType.JWT);
  }

  @PostMapping("/mongodb")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createMongodbProcessCredential(
      @Valid @RequestBody final ProcessCredentialRequest<MongodbCredentialValues, Void> request) {
    // Same pattern as JWT: body values become MongodbCredentialValues and the type constant
    // MONGODB is fixed by this handler.
    return processCredentialService.create(request, ProcessCredentialType.MONGODB);
  }

  /**
   * JDBC is the only credential type here whose request carries a second, non-Void type argument,
   * JdbcAdminOptions, so its body may include admin options next to the values.
   */
  @PostMapping("/jdbc")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createJdbcProcessCredential(
      @Valid @RequestBody final ProcessCredentialRequest<JdbcCredentialValues, JdbcAdminOptions> request) {
    // The options travel inside the same request object to create; the handler does not inspect
    // them.
    return processCredentialService.create(request, ProcessCredentialType.JDBC);
  }

  /**
   * The URL segment open-ai maps to the constant OPEN_AI; path names and enum names are kept
   * apart, so both are listed explicitly per handler.
   */
  @PostMapping("/open-ai")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createOpenAIProcessCredential(
      @Valid @RequestBody final ProcessCredentialRequest<OpenAICredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.OPEN_AI);
  }

  @PostMapping("/smtp")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createSmtpProcessCredential(
      @Valid @RequestBody final ProcessCredentialRequest<SmtpCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.SMTP);
  }

  /**
   * FTP and SFTP values come from the ftp step package rather than the credentials values package,
   * yet follow the same create flow.
   */
  @PostMapping("/ftp")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createFtpProcessCredential(
      @Valid @RequestBody final ProcessCredentialRequest<FtpCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.FTP);
  }

  @PostMapping("/sftp")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createSftpProcessCredential(
      @Valid @RequestBody final ProcessCredentialRequest<SftpCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.SFTP);
  }

  @PostMapping("/imap")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createImapProcessCredential(
      @Valid @RequestBody final ProcessCredentialRequest<ImapCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.IMAP);
  }

  @PostMapping("/twilio")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createTwilioProcessCredential(
      @Valid @RequestBody final ProcessCredentialRequest<TwilioCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.TWILIO);
  }

  @PostMapping("/slack")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createSlackProcessCredential(
      @Valid @RequestBody final ProcessCredentialRequest<SlackCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.SLACK);
  }

  /**
   * Plain REST credentials are typed as Map<String, Object>, so any JSON object is accepted as
   * values. Valid can check only the request wrapper, not the map's keys, and no key check is
   * called for this variant.
   */
  @PostMapping("/rest")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createRestCredential(
      @Valid @RequestBody final ProcessCredentialRequest<Map<String, Object>, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.REST);
  }

  /**
   * The basic-auth variant shares the map type with plain REST, so the required keys are supplied
   * explicitly before creation.
   */
  @PostMapping("/rest-basic")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createRestBasicCredential(
      @Valid @RequestBody final ProcessCredentialRequest<Map<String, Object>, Void> request) {
    // The key check runs before create, so if it throws, nothing is created. For this endpoint the
    // expected names are the two-element list username and password, checked against the raw
    // values map from the body.
    processCredentialService.validateRestValues(List.of("username", "password"), request.getValues());
    // Reached only after the key check returns; the type stored is REST_BASIC even though the body
    // shape equals plain REST.
    return processCredentialService.create(request, ProcessCredentialType.REST_BASIC);
  }

  @PostMapping("/rest-bearer")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createRestBearerCredential(
      @Valid @RequestBody final ProcessCredentialRequest<Map<String, Object>, Void> request) {
    // The bearer variant passes a one-element list holding only token to the same check, again
    // ahead of create.
    processCredentialService.validateRestValues(List.of("token"), request.getValues());
    return processCredentialService.create(request, ProcessCredentialType.REST_BEARER);
  }

  /**
   * Script credentials use an untyped map like REST but have no key check, so whatever keys the
   * body holds go straight to create.
   */
  @PostMapping("/script")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createScriptCredential(
      @Valid @RequestBody final ProcessCredentialRequest<Map<String, Object>, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.SCRIPT);
  }

  /**
   * FLOWY credentials use a dedicated FlowyCredentialValues class rather than a map.
   */
  @PostMapping("/flowy")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createFlowyCredential(
      @Valid @RequestBody final ProcessCredentialRequest<FlowyCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.FLOWY);
  }

  /**
   * Plugin credentials are, like script, an unchecked map passed straight to create under the
   * PLUGIN type.
   */
  @PostMapping("/plugin")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createPluginCredential(
      @Valid @RequestBody final ProcessCredentialRequest<Map<String, Object>, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.PLUGIN);
  }

  @PostMapping("/aws")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createAwsCredential(
      @Valid @RequestBody final ProcessCredentialRequest<AwsCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.AWS);
  }

  @PostMapping("/security")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createSecurityCredential(
      @Valid @RequestBody final ProcessCredentialRequest<SecurityCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.SECURITY);
  }

  /**
   * The four messaging types (Kafka, JMS, RabbitMQ, MQTT) take their values classes from the core
   * messaging models package.
   */
  @PostMapping("/kafka")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createKafkaCredential(
      @Valid @RequestBody final ProcessCredentialRequest<KafkaCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.KAFKA);
  }

  @PostMapping("/payment-sense-pac")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createPaymentSensePacCredential(
      @Valid @RequestBody final ProcessCredentialRequest<PaymentSensePacCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.PAYMENT_SENSE_PAC);
  }

  /**
   * The path segment payment-sense-connect-e corresponds to PAYMENT_SENSE_CONNECT_E; the path and
   * constant must stay paired when renamed.
   */
  @PostMapping("/payment-sense-connect-e")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createPaymentSenseConnectECredential(
      @Valid @RequestBody final ProcessCredentialRequest<PaymentSenseConnectECredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.PAYMENT_SENSE_CONNECT_E);
  }

  @PostMapping("/jms")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createJmsCredential(
      @Valid @RequestBody final ProcessCredentialRequest<JmsCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.JMS);
  }

  @PostMapping("/rabbitmq")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createRabbitmqCredential(
      @Valid @RequestBody final ProcessCredentialRequest<RabbitmqCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.RABBITMQ);
  }

  @PostMapping("/mqtt")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createMqttCredential(
      @Valid @RequestBody final ProcessCredentialRequest<MqttCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.MQTT);
  }

  @PostMapping("/ldap")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createLdapCredential(
      @Valid @RequestBody final ProcessCredentialRequest<LdapCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.LDAP);
  }

  /**
   * SSH and SSH key are separate types with separate values classes and separate endpoints,
   * despite the shared prefix.
   */
  @PostMapping("/ssh")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createSshCredential(
      @Valid @RequestBody final ProcessCredentialRequest<SshCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.SSH);
  }

  @PostMapping("/ssh-key")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createSshKeyCredential(
      @Valid @RequestBody final ProcessCredentialRequest<SshKeyCredentialValues, Void> request) {
    return processCredentialService.create(request, ProcessCredentialType.SSH_KEY);
  }

  /**
   * The path is outlook-calendar and the values class is OutlookCalendarCredentialValues, but the
   * stored type is MS_GRAPH_API.
   */
  @PostMapping("/outlook-calendar")
  @SystemRoles(roles = SystemRole.CREDENTIAL_CREATOR)
  ProcessCredential createOutlookCalendarCredential(
      @Valid @RequestBody final ProcessCredentialRequest<OutlookCalendarCredentialValues, Void> request) {
    // The update endpoint for this path passes the same MS_GRAPH_API constant, so both handlers
    // have to change together.
    return processCredentialService.create(request, ProcessCredentialType.MS_GRAPH_API);
  }

  /**
   * Each PUT endpoint replaces one credential type at /{type}/{id} and is guarded by ResourceRole
   * with EDIT on PROCESS_CREDENTIAL rather than by a system role. No principal is taken, unlike
   * enable and disable.
   */
  @PutMapping("/jwt/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateJwtProcessCredential(@PathVariable final long id,
                                                   @Valid @RequestBody final ProcessCredentialRequest<JwtCredentialValues, Void> request) {
    // The id, the validated body and the type constant from this handler are passed together. The
    // service thus receives the type named by the URL, whatever the stored credential already has.
    return processCredentialService.update(id, request, ProcessCredentialType.JWT);
  }

  @PutMapping("/mongodb/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateMongodbProcessCredential(@PathVariable final long id,
                                                       @Valid @RequestBody final ProcessCredentialRequest<MongodbCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.MONGODB);
  }

  /**
   * Update for JDBC keeps the JdbcAdminOptions second type argument, matching its create endpoint,
   * so options can change on update as well.
   */
  @PutMapping("/jdbc/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateJdbcProcessCredential(@PathVariable final long id,
                                                    @Valid @RequestBody final ProcessCredentialRequest<JdbcCredentialValues, JdbcAdminOptions> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.JDBC);
  }

  @PutMapping("/open-ai/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateOpenAIProcessCredential(@PathVariable final long id,
                                                      @Valid @RequestBody final ProcessCredentialRequest<OpenAICredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.OPEN_AI);
  }

  @PutMapping("/smtp/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateSmtpProcessCredential(@PathVariable final long id,
                                                    @Valid @RequestBody final ProcessCredentialRequest<SmtpCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.SMTP);
  }

  @PutMapping("/ftp/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateFtpProcessCredential(@PathVariable final long id,
                                                   @Valid @RequestBody final ProcessCredentialRequest<FtpCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.FTP);
  }

  @PutMapping("/sftp/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateSftpProcessCredential(@PathVariable final long id,
                                                    @Valid @RequestBody final ProcessCredentialRequest<SftpCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.SFTP);
  }

  @PutMapping("/imap/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateImapProcessCredential(@PathVariable final long id,
                                                    @Valid @RequestBody final ProcessCredentialRequest<ImapCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.IMAP);
  }

  @PutMapping("/twilio/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateTwilioProcessCredential(@PathVariable final long id,
                                                      @Valid @RequestBody final ProcessCredentialRequest<TwilioCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.TWILIO);
  }

  @PutMapping("/slack/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateSlackProcessCredential(@PathVariable final long id,
                                                     @Valid @RequestBody final ProcessCredentialRequest<SlackCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.SLACK);
  }

  /**
   * Plain REST update, like its create, accepts any map and runs no key check.
   */
  @PutMapping("/rest/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateRestCredential(@PathVariable final long id,
                                             @Valid @RequestBody final ProcessCredentialRequest<Map<String, Object>, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.REST);
  }

  /**
   * Basic REST update repeats the create-time key list; the two lists are separate literals and
   * must be edited together.
   */
  @PutMapping("/rest-basic/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateRestBasicCredential(@PathVariable final long id,
                                                  @Valid @RequestBody final ProcessCredentialRequest<Map<String, Object>, Void> request) {
    // As on create, the key check precedes update, so a thrown error leaves the stored credential
    // untouched by this handler.
    processCredentialService.validateRestValues(List.of("username", "password"), request.getValues());
    return processCredentialService.update(id, request, ProcessCredentialType.REST_BASIC);
  }

  @PutMapping("/rest-bearer/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateRestBearerCredential(@PathVariable final long id,
                                                   @Valid @RequestBody final ProcessCredentialRequest<Map<String, Object>, Void> request) {
    // Bearer update checks the same single token key as its create endpoint before delegating.
    processCredentialService.validateRestValues(List.of("token"), request.getValues());
    return processCredentialService.update(id, request, ProcessCredentialType.REST_BEARER);
  }

  /**
   * Script update, like its create, sends the map unchecked to the service.
   */
  @PutMapping("/script/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateScriptCredential(@PathVariable final long id,
                                               @Valid @RequestBody final ProcessCredentialRequest<Map<String, Object>, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.SCRIPT);
  }

  @PutMapping("/flowy/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateFlowyCredential(@PathVariable final long id,
                                              @Valid @RequestBody final ProcessCredentialRequest<FlowyCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.FLOWY);
  }

  @PutMapping("/plugin/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updatePluginCredential(@PathVariable final long id,
                                               @Valid @RequestBody final ProcessCredentialRequest<Map<String, Object>, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.PLUGIN);
  }

  @PutMapping("/aws/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateAwsCredential(@PathVariable final long id,
                                            @Valid @RequestBody final ProcessCredentialRequest<AwsCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.AWS);
  }

  @PutMapping("/security/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateSecurityCredential(@PathVariable final long id,
                                                 @Valid @RequestBody final ProcessCredentialRequest<SecurityCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.SECURITY);
  }

  @PutMapping("/kafka/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateKafkaCredential(@PathVariable final long id,
                                              @Valid @RequestBody final ProcessCredentialRequest<KafkaCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.KAFKA);
  }

  @PutMapping("/payment-sense-pac/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updatePaymentSensePacCredential(@PathVariable final long id,
                                                        @Valid @RequestBody final ProcessCredentialRequest<PaymentSensePacCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.PAYMENT_SENSE_PAC);
  }

  @PutMapping("/payment-sense-connect-e/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updatePaymentSenseConnectECredential(@PathVariable final long id,
                                                             @Valid @RequestBody final ProcessCredentialRequest<PaymentSenseConnectECredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.PAYMENT_SENSE_CONNECT_E);
  }

  @PutMapping("/jms/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateJmsCredential(@PathVariable final long id,
                                            @Valid @RequestBody final ProcessCredentialRequest<JmsCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.JMS);
  }

  @PutMapping("/rabbitmq/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateRabbitmqCredential(@PathVariable final long id,
                                                 @Valid @RequestBody final ProcessCredentialRequest<RabbitmqCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.RABBITMQ);
  }

  @PutMapping("/mqtt/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateMqttCredential(@PathVariable final long id,
                                             @Valid @RequestBody final ProcessCredentialRequest<MqttCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.MQTT);
  }

  @PutMapping("/ldap/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateLdapCredential(@PathVariable final long id,
                                             @Valid @RequestBody final ProcessCredentialRequest<LdapCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.LDAP);
  }

  @PutMapping("/ssh/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateSshCredential(@PathVariable final long id,
                                            @Valid @RequestBody final ProcessCredentialRequest<SshCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.SSH);
  }

  @PutMapping("/ssh-key/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateSshKeyCredential(@PathVariable final long id,
                                               @Valid @RequestBody final ProcessCredentialRequest<SshKeyCredentialValues, Void> request) {
    return processCredentialService.update(id, request, ProcessCredentialType.SSH_KEY);
  }

  /**
   * Update for the outlook-calendar path, again paired with MS_GRAPH_API and
   * OutlookCalendarCredentialValues.
   */
  @PutMapping("/outlook-calendar/{id}")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  ProcessCredential updateOutlookCalendarCredential(@PathVariable final long id,
                                                        @Valid @RequestBody final ProcessCredentialRequest<OutlookCalendarCredentialValues, Void> request) {
    // Must use the same type constant as the create handler for this path; the two are otherwise
    // unlinked.
    return processCredentialService.update(id, request, ProcessCredentialType.MS_GRAPH_API);
  }

  /**
   * Script execution is a POST under the jdbc segment and requires only EDIT on the credential,
   * the same permission as an update. It returns a JdbcExecuteScriptResult from the separate
   * execute-script service.
   */
  @PostMapping("/jdbc/{id}/execute-script")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  JdbcExecuteScriptResult executeJdbcScript(@PathVariable final long id,
                                                @Valid @RequestBody final ExecuteJdbcScriptRequest request) {
    // Only the credential id and the script text reach the service. No type constant is passed, so
    // the service receives nothing that says the id is a JDBC credential.
    return jdbcExecuteScriptService.execute(id, request.getScript());
  }

  /**
   * Deletion is gated by the system role CREDENTIAL_DELETER instead of a per-resource permission.
   * DeleteForceRequest has neither RequestBody nor Valid, so Spring binds it from request
   * parameters without validation.
   */
  @DeleteMapping("/{id}")
  @SystemRoles(roles = SystemRole.CREDENTIAL_DELETER)
  DeleteResourceResult deleteProcessCredential(@PathVariable final long id, final DeleteForceRequest request) {
    // The force flag is read from the bound request and handed to the service unchanged, and the
    // service's DeleteResourceResult is returned as the response.
    return processCredentialService.delete(id, request.getForce());
  }

  /**
   * Role replacement requires EDIT on the credential, like updates. Because the method returns
   * void, Spring answers with an empty body.
   */
  @PutMapping("/{id}/roles")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.EDIT)
  void updateProcessCredentialRoles(@PathVariable final long id,
                                    @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest) {
    // PROCESS_CREDENTIAL is passed explicitly because the role service is shared across resource
    // types; only the roles list from the body is forwarded.
    resourceRoleService.update(id, ResourceType.PROCESS_CREDENTIAL, resourceRolesRequest.getRoles());
  }

  /**
   * Usage listing is the only endpoint here guarded by VIEW instead of EDIT. The PageableRequest
   * is bound from query parameters and validated, and the result is a page of Usage entries.
   */
  @GetMapping("/{id}/usages")
  @ResourceRole(resourceType = ResourceType.PROCESS_CREDENTIAL, permissionType = PermissionType.VIEW)
  PageResponse<Usage> getProcessCredentialUsagesById(@PathVariable final long id,
                                                        @AuthenticationPrincipal final Long userId,
                                                        @Valid final PageableRequest request) {
    // Argument order is (id, userId, request), unlike list's (userId, request); the principal may
    // shape what the service returns, but this handler only forwards it.
    return processCredentialService.getProcessCredentialUsagesById(id, userId, request);
  }

}
