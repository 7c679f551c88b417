/*
 * Response of the regex test endpoint: whether the value matched the pattern.
 */
package at.lorrorix.flowy.admin.features.regex_test;

record RegexTest(boolean matches) {}
