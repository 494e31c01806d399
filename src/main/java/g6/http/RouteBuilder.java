/*
 * Collects routing registrations for later installation into a servlet container: filters, plain
 * servlet classes, and actions. addAction creates the action class once and, by reflection, builds
 * a Handler for its doGet and doPost methods, deriving each handler's output type from the
 * method's return type and its parameter-object class from its parameter list. The three lists are
 * only accumulated and exposed through getters; nothing here registers them with the
 * ServletContext, so each list keeps the order in which callers added entries.
 */
package g6.http;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RouteBuilder {

    private ServletContext _servletContext;

    public class FilterConfig {
        public Class<? extends Filter> filterClass;
        public String path;

        public FilterConfig(String path, Class<? extends Filter> filterClass) {
            this.path = path;
            this.filterClass = filterClass;
        }
    }

    /**
     * A servlet class to be installed as it is; a null multipartConfig means no multipart support.
     */
    public class RawServletConfig {
        public String path;
        public Class<? extends HttpServlet> servletClass;
        public MultipartConfigElement multipartConfig;
        public boolean isAsync;

        public RawServletConfig(String path, Class<? extends HttpServlet> servletClass, boolean isAsync, MultipartConfigElement multipartConfig) {
            this.path = path;
            this.servletClass = servletClass;
            this.isAsync = isAsync;
            this.multipartConfig = multipartConfig;
        }

    }


    /**
     * An action route: one shared action instance plus handlers keyed by HTTP method; a handler
     * value is null when the action declares no method for that verb.
     */
    public class ServletConfig {
        public EnumMap<HttpMethod, Handler> handlers;
        public String path;
        public MultipartConfigElement multipartConfig;
        public Object actionObject;

        public ServletConfig(String path, EnumMap<HttpMethod, Handler> handlers, Object actionObject, MultipartConfigElement multipartConfig) {
            this.path = path;
            this.handlers = handlers;
            this.actionObject = actionObject;
            this.multipartConfig = multipartConfig;
        }


    }

    private ArrayList<ServletConfig> _servletConfigList = new ArrayList<ServletConfig>();
    private ArrayList<RawServletConfig> _rawServletConfigList = new ArrayList<RawServletConfig>();
    private ArrayList<FilterConfig> _filterConfigList = new ArrayList<FilterConfig>();


    public RouteBuilder(ServletContext servletContext) {
        _servletContext = servletContext;
    }

    public void addFilter(String path, Class<? extends Filter> filterClass) {
        _filterConfigList.add(new FilterConfig(path, filterClass));
    }

    /**
     * The protected overload is the general form; the public overloads default isAsync to false
     * and multipartConfig to null.
     */
    protected void addServlet(String path, Class<? extends HttpServlet> servletClass, boolean isAsync,MultipartConfigElement multipartConfig) throws Exception {
        _rawServletConfigList.add(new RawServletConfig(path, servletClass, isAsync, multipartConfig));
    }

    public void addServlet(String path, Class<? extends HttpServlet> servletClass, MultipartConfigElement multipartConfig) throws Exception {
        _rawServletConfigList.add(new RawServletConfig(path, servletClass, false, multipartConfig));
    }

    public void addServlet(String path, Class<? extends HttpServlet> servletClass, boolean isAsync) throws Exception {
        _rawServletConfigList.add(new RawServletConfig(path, servletClass, isAsync, null));
    }

    public void addServlet(String path, Class<? extends HttpServlet> servletClass) throws Exception {
        _rawServletConfigList.add(new RawServletConfig(path, servletClass, false, null));
    }

    public void addAction(String path, Class actionClass,MultipartConfigElement multipartConfig) throws Exception {
        // newInstance needs an accessible no-argument constructor; this single instance serves
        // every request to the path, so any state it has is shared across concurrent requests.
        Object actionInstance = actionClass.newInstance();
        EnumMap<HttpMethod, Handler> handlers = new EnumMap<HttpMethod, Handler>(HttpMethod.class);
        // Both entries are always put, holding null when the action does not declare the method.
        handlers.put(HttpMethod.GET, constructHandlerForHttpMethod(actionInstance, "doGet"));
        handlers.put(HttpMethod.POST, constructHandlerForHttpMethod(actionInstance, "doPost"));


        _servletConfigList.add(new ServletConfig(path, handlers, actionInstance,multipartConfig));
    }

    public void addAction(String path, Class actionClass) throws Exception {
        addAction(path, actionClass,null);
    }

    /**
     * Only methods declared directly on the action class are searched, and the first one whose
     * name matches wins, so with overloaded doGet methods the one picked depends on reflection
     * order. Returns null when no method matches.
     */
    private Handler constructHandlerForHttpMethod(Object actionObject, String sourceMethodName) throws Exception {
        Handler handler = null;
        for (Method method : actionObject.getClass().getDeclaredMethods()) {
            String methodName = method.getName();
            if (methodName.equals(sourceMethodName)) {
                handler = new Handler(actionObject, method);
                handler.setOutputType(determineReturnType(method));
                handler.setParameterClass(determineParamClass(method));
                break;
            }
        }
        return handler;
    }

    /**
     * An Object return type means JSON; String means TEMPLATE if any parameter is exactly Map,
     * otherwise RAW; any other type, void included, makes addAction fail. Example: String
     * doGet(Map model) gives TEMPLATE, while String doGet(HttpServletRequest r) gives RAW.
     */
    private OutputType determineReturnType(Method method) throws Exception {
        Class<?> returnType = method.getReturnType();
        if (returnType.equals(Object.class)) {
            return OutputType.JSON;
        } else if (returnType.equals(String.class)) {
            // a String result with a Map (model) parameter names a template
            for (Class methodParameterClass : method.getParameterTypes()) {
                if (methodParameterClass.equals(Map.class)) {
                    return OutputType.TEMPLATE;
                }
            }
            return OutputType.RAW;
        } else {
            throw new Exception("This is not convenient method");
        }
    }

    /**
     * The parameter class is the first parameter that is not a Map, request, response or session. Null
     * means no request parameters are bound.
     */
    private Class determineParamClass(Method method) throws Exception {
        Class<?>[] parameterTypes = method.getParameterTypes();
        // ServletWrapper passes at most four arguments, so a method with more is refused here.
        if (parameterTypes.length > 4) {
            throw new Exception("Too many parameters in method = [" + method.getName() + "]");
        }
        // Example: doPost(HttpServletRequest r, Form f, Map m) yields Form; a second parameter of
        // a non-framework type would receive that same object at invoke time.
        for (Class methodParameterClass : parameterTypes) {
            if (!methodParameterClass.equals(Map.class) &&
                !methodParameterClass.equals(HttpServletRequest.class) &&
                !methodParameterClass.equals(HttpServletResponse.class) &&
                !methodParameterClass.equals(HttpSession.class)
            ) {
                return methodParameterClass;
            }
        }
        return null;
    }


    /**
     * The getters return the lists held here, so callers also see entries added after the call.
     */
    public ArrayList<FilterConfig> getFilterConfigList() {
        return _filterConfigList;
    }

    public ArrayList<ServletConfig> getServletConfigList() {
        return _servletConfigList;
    }

    public ArrayList<RawServletConfig> getRawServletConfigList() {
        return _rawServletConfigList;
    }

    public ServletContext getServletContext() {
        return _servletContext;
    }

}
