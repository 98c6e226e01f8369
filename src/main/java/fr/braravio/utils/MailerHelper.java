/*
 * Sends templated mail where every configuration property whose key starts with "mailer." is
 * visible to the template under the key with that prefix removed. The properties are filtered once
 * in the constructor, so the configurer must already have processed its properties. Per-call data
 * is added after them and overrides entries with the same key.
 */
package fr.braravio.utils;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MailerHelper {
    public static final String PREFIX = "mailer.";
    private final Mailer mailer;
    private final Map<String, Object> properties;

    public MailerHelper(Mailer mailer, CustomPropertyPlaceholderConfigurer configurer) {
        this.mailer = mailer;
        this.properties = getMailerProperties(configurer.getProperties());

    }

    public void send(String userEmail, String template, Locale locale) {
        send(userEmail, template, locale, new HashMap<String, Object>());
    }

    public void send(String userEmail, String template, Locale locale, Map<String, Object> datas) {
        try {
            mailer.mailTo(userEmail)
                    .putAll(properties)
                    .putAll(datas)
                    .withLocale(locale)
                    .withMsgTemplate(template)
                    .putAll(datas)
                    .send();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    private Map<String, Object> getMailerProperties(Map<String, String> properties) {
        Map<String, Object> mailerProperties = Maps.newHashMap();
        for (String property : properties.keySet()) {
            if (property.startsWith(PREFIX)) {
                // replace drops every occurrence of the prefix, not only the leading one.
                // "mailer.site" becomes "site", and "mailer.a.mailer.b" becomes "a.b".
                mailerProperties.put(property.replace(PREFIX, ""), properties.get(property));
            }
        }
        return mailerProperties;
    }


}
