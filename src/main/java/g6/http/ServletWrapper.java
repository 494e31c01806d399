/*
 * Serves every request for one action route: it picks the Handler for GET or POST, builds a
 * parameter object from the request when the handler has a parameter class, invokes the action
 * method by reflection with arguments matched by declared type, and renders the result as a
 * FreeMarker template, Jackson JSON or plain text. The handler map, template configuration, JSON
 * mapper and ParametersConverter all arrive through setters and must be set before the first
 * request that needs them.
 */
package g6.http;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.map.ObjectMapper;

public class ServletWrapper extends HttpServlet {


    /**
     * A null entry means the action has no method for that HTTP verb; such requests get no body
     * and no error from this class.
     */
    private EnumMap<HttpMethod, Handler> _handlers;
    private Configuration _templateConfig;
    private ObjectMapper _jsonObjectMapper;
    private ParametersConverter _parametersConverter;


    public void setParametersConverter(ParametersConverter parametersConverter) {
        _parametersConverter = parametersConverter;
    }

    public void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
        _jsonObjectMapper = jsonObjectMapper;
    }

    public void setTemplateConfig(Configuration templateConfig) {
        _templateConfig = templateConfig;
    }

    public void setHandlers(EnumMap<HttpMethod, Handler> handlers) {
        _handlers = handlers;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.handleRequest(this, req, resp, HttpMethod.GET);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.handleRequest(this, req, resp, HttpMethod.POST);
    }

    public void handleRequest(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response, HttpMethod httpMethod) throws IOException {
        Handler handler = _handlers.get(httpMethod);
        Object paramObject = null;
        Map model = null;
        Object outputResult;

        try {
            if (handler != null) {
                Class parameterClass = handler.getParameterClass();
                if (parameterClass != null) {
                    paramObject = createParamObject(handler, request);
                }

                // The content type is set before invoking, so the action may still override it;
                // the body is written only when the action left status 200 and returned non-null,
                // which lets an action that redirects or sends an error produce its own response.
                switch (handler.getOutputType()) {
                    case TEMPLATE:
                        // The model map exists only for TEMPLATE handlers; for other output types
                        // a Map parameter receives null.
                        model = new HashMap();
                        response.setContentType("text/html");
                        break;
                    case JSON:
                        response.setContentType("application/json");
                        break;
                    case RAW:
                        response.setContentType("text/plain");
                        break;
                }

                outputResult = invokeMethod(handler, paramObject, model, request, response);
                if (response.getStatus() == 200 && outputResult != null) {
                    String responseString;
                    switch (handler.getOutputType()) {
                        case TEMPLATE:
                            // Example: a TEMPLATE action that puts user into the model and returns
                            // home.ftl makes FreeMarker load that name through _templateConfig and
                            // render the model into the body.
                            String templateName = (String) outputResult;
                            Template template = _templateConfig.getTemplate(templateName);
                            StringWriter stringWriter = new StringWriter();
                            template.process(model, stringWriter);
                            responseString = stringWriter.toString();
                            break;
                        case JSON:
                            responseString = _jsonObjectMapper.writeValueAsString(outputResult);
                            break;
                        default:
                            // RAW output casts the result to String, which the return-type check
                            // in RouteBuilder guarantees.
                            responseString = (String) outputResult;
                            break;

                    }

                    response.getWriter().write(responseString);
                }
            }
        } catch (ParametersFormatException exc) {
            // A ParametersFormatException becomes 400, and any other exception, including one
            // thrown inside the action and wrapped by reflection, becomes 500; both are logged
            // with the action's simple class name.
            request.getServletContext().log("Parameters format error in Action [" + handler.getActionObject().getClass().getSimpleName() + "]", exc);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, exc.getMessage());
        } catch (Exception exc) {
            request.getServletContext().log("Error in Action [" + handler.getActionObject().getClass().getSimpleName() + "]", exc);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exc.getMessage());
        } finally {
            paramObject = null;
            model = null;
            outputResult = null;
        }
    }


    /**
     * The arity branches cover up to four arguments, the limit RouteBuilder enforces; each
     * argument is chosen by its declared type alone.
     */
    private Object invokeMethod(Handler handler, Object paramObject, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Class<?>[] parameterTypes = handler.getMethod().getParameterTypes();
        Object arg0 = null, arg1 = null, arg2 = null, arg3 = null;
        if (parameterTypes.length == 0) {
            return handler.getMethod().invoke(handler.getActionObject());
        } else if (parameterTypes.length == 1) {
            return handler.getMethod().invoke(handler.getActionObject(), getArgByType(parameterTypes[0], paramObject, model, request, response));
        } else if (parameterTypes.length == 2) {
            arg0 = getArgByType(parameterTypes[0], paramObject, model, request, response);
            arg1 = getArgByType(parameterTypes[1], paramObject, model, request, response);
            return handler.getMethod().invoke(handler.getActionObject(), arg0, arg1);
        } else if (parameterTypes.length == 3) {
            arg0 = getArgByType(parameterTypes[0], paramObject, model, request, response);
            arg1 = getArgByType(parameterTypes[1], paramObject, model, request, response);
            arg2 = getArgByType(parameterTypes[2], paramObject, model, request, response);
            return handler.getMethod().invoke(handler.getActionObject(), arg0, arg1, arg2);
        } else {
            arg0 = getArgByType(parameterTypes[0], paramObject, model, request, response);
            arg1 = getArgByType(parameterTypes[1], paramObject, model, request, response);
            arg2 = getArgByType(parameterTypes[2], paramObject, model, request, response);
            arg3 = getArgByType(parameterTypes[3], paramObject, model, request, response);
            return handler.getMethod().invoke(handler.getActionObject(), arg0, arg1, arg2, arg3);
        }

    }

    private Object getArgByType(Class type, Object paramObject, Map model, HttpServletRequest request, HttpServletResponse response) {
        if (type.equals(Map.class)) {
            return model;
        } else if (type.equals(HttpServletRequest.class)) {
            return request;
        } else if (type.equals(HttpServletResponse.class)) {
            return response;
        } else if (type.equals(HttpSession.class)) {
            // getSession(false) does not create a session, so a request without one passes null.
            return request.getSession(false);
        } else {
            // Any other declared type gets the parameter object; if its type does not match,
            // invoke throws IllegalArgumentException, which surfaces as a 500.
            return paramObject;
        }
    }

    /**
     * The first public constructor returned is called with the action instance as its only
     * argument; ParametersConverter then fills its public fields, throwing
     * ParametersFormatException when a required one is missing.
     */
    private Object createParamObject(Handler handler, HttpServletRequest request) throws Exception {
        // the parameter class is an inner class of the action, so its constructor takes the action instance
        Object result = handler.getParameterClass().getConstructors()[0].newInstance(handler.getActionObject());
        _parametersConverter.fill(result, request);
        return result;
    }
}
