/*
 * Sends mail to an in-process GreenMail SMTP server and checks what it received, using both beans
 * of one shared Spring context loaded from context.xml and Mailer objects built by hand;
 * MailerHelper is checked for how it merges configuration properties with caller data.
 */
package fr.braravio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.support.PropertiesLoaderUtils;

class MailTest {
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    /**
     * Shared by every test and closed once in close after all tests have run.
     */
    private static final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("context.xml");

    @AfterAll
    static void close() {
        context.close();
    }

    /**
     * Reads only the first message, so each test relies on the server holding just its own mail.
     */
    private static MimeMessage received() {
        return greenMail.getReceivedMessages()[0];
    }

    @Test
    void configurationResolvesPlaceholdersAndKeepsEveryProperty() throws Exception {
        Properties file = PropertiesLoaderUtils.loadAllProperties("mailer.properties");
        // The configurer must expose exactly the entries of mailer.properties.
        assertEquals(file, context.getBean(CustomPropertyPlaceholderConfigurer.class).getProperties());

        // the Mailer bean is built from ${mailer.host}, ${mailer.port} and ${mailer.from}
        context.getBean(Mailer.class).mailTo("ann@example.org").withMsgTemplate("bye").put("name", "Ann").send();
        assertEquals(file.getProperty("mailer.from"), received().getFrom()[0].toString());
    }

    @Test
    void mailerSendsSubjectAndBodyOfTheTemplate() throws Exception {
        new Mailer("localhost", ServerSetupTest.SMTP.getPort(), "noreply@example.org").mailTo("ann@example.org")
                .withMsgTemplate("bye").put("name", "Ann").send();
        assertEquals("ann@example.org", received().getAllRecipients()[0].toString());
        // The bye template renders three sections split by ===: the first becomes the subject, the
        // second the body, and the third is left out.
        assertEquals("Bye Ann", received().getSubject());
        assertEquals("See you at ?, nobody", GreenMailUtil.getBody(received()));
    }

    @Test
    void mailerLogsInWithUsernameAndPassword() {
        greenMail.setUser("user@example.org", "user", "secret");
        new Mailer("localhost", ServerSetupTest.SMTP.getPort(), "user", "secret", false, "user@example.org").mailTo("ann@example.org")
                .withMsgTemplate("bye").put("name", "Ann").send();
        assertEquals(1, greenMail.getReceivedMessages().length);

        Mailer.Sender wrongPassword = new Mailer("localhost", ServerSetupTest.SMTP.getPort(), "user", "wrong", false, "user@example.org")
                .mailTo("ann@example.org").withMsgTemplate("bye").put("name", "Ann");
        // The method reference defers send until assertThrows runs it; the rejected password
        // surfaces as a RuntimeException.
        assertThrows(RuntimeException.class, wrongPassword::send);
    }

    @Test
    void helperHandsMailerPropertiesToTheTemplate() throws Exception {
        context.getBean(MailerHelper.class).send("jean@example.fr", "welcome", Locale.FRENCH, Map.of("name", "Jean"));
        // The caller never passes the site URL, so it comes from the properties the helper adds.
        assertEquals("Bonjour Jean, votre compte sur https://www.example.org est pret.", GreenMailUtil.getBody(received()));
    }

    @Test
    void helperDropsUnprefixedPropertiesAndCallerDataWins() throws Exception {
        context.getBean(MailerHelper.class).send("ann@example.org", "bye", null, Map.of("name", "Ann", "site", "mine"));
        // The caller's site overrides the configured one, a null locale still finds the English
        // template, and the last placeholder keeps its default.
        assertEquals("See you at mine, nobody", GreenMailUtil.getBody(received()));
    }
}
