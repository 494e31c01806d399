/*
 * A FreeMarker directive that reads the "milis" parameter as epoch milliseconds and writes it as
 * "HH:mm dd-MM-yyyy". For example, 0 in a UTC default zone prints "00:00 01-01-1970".
 */
package g6.config;

import freemarker.core.Environment;
import freemarker.template.SimpleNumber;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Шаблонный тэг для вывода даты в указанном формате.
 */
@SuppressWarnings("rawtypes")
public class DateFormatterDirective implements TemplateDirectiveModel {

	@Override
	public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		// The parameter must be a number; the body and loop variables are ignored.
		SimpleNumber millis = (SimpleNumber) params.get("milis");
		// Joda DateTime uses the JVM default time zone.
		env.getOut().write(new DateTime(millis.getAsNumber().longValue()).toString("HH:mm dd-MM-yyyy"));
	}
}
