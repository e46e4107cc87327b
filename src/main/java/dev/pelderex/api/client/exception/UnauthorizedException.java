/*
 * Checked exception that declares no members, so it can be created only with no message and no
 * cause.
 */
package dev.pelderex.api.client.exception;

public class UnauthorizedException extends Exception {

}
