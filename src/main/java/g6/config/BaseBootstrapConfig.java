/*
 * Runs once when the servlet container starts the application and builds all of its wiring. It
 * sets up FreeMarker, lets the subclass declare routes on a RouteBuilder, and registers the
 * collected filters and raw servlets with the ServletContext. It then builds a Guice injector that
 * injects into those filters, servlets and action objects, registers one ServletWrapper per action
 * route, and starts a cron4j scheduler if any tasks were declared. The order is required: every
 * instance must be in RequestInjectionModule before the injector is created, and action servlets
 * come after it because they take ObjectMapper and ParametersConverter from it.
 */
package g6.config;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;

import g6.db.FastMapper;
import g6.db.IMapper;
import g6.db.ObjectIdDeserializer;
import g6.db.ObjectIdSerializer;
import g6.http.EncodingFilter;
import g6.http.ParametersConverter;
import g6.http.RouteBuilder;
import g6.http.ServletWrapper;
import g6.scheduler.ScheduleBuilder;
import g6.scheduler.ServletTask;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServlet;

import org.bson.types.ObjectId;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Базовый класс для приложений.
 * Именно здесь происходит полная инициализация приложения.
 */
public abstract class BaseBootstrapConfig implements ServletContextListener {

    /**
     * Receives one info line per registered filter, raw servlet and action route.
     */
    private Logger _logger = Logger.getLogger("g6.bootstrap");
    /**
     * Stays null if startup fails before the scheduler step; contextDestroyed checks for that.
     */
    private Scheduler _scheduler;

    /**
     * Установка роутинга HTTP-запросов
     */
    protected abstract void setupRouting(RouteBuilder routeBuilder) throws Exception;

    /**
     * Установка расписания запуска задач
     */
    protected void setupSchedule(ScheduleBuilder scheduleBuilder) {
    }

    /**
     * Добавление пользовательских Guice-модулей
     */
    protected void setupModules(ModuleBuilder moduleBuilder) {
    }

    /**
     * Будет вызвано при окончании запуска приложения
     */
    protected void afterInit() {
    }

    /**
     * @deprecated Можно использовать метод setupModules для добавления всех прикладных модулей.
     */
    @Deprecated
    protected Module createGuiceModule() {
        // An anonymous module with an empty configure adds no bindings, so leaving this method
        // alone does not change the injector.
        return new AbstractModule() {
            @Override
            protected void configure() {
            }
        };
    }

    /**
     * Any exception stops the remaining steps, so afterInit and the scheduler run only after
     * everything before them succeeded.
     */
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        try {
            ServletContext servletContext = servletContextEvent.getServletContext();

            // One Configuration instance is shared by every action servlet created below.
            Configuration templateConfig = new Configuration();
            setupTemplateConfig(templateConfig, servletContext);

            // The builder only collects filter, raw servlet and action configs; nothing reaches
            // the container until the loops below.
            RouteBuilder routeBuilder = new RouteBuilder(servletContext);

            // Install encoding filter
            routeBuilder.addFilter("/*", EncodingFilter.class);

            // The encoding filter was added to the builder before this call, ahead of any filter
            // the subclass adds.
            setupRouting(routeBuilder);

            // Setup filters
            RequestInjectionModule requestInjectionModule = new RequestInjectionModule();
            // Gives each filter a distinct registration name such as "Filter0" or "Filter1"; the
            // servlet and action loops reuse the counter with their own prefixes, so names never
            // clash.
            int counter = 0;
            for (RouteBuilder.FilterConfig fc : routeBuilder.getFilterConfigList()) {
                // The container creates the instance, and its @Inject members are filled later,
                // when the injector is built after registration.
                Filter filter = servletContext.createFilter(fc.filterClass);
                FilterRegistration.Dynamic registration = servletContext.addFilter("Filter" + counter, filter);
                // A null dispatcher set means plain REQUEST dispatch; false places the mapping
                // before filters declared in the deployment descriptor.
                registration.addMappingForUrlPatterns(null, false, fc.path);
                // Every filter on the path of an async raw servlet must support async.
                registration.setAsyncSupported(true);
                counter++;
                requestInjectionModule.addInstance(filter);
                _logger.info("Filter [" + fc.filterClass.getName() + "] for path [" + fc.path + "] registered.");
            }

            // Setup raw servlets
            counter = 0;
            for (RouteBuilder.RawServletConfig servletConfig : routeBuilder.getRawServletConfigList()) {
                // Raw servlets are registered as the given class, and their async support and
                // optional multipart config come from the route.
                HttpServlet httpServlet = servletContext.createServlet(servletConfig.servletClass);
                ServletRegistration.Dynamic registration = servletContext.addServlet("Servlet" + counter, httpServlet);
                registration.addMapping(servletConfig.path);
                if (servletConfig.multipartConfig != null)
                    registration.setMultipartConfig(servletConfig.multipartConfig);
                registration.setAsyncSupported(servletConfig.isAsync);
                counter++;
                requestInjectionModule.addInstance(httpServlet);
                _logger.info("Servlet [" + servletConfig.servletClass.getName() + "] for path [" + servletConfig.path + "] registered.");
            }

            // Внедряем зависимости во все Action-ы
			for (RouteBuilder.ServletConfig servletConfig : routeBuilder.getServletConfigList()) {
				// Action objects are only handed to the injector here; their routes are served by
				// the ServletWrapper instances registered later.
				requestInjectionModule.addInstance(servletConfig.actionObject);
			}

            // User modules go first, then the internal bindings, the deprecated module and the
            // injection requests. Guice rejects duplicate bindings, so a user module binding
            // ObjectMapper, ParametersConverter or IMapper makes injector creation fail.
            ModuleBuilder moduleBuilder = new ModuleBuilder();
            setupModules(moduleBuilder);
            moduleBuilder.addModule(createInternalModule());
            moduleBuilder.addModule(createGuiceModule());
            moduleBuilder.addModule(requestInjectionModule);
            // Creating the injector performs every requested injection on the collected filters,
            // servlets and action objects.
            Injector injector = Guice.createInjector(moduleBuilder.getModuleList());

            // Set up action servlets 
            counter = 0;
            for (RouteBuilder.ServletConfig servletConfig : routeBuilder.getServletConfigList()) {
                ServletWrapper servletWrapper = servletContext.createServlet(ServletWrapper.class);
                servletWrapper.setHandlers(servletConfig.handlers);
                servletWrapper.setTemplateConfig(templateConfig);
                // ObjectMapper is bound to a single instance, so every wrapper shares the same
                // mapper with the ObjectId serializers.
                servletWrapper.setJsonObjectMapper(injector.getInstance(ObjectMapper.class));
                servletWrapper.setParametersConverter(injector.getInstance(ParametersConverter.class));
                ServletRegistration.Dynamic registration = servletContext.addServlet("Action" + counter, servletWrapper);
                registration.addMapping(servletConfig.path);
                registration.setMultipartConfig(servletConfig.multipartConfig);
                counter++;
                _logger.info("Action for path [" + servletConfig.path + "] registered.");
            }

            // Initialize scheduler 
            _scheduler = new Scheduler();
            // Daemon threads do not keep the JVM alive on shutdown.
            _scheduler.setDaemon(true);
            ScheduleBuilder scheduleBuilder = new ScheduleBuilder();
            setupSchedule(scheduleBuilder);
            // The scheduler is started only when at least one task exists, which is why
            // contextDestroyed checks isStarted.
            if (scheduleBuilder.taskInfoList.size() > 0) {
                for (ScheduleBuilder.TaskInfo taskInfo : scheduleBuilder.taskInfoList) {
                    // Each task pairs a cron pattern with a ServletTask for the task's URL.
                    _scheduler.schedule(taskInfo.pattern, new ServletTask(taskInfo.url));
                }
                _scheduler.start();
            }

            afterInit();
        } catch (Exception e) {
            // The error is logged and not rethrown, so the listener returns normally with a partly
            // set up application.
            servletContextEvent.getServletContext().log("Error in bootstrap.", e);
        }
    }

    /**
     * Здесь настраиваем шаблонизатор
     */
    protected void setupTemplateConfig(Configuration configuration, ServletContext servletContext) {
        configuration.setObjectWrapper(new DefaultObjectWrapper());
        // With the default directory this loads templates from "/WEB-INF/templates/".
        configuration.setServletContextForTemplateLoading(servletContext, "/WEB-INF/" + getTemplateDir());
        configuration.setSharedVariable("dateFormatter", new DateFormatterDirective());
        configuration.setDefaultEncoding("UTF-8");
        // The pattern prints up to six fraction digits without grouping, so 1234567 prints as
        // "1234567" and 2.5 as "2.5".
        configuration.setNumberFormat("0.######");
    }

    /**
     * Каталог шаблонов относительно /WEB-INF/
     */
    protected String getTemplateDir() {
        // Must end with a slash, because it is appended directly after "/WEB-INF/".
        return "templates/";
    }

    /**
     * Bindings every application gets: a JSON mapper that can write and read ObjectId, a
     * ParametersConverter and FastMapper as the IMapper.
     */
    private Module createInternalModule() {
        return new AbstractModule() {
            @Override
            protected void configure() {

                ObjectMapper mapper = new ObjectMapper();

                try {
                    SimpleModule serializerModule = new SimpleModule("MongoSerializationModule", new Version(1, 0, 0, ""));
                    serializerModule.addSerializer(ObjectId.class, new ObjectIdSerializer());
                    serializerModule.addDeserializer(ObjectId.class, new ObjectIdDeserializer());
                    mapper.registerModule(serializerModule);
                } catch (Exception e) {
                    // Wraps any checked exception, because configure cannot declare it.
                    throw new RuntimeException(e);
                }

                // toInstance bindings give every injection point the same object.
                bind(ObjectMapper.class).toInstance(mapper);
                bind(ParametersConverter.class).toInstance(new ParametersConverter());
                bind(IMapper.class).toInstance(new FastMapper());
            }
        };
    }

    /**
     * The scheduler may be null or never started, so it is stopped only when it is running.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Планировщик запускается только при наличии задач
        if (_scheduler != null && _scheduler.isStarted())
            _scheduler.stop();
    }
}
