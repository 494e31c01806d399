/*
 * Holds what is needed to dispatch one HTTP method of an action: the action instance, the
 * reflected method to call, the class whose public fields receive request parameters (null when
 * there is none), and how the return value becomes the response.
 */
package g6.http;

import java.lang.reflect.Method;

public class Handler {

    private Object _actionObject;
    private Method _method = null;
    private Class _parameterClass = null;
    private OutputType _outputType;

    public Handler(Object actionObject, Method method) {
        _actionObject = actionObject;
        _method = method;
    }

    public Method getMethod() {
        return _method;
    }

    public Class getParameterClass() {
        return _parameterClass;
    }

    public void setParameterClass(Class parameterClass) {
        _parameterClass = parameterClass;
    }

    public OutputType getOutputType() {
        return _outputType;
    }

    public void setOutputType(OutputType outputType) {
        _outputType = outputType;
    }

    public Object getActionObject() {
        return _actionObject;
    }
}
