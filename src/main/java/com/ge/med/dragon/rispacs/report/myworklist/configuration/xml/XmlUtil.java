package com.ge.med.dragon.rispacs.report.myworklist.configuration.xml;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Reads a JAXB-annotated bean from XML. One JAXBContext is kept per bean class, since building a
 * context is costly and the contexts are thread-safe.
 */
public final class XmlUtil {

    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

    private XmlUtil() {
    }

    /**
     * The stream is not closed here; the caller owns it.
     *
     * @param inputStream the XML document
     * @param clazz the class of the document's root element
     * @return the bean built from the document
     */
    public static Object unmarshal(InputStream inputStream, Class<?> clazz) throws JAXBException {
        // Checked here so that a missing resource gives a JAXBException naming the bean class, not
        // a failure inside the unmarshaller.
        if (inputStream == null) {
            throw new JAXBException("no XML input for " + clazz.getName());
        }
        Unmarshaller unmarshaller = getContext(clazz).createUnmarshaller();
        return unmarshaller.unmarshal(inputStream);
    }

    private static JAXBContext getContext(Class<?> clazz) throws JAXBException {
        JAXBContext context = CONTEXTS.get(clazz);
        // Two threads may both miss and build a context. The contexts are equivalent, so the later
        // put only replaces the earlier one.
        if (context == null) {
            context = JAXBContext.newInstance(clazz);
            CONTEXTS.put(clazz, context);
        }
        return context;
    }
}
