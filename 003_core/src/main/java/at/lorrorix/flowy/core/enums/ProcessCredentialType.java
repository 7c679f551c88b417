/*
 * Credential kinds a process can hold, covering databases, messaging, mail, REST auth variants, AI
 * providers, file transfer, SSH keys, and three MCP transports.
 */
package at.lorrorix.flowy.core.enums;

public enum ProcessCredentialType {

    JDBC,
    MONGODB,
    TWILIO,
    SLACK,
    SMTP,
    IMAP,
    REST,
    REST_BASIC,
    REST_BEARER,
    PAYMENT_SENSE_PAC,
    PAYMENT_SENSE_CONNECT_E,
    FLOWY,
    PLUGIN,
    AWS,
    SECURITY,
    SCRIPT,
    JWT,
    OPEN_AI,
    ANTHROPIC,
    DEEP_SEEK,
    LDAP,
    KAFKA,
    JMS,
    RABBITMQ,
    MQTT,
    FTP,
    SFTP,
    SSH,
    SSH_KEY,
    JIRA,
    MS_GRAPH_API,
    MCP_STDIO,
    MCP_SSE,
    MCP_HTTP
}
