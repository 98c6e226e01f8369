/*
 * Renders a FreeMarker template from the classpath into a string. template(name) creates a builder
 * that collects a locale and a data model. asString loads the template for that locale, retries in
 * English on failure, and processes it with the data. The static Configuration and its loader are
 * shared by every instance.
 */
package fr.braravio.utils;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import freemarker.cache.URLTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

public class TemplateHelper {
    private static final Configuration cfg = new Configuration();
    /**
     * Model passed to the template; keys repeated by later puts overwrite earlier values.
     */
    private final Map<String, Object> data = Maps.newHashMap();


    private final String name;
    private Locale locale;

    static {
        cfg.setTemplateLoader(new URLTemplateLoader() {
            @Override
            protected URL getURL(String s) {
                // The name FreeMarker asks for is passed through unchanged, so template "welcome"
                // maps to resource "template/welcome.ftl".
                return getClass().getClassLoader().getResource(String.format("template/%s.ftl", s));
            }
        });
    }

    private TemplateHelper(String name) {
        this.name = name;
    }

    public static TemplateHelper template(String name) {
        return new TemplateHelper(name);
    }

    public TemplateHelper withLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public TemplateHelper put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public TemplateHelper putAll(Map<String, Object> data) {
        this.data.putAll(data);
        return this;
    }

    public String asString() {
        try {
            // Turns a null locale into English before lookup, so the fallback comparison below
            // never sees null.
            checkLocale();
            Template template = null;
            try {
                template = cfg.getTemplate(name, locale);
            } catch (Exception e) {
                // fall back to the English template
                if (!locale.equals(Locale.ENGLISH)) {
                    template = cfg.getTemplate(name, Locale.ENGLISH);
                } else {
                    throw e;
                }
            }
            StringWriter writer = new StringWriter();
            template.process(data, writer);
            return writer.toString();
        } catch (Exception e) {
            // Checked template and I/O exceptions leave as RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    private void checkLocale() {
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
    }
}
