/*
 * Sends plain-text email rendered from a template. A Mailer holds the SMTP settings, and mailTo
 * starts a Sender. The Sender collects recipient, template name, locale and model data through
 * chained calls. Its send method renders the text with TemplateHelper and splits it into subject
 * and body at "===". It then delivers the message through the outer Mailer's host, port and
 * optional authenticator.
 */
package fr.braravio.utils;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

import javax.mail.Authenticator;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.SimpleEmail;
import org.springframework.util.StringUtils;

public class Mailer {
    private final Optional<Authenticator> authenticator;
    private final String hostName;
    private final String from;
    private final int port;
    private final boolean useTLS;

    public Mailer(String hostName, int port, Authenticator authenticator, boolean useTLs, String from) {
        this.hostName = hostName;
        this.port = port;
        this.useTLS = useTLs;
        this.from = from;
        // A null authenticator becomes absent, which makes send skip both authentication and the
        // TLS flag.
        this.authenticator = Optional.fromNullable(authenticator);
    }

    public Mailer(String hostName, int port, String username, String password, boolean useTLs, String from) {
        this(hostName, port, newDefaultAuthenticator(username, password), useTLs, from);
    }

    private static Authenticator newDefaultAuthenticator(String username, String password) {
        // No authenticator is made only when both username and password are null or empty; a
        // single empty credential still yields one.
        if (StringUtils.isEmpty(username) && StringUtils.isEmpty(password)) {
            return null;
        } else {
            return new DefaultAuthenticator(username, password);
        }
    }

    public Mailer(String hostName, int port, String from) {
        // No credentials and TLS off, so send connects without authentication.
        this(hostName, port, null, false, from);
    }


    public Sender mailTo(String to) {
        return new Sender(to);
    }

    public class Sender {
        /**
         * Model data for the template; a later put with the same key replaces the earlier value.
         */
        private final Map<String, Object> data = Maps.newHashMap();
        private final String to;
        private String templateName;
        private Locale locale;

        public Sender(String to) {
            this.to = to;
        }

        public Sender withMsgTemplate(String templateName) {
            this.templateName = templateName;
            return this;
        }

        public Sender put(String key, Object value) {
            data.put(key, value);
            return this;
        }

        public Sender putAll(Map<String, Object> data) {
            this.data.putAll(data);
            return this;
        }

        public Sender withLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public void send() {
            try {
                // templateName must be set before send; a null locale is replaced with English
                // inside TemplateHelper.
                String text = TemplateHelper.template(templateName).withLocale(locale).putAll(data).asString();
                // template output is "subject === body"
                Iterable<String> parts = Splitter.on("===").split(text);


                // Only the first two pieces are read. "Welcome === Hello Ann" gives subject
                // "Welcome" and body "Hello Ann". Text with no separator becomes the whole
                // subject, and the body falls back to "".
                Email email = new SimpleEmail().addTo(to).setFrom(from).setSubject(Iterables.get(parts, 0, "").trim()).setMsg(Iterables.get(parts, 1, "").trim());
                email.setHostName(hostName);
                email.setSmtpPort(port);

                if (authenticator.isPresent()) {
                    // useTLS is applied only together with an authenticator and is otherwise
                    // ignored.
                    email.setStartTLSEnabled(useTLS);
                    email.setAuthenticator(authenticator.get());
                }
                email.send();
            } catch (Exception e) {
                // Checked exceptions such as mail failures are rethrown wrapped in
                // RuntimeException; unchecked ones pass through unchanged.
                throw Throwables.propagate(e);
            }
        }
    }
}
