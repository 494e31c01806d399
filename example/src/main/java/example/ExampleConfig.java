/*
 * Configures a web application with one route, /hello, bound to HelloAction, whose handlers get a
 * required name and an optional times count from the request parameters. GET fills the template
 * model and returns a template name. POST returns a plain map as the answer.
 */
package example;

import g6.config.BaseBootstrapConfig;
import g6.http.Optional;
import g6.http.RouteBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * The example application: one action on /hello.
 */
public class ExampleConfig extends BaseBootstrapConfig {

    @Override
    protected void setupRouting(RouteBuilder routeBuilder) throws Exception {
        routeBuilder.addAction("/hello", HelloAction.class);
    }

    public static class HelloAction {

        public class Params {
            public String name;
            @Optional public Integer times;
        }

        public String doGet(Params params, Map model) {
            model.put("name", params.name);
            // A missing optional times puts 1 in the model, so the template always gets a number.
            model.put("times", params.times == null ? 1 : params.times);
            model.put("now", System.currentTimeMillis());
            return "hello.ftl";
        }

        public Object doPost(Params params) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("name", params.name);
            result.put("times", params.times);
            return result;
        }
    }
}
