package nl.raldarel.bics2.main.persistence;

import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nl.raldarel.bics2.common.persistence.GlobalConfiguration;
import nl.raldarel.bics2.common.persistence.User;
import nl.raldarel.bics2.config.persistence.access.CMUpdateException;
import nl.raldarel.bics2.main.ApplicationException;
import nl.raldarel.bics2.main.ApplicationException.EExitCode;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Changes to the database content while the application is not running.
 */
public final class DbOfflineOperations {

    private DbOfflineOperations() {
    }

    /**
     * Stores the XML of that file as the global configuration, in place of any earlier one.
     *
     * @throws CMUpdateException
     *             if the file is not well-formed XML
     */
    public static void importGlobalXmlFile(Path xmlFile, SessionFactory sessionContext) throws IOException, CMUpdateException {
        String xml = Files.readString(xmlFile);
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | ParserConfigurationException ex) {
            throw new CMUpdateException("Not a valid configuration XML file: " + xmlFile, ex);
        }
        sessionContext.inTransaction(session -> {
            GlobalConfiguration config = Objects.requireNonNullElseGet(session
                    .createSelectionQuery("from GlobalConfiguration", GlobalConfiguration.class).uniqueResult(), GlobalConfiguration::new);
            config.setXml(xml);
            session.persist(config);
        });
    }

    /**
     * Sets the password of that user, stored as its SHA-256 hex.
     *
     * @throws ApplicationException
     *             if there is no such user
     */
    public static void changeUserPassword(String userName, String newPassword, SessionFactory sessionContext)
            throws ApplicationException {
        try (Session session = sessionContext.openSession()) {
            session.beginTransaction();
            User user = session.createSelectionQuery("from User where name = :name", User.class)
                    .setParameter("name", userName).uniqueResult();
            if (user == null) {
                throw new ApplicationException(EExitCode.EXEC_ERROR, "Unknown user '" + userName + "'", null);
            }
            user.setPassword(Hashing.sha256().hashString(newPassword, StandardCharsets.UTF_8).toString());
            session.getTransaction().commit();
        }
    }
}
