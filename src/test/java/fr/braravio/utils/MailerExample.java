/*
 * Starts a GreenMail server on the host and port from the mailer configuration, so the
 * MailerHelper bean delivers to it, then sends one welcome mail per recipient element and prints
 * each received message.
 */
package fr.braravio.utils;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Example: sends the welcome template to every recipient of an XML file (args[0]) through the
 * context's MailerHelper. GreenMail stands in for the SMTP server and prints what it received.
 */
public class MailerExample {
    public static void main(String[] args) throws Exception {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("context.xml")) {
            // Uses the same mailer.host and mailer.port as the Mailer bean; a missing or
            // non-numeric port makes parseInt throw before the server starts.
            Map<String, String> properties = context.getBean(CustomPropertyPlaceholderConfigurer.class).getProperties();
            GreenMail greenMail = new GreenMail(new ServerSetup(Integer.parseInt(properties.get("mailer.port")),
                    properties.get("mailer.host"), ServerSetup.PROTOCOL_SMTP));
            greenMail.start();
            try {
                MailerHelper mailerHelper = context.getBean(MailerHelper.class);
                // args[0] must name an XML file whose recipients root holds recipient elements
                // with email, locale and name attributes.
                Document recipients = XMLUtils.buildDocumentFromFile(new File(args[0]));
                for (Node recipient : XMLUtils.getNodeList("/recipients/recipient", recipients)) {
                    // A missing attribute reads as an empty string, giving an empty Locale or
                    // name.
                    mailerHelper.send(XMLUtils.getStringValue("@email", recipient), "welcome",
                            new Locale(XMLUtils.getStringValue("@locale", recipient)),
                            Map.of("name", XMLUtils.getStringValue("@name", recipient)));
                }
                for (MimeMessage message : greenMail.getReceivedMessages()) {
                    System.out.printf("To: %s%nSubject: %s%n%s%n%n", message.getAllRecipients()[0],
                            message.getSubject(), GreenMailUtil.getBody(message));
                }
            } finally {
                // Runs even when a send throws, so the server stops before the context closes.
                greenMail.stop();
            }
        }
    }
}
