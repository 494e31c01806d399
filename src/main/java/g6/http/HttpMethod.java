/*
 * Names the two HTTP methods an action can handle; each keys that action's handler map.
 */
package g6.http;

public enum HttpMethod {
    GET, POST
}
