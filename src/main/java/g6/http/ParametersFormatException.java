/*
 * Signals a missing or mistyped request parameter; ServletWrapper answers it with status 400.
 */
package g6.http;

public class ParametersFormatException extends Exception {


    public ParametersFormatException(String message) {
        super(message);
    }
}
