/*
 * Chooses how an action's return value is turned into the response body.
 */
package g6.http;

public enum OutputType {
    RAW, JSON, TEMPLATE
}
