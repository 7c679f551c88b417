-- Seed rows the services need. Runs after schema.sql on every start of a service, so each statement
-- only adds what is missing and never changes or re-creates rows that exist.

-- admin and processing may start at the same time on an empty database: the lock makes the second
-- wait until the first has run the script
select pg_advisory_lock(7301001);

-- one system role per SystemRole value. AUTHENTICATED and UNAUTHENTICATED describe callers of
-- triggers and static resources; they are not given to users.
insert into role (name, is_system, is_assignable_to_user, created_on, modified_on)
select r.name, true, r.name not in ('AUTHENTICATED', 'UNAUTHENTICATED'), now(), now()
from (values ('AUTHENTICATED'),
             ('UNAUTHENTICATED'),
             ('SELF_REGISTERED'),
             ('SUPER_USER'),
             ('FLOWY_ADMIN'),
             ('PROCESS_CREATOR'),
             ('TRIGGER_CREATOR'),
             ('TEMPLATE_CREATOR'),
             ('CREDENTIAL_CREATOR'),
             ('MODULE_CREATOR'),
             ('SETTING_CREATOR'),
             ('ROLE_CREATOR'),
             ('VALIDATION_RULE_CREATOR'),
             ('PLUGIN_CREATOR'),
             ('USER_CREATOR'),
             ('LIBRARY_CREATOR'),
             ('ENTITY_CREATOR'),
             ('STATIC_RESOURCE_CREATOR'),
             ('GDPR_ADMIN'),
             ('TELEMETRY_ADMIN'),
             ('GLOBAL_SETTING'),
             ('INSTANCE_ADMIN'),
             ('TEMPLATE_DELETER'),
             ('VALIDATION_RULE_DELETER'),
             ('TRIGGER_DELETER'),
             ('MODULE_DELETER'),
             ('PROCESS_DELETER'),
             ('CREDENTIAL_DELETER'),
             ('SETTING_DELETER'),
             ('PLUGIN_DELETER'),
             ('ROLE_DELETER'),
             ('USER_DELETER'),
             ('LIBRARY_DELETER'),
             ('ENTITY_DELETER'),
             ('STATIC_RESOURCE_DELETER'),
             ('MODULE_HUB_UPLOADER'),
             ('MODULE_HUB_VIEWER'),
             ('MODULE_HUB_APPLIER'),
             ('TAG_CREATOR'),
             ('TAG_DELETER')) as r(name)
on conflict (name) do nothing;

-- global settings (AdminGlobalSettingValues, ProcessingGlobalSettingValues,
-- FrontendGlobalSettingValues). Durations in milliseconds. The frontend environment name is left
-- out: the first service start picks one from environment_name and stores it.
insert into global_setting (type, values, modified_on)
values ('ADMIN', '{
  "userRegisterTokenTtlInMSec": 172800000,
  "systemSchedulerPoolSize": 10,
  "security": {"prometheusMetricsWhitelist": []},
  "instance": {"heartbeatInMSec": 60000, "statisticInMSec": 10000, "statisticsRetentionPeriodInMSec": 300000},
  "internalJob": {"heartbeatInMSec": 45000, "timeoutInMSec": 60000},
  "moduleVersion": "1.0",
  "captcha": {"ttlInMSec": 3600000, "cleanDelayInMSec": 86400000},
  "history": {"ttlInMSec": 7776000000, "cleanDelayInMSec": 86400000, "cleanEnabled": true, "cleanUpBatchSize": 10000},
  "editSession": {"ttlInMSec": 300000, "cleanDelayInMSec": 1800000},
  "mfa": {"startingDate": null, "cleanDelayInMSec": 600000}
}'::jsonb, now()),
       ('PROCESSING', '{
  "userRegisterTokenTtlInMSec": 172800000,
  "systemSchedulerPoolSize": 10,
  "security": {"prometheusMetricsWhitelist": []},
  "instance": {"heartbeatInMSec": 60000, "statisticInMSec": 10000, "statisticsRetentionPeriodInMSec": 300000},
  "internalJob": {"heartbeatInMSec": 45000, "timeoutInMSec": 60000},
  "maxProcessingDurationInMSec": 3600000,
  "triggerRest": {"waitEventTimeInMSec": 100},
  "triggerEventHandler": {"handleDelayInMSec": 15000, "eventsCount": 100},
  "plugin": {"syncDelayInMSec": 25000},
  "processExecution": {
    "fetchEventsDelayInMSec": 100,
    "cleanUpLogsDelayInMSec": 420000,
    "cleanUpErrorsDelayInMSec": 420000,
    "cleanUpBatchSize": 10000,
    "heartbeatInMSec": 45000,
    "fixExecutionStateDelayInMSec": 60000,
    "executeProcessStepChildEventDelayInMSec": 100,
    "fetchedTtlInMSec": 300000
  },
  "storage": {"cleanUpDelayInMSec": 300000},
  "library": {"syncDelayInMSec": 30000},
  "restTemplate": {"cleanUpDelayInMSec": 3600000, "inactiveTtlInMSec": 86400000},
  "groovyScript": {"cleanUpDelayInMSec": 3600000, "inactiveTtlInMSec": 2592000000},
  "connections": {"syncDelayInMSec": 5000, "inactiveTtlInMSec": 86400000},
  "ftp": {"inactiveTtlInMSec": 86400000},
  "cacheFile": {"syncDelayInMSec": 3600000},
  "mfa": {"startingDate": null, "cleanDelayInMSec": 600000}
}'::jsonb, now()),
       ('FRONTEND', '{
  "baseUrlRest": "http://localhost:8081",
  "setPasswordUrl": "http://localhost:8080/set-password",
  "defaultLocale": "en",
  "dbSize": 10737418240
}'::jsonb, now())
on conflict (type) do nothing;

-- instance settings an instance falls back to when no setting of its own instance id exists
-- (InstanceSettingManager of admin and processing; InstanceAdminSetting, InstanceProcessingSetting)
insert into setting (name, status, type, values, is_system, created_on, modified_on)
values ('DEFAULT ADMIN', 'ACTIVE', 'INSTANCE_ADMIN', '{"maxHttpThreads": 10}'::jsonb, true, now(), now()),
       ('DEFAULT PROCESSING', 'ACTIVE', 'INSTANCE_PROCESSING', '{
  "maxTriggerHttpThreads": 16,
  "maxTriggerHttpProcessingInMSec": 30000,
  "maxTriggerMcpProcessingInMSec": 30000,
  "maxProcessingThreads": 16,
  "maxEmailSendingThreads": 4
}'::jsonb, true, now(), now())
on conflict (name, type) do nothing;

-- names the frontend environment name is picked from (FrontendGlobalSettingManager)
insert into environment_name (name)
values ('amber'), ('aspen'), ('birch'), ('cedar'), ('comet'), ('coral'), ('delta'), ('ember'),
       ('fjord'), ('glacier'), ('harbor'), ('indigo'), ('juniper'), ('lagoon'), ('maple'),
       ('meadow'), ('nebula'), ('orbit'), ('pebble'), ('prairie'), ('quartz'), ('river'),
       ('saffron'), ('sierra'), ('summit'), ('tundra'), ('velvet'), ('willow'), ('zephyr')
on conflict (name) do nothing;

-- jobs that run on one instance at a time: InternalJobManager.startWithLocking claims the single
-- row of each and never creates it
insert into internal_job (type, status)
select j.type, 'FINISHED'
from (values ('CLEAN_UP'), ('FIX_EXECUTION_STATE'), ('CLEAN_UP_ERRORS')) as j(type)
where not exists (select 1 from internal_job ij where ij.type = j.type);

-- system templates of the registration and forgot-password mails (EmailService, sent when an active
-- system SMTP credential exists)
insert into text_template (name, body, is_system, engine, type, created_on, modified_on)
values ('USER_REGISTRATION',
        '<p>Hello {{flowy_username}},</p>
<p>an account was created for you. Set your password here:
<a href="{{FRONTEND_setPasswordUrl}}?token={{token}}">{{FRONTEND_setPasswordUrl}}?token={{token}}</a></p>',
        true, 'MUSTACHE', 'HTML', now(), now()),
       ('FORGOT_PASSWORD',
        '<p>Hello {{flowy_username}},</p>
<p>set a new password here:
<a href="{{FRONTEND_setPasswordUrl}}?token={{token}}">{{FRONTEND_setPasswordUrl}}?token={{token}}</a></p>',
        true, 'MUSTACHE', 'HTML', now(), now())
on conflict (name) do nothing;

-- the first account, created only while the database has no user at all: admin@flowy.local with
-- the password flowy-admin-1 (BCrypt, as PasswordEncoderConfig encodes it) and the SUPER_USER role.
-- Change the password with PUT /password after the first login.
with first_user as (
    insert into flowy_user (name, email, password, status, is_two_factor_auth_enabled,
                            allowed_login_attempts, allowed_api_attempts,
                            failed_login_attempts, failed_api_attempts, created_on, modified_on)
        select 'Administrator', 'admin@flowy.local',
               '$2a$10$t3uU3.BwVjqxXu6xRcl4U.F1usLAsrDsyOOOGbxZZYyMDtAeZduZa',
               'ACTIVE', false, 10, 10, 0, 0, now(), now()
        where not exists (select 1 from flowy_user)
        returning id)
insert into user_role (user_id, role_id, created_on, modified_on)
select fu.id, r.id, now(), now()
from first_user fu
         join role r on r.name = 'SUPER_USER';

select pg_advisory_unlock(7301001);
