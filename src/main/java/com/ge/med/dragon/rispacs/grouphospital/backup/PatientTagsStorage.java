/*
 * Holds the text of config/PatientTagsCfg.xml under the working directory in a lazily created
 * singleton and lists the field names it declares. getPatientTags parses that text with the XML
 * constructor of PatientParaParser and returns the full column names: patient ones first, then
 * order, then exam. The file is read when the instance is built and can be read again by calling
 * loadPatientTagsXML.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.ServException;
import com.ge.med.message.Messages;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public final class PatientTagsStorage {
    private static final Logger LOGGER = Logger.getLogger(PatientTagsStorage.class);
    private static final String BACKUP_SESSION_TAGS_CONFIG_FILE = "/config/PatientTagsCfg.xml";
    private static final String SERVER_ERROR = Messages.getString("ServerError"); //$NON-NLS-1$
    private static PatientTagsStorage instance;
    private String patientTagsXML;

    /**
     * A load failure is only logged as a warning, leaving patientTagsXML null until a later
     * successful load.
     */
    private PatientTagsStorage() {
        try {
            loadPatientTagsXML();
        } catch (ServException e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    public String getPatientTagsXML() {
        return patientTagsXML;
    }

    public static PatientTagsStorage getInstance() throws ServException {
        if (instance == null) {
            instance = new PatientTagsStorage();
        }
        return instance;
    }

    public void loadPatientTagsXML() throws ServException {
        try {
            // Resolved against the user.dir system property, so the file location depends on the
            // directory the process was started in.
            String dirPath = System.getProperty("user.dir");
            BufferedReader in = null;
            StringBuffer xml = new StringBuffer();
            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(dirPath
                        + BACKUP_SESSION_TAGS_CONFIG_FILE), "UTF-8")); //$NON-NLS-1$
                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are joined with no separator between them.
                    xml.append(line);
                }
            } finally {
                if (in != null) {
                    // Closed in finally, so the file handle is released even when reading fails.
                    in.close();
                }
            }
            patientTagsXML = xml.toString();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // The IOException detail is logged; callers get only the generic message.
            throw new ServException(SERVER_ERROR);
        }
    }

    public List<String> getPatientTags() throws ServException {
        String patientTagXML = getPatientTagsXML();
        List<String> patientTags = new ArrayList<String>();
        PatientParaParser patientTagsParser;
        try {
            patientTagsParser = new PatientParaParser(patientTagXML);
        } catch (ParserConfigurationException e) {
            throw new ServException(SERVER_ERROR);
        } catch (SAXException e) {
            throw new ServException(SERVER_ERROR);
        } catch (IOException e) {
            throw new ServException(SERVER_ERROR);
        }
        // Within each group the order follows HashMap iteration, and names keep their prefix, such
        // as "p:...".
        translateSetToList(patientTagsParser.getPatientInfo().keySet(), patientTags);
        translateSetToList(patientTagsParser.getOrder().keySet(), patientTags);
        translateSetToList(patientTagsParser.getExamInfo().keySet(), patientTags);
        return patientTags;
    }

    private void translateSetToList(Set<String> keySet, List<String> patientTags) {
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String patientTag = iterator.next();
            patientTags.add(patientTag);
        }
    }
}
