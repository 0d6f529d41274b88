/*
 * Handles mobile registration actions on patient XML sent as request parameters. For a new order
 * it parses the patient document and splits it into one patient-and-order field list plus one
 * schedule field list per Exam. It creates the first exam with its own call, then adds the rest to
 * the same patient and order using the ids that call returned, marking each exam arrived. Merging
 * copies the exams of every later order into the first order. The HIS query returns rows read from
 * a demo data file under the working directory.
 */
package com.ge.med.dragon.rispacs.mobile.servlet;

import com.ge.med.dragon.rispacs.mobile.ErrorCodeConstant;
import com.ge.med.dragon.rispacs.mobile.response.BaseResponseObject;
import com.ge.med.rispacs.ImpRegistInfo;
import com.ge.med.rispacs.ImplExamProcess;
import com.ge.med.rispacs.registerserver.DataInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RegisterServlet extends BaseServlet
{
	private static final long	serialVersionUID	= 3830863045538558731L;

	private static final Logger	logger				= Logger.getLogger(RegisterServlet.class);

	/**
	 * Unlike the other servlets, these service objects are per-instance fields.
	 */
	private ImplExamProcess		examProcess			= new ImplExamProcess();

	private ImpRegistInfo		registerProcess		= new ImpRegistInfo();

	/**
	 * @see BaseServlet#execute()
	 */
	public BaseResponseObject execute() throws Exception, IOException
	{
		String action = request.getParameter("action");
		if (action != null)
		{
			if ("newOrderScheduleAndArriveExam".equals(action))
			{
				return newOrderScheduleAndArriveExam();
			}
			else if ("mergeOrders".equals(action))
			{
				return mergeOrders();
			}
			else if ("queryHISOrder".equals(action))
			{
				return queryHISOrder();
			}
		}
		return null;
	}

	private BaseResponseObject newOrderScheduleAndArriveExam() throws Exception
	{
		String patient = request.getParameter("patient");

		logger.debug("patient:" + patient);

		BaseResponseObject ret = new BaseResponseObject();
		if (patient == null)
		{
			ret.setErrorMessage("System Error: Parameters are wrong!");
			ret.setErrorCode(ErrorCodeConstant.PARAMETER_NULL_EXCEPTION);
			return ret;
		}

		// Order matters: getScheduleXml removes some items from the parsed document's Exam
		// elements, and only the patient and order Attribute sections are read afterwards.
		Document document = parseXml(patient);
		String patAndOrderXml = getOrderXml(document);
		String[] scheduleXml = getScheduleXml(document);
		String patientLevel = getThePatientExamLevelFromXml(document);
		String patientIntraID = getThePatientIntraIDFromXml(document);

		// An empty Exams element yields a zero-length array, which is rejected here along with a
		// missing order XML.
		if (patAndOrderXml == null || scheduleXml.length == 0)
		{
			logger.debug("patientAndOrderXml:" + patAndOrderXml);
			int i = 0;
			for (String string : scheduleXml)
			{
				logger.debug("scheduleXml[" + (i++) + "]:" + string);
			}
			ret.setErrorMessage("System Error: Parameters format are wrong!");
			ret.setErrorCode(ErrorCodeConstant.PARAMETER_FORMAT_EXCEPTION);
			return ret;
		}

		// The first call passes the patient internal id from the XML, or "" when absent, and empty
		// order id; the DataInfo it returns supplies the ids reused for every later exam.
		DataInfo state = registerProcess.newOrderSchedule(patAndOrderXml, scheduleXml[0], patientLevel, patientIntraID, "", "", getDefaultAudit());
		examProcess.arrival(state.examID, getDefaultAudit());

		Element patientElement = ret.getBody().addElement("Patient");
		Element itemElement = patientElement.addElement("Attribute").addElement("Item");
		itemElement.addAttribute("tag", "p:WAIT,0128");
		itemElement.addAttribute("value", state.patientIntraID);
		Element orderElement = patientElement.addElement("Order");
		Element orderItemElement = orderElement.addElement("Attribute").addElement("Item");
		orderItemElement.addAttribute("tag", "e:WAIT,0110");
		orderItemElement.addAttribute("value", state.orderID);
		Element examsElement = orderElement.addElement("Exams");
		Element firstExamItemElement = examsElement.addElement("Exam").addElement("Item");
		firstExamItemElement.addAttribute("tag", "e:WAIT,0004");
		firstExamItemElement.addAttribute("value", state.examID);
		// Each further schedule reuses the returned patient id and order id, so with three Exam
		// elements there are three newOrderSchedule and arrival calls. All three exam ids are
		// listed under one Order in the response.
		if (scheduleXml.length > 1)
		{
			for (int i = 1; i < scheduleXml.length; i++)
			{
				DataInfo newState = registerProcess.newOrderSchedule(patAndOrderXml, scheduleXml[i], patientLevel, state.patientIntraID, state.orderID, "", getDefaultAudit());
				examProcess.arrival(newState.examID, getDefaultAudit());
				Element examItemElement = examsElement.addElement("Exam").addElement("Item");
				examItemElement.addAttribute("tag", "e:WAIT,0004");
				examItemElement.addAttribute("value", newState.examID);
			}
		}
		
		return ret;
	}

	/**
	 * Merges the patient Attribute items and the order Attribute items into one flat "fields"
	 * document of name/value columns.
	 */
	private String getOrderXml(Document document)
	{
		Document orderDocument = DocumentHelper.createDocument();
		Element fields = orderDocument.addElement("fields");

		Element attribute = document.getRootElement().element("Attribute");
		addToColumns(fields, attribute);

		attribute = document.getRootElement().element("Order").element("Attribute");
		addToColumns(fields, attribute);

		return orderDocument.asXML();
	}

	/**
	 * Produces one "fields" document per Exam element, in document order, after removing the two
	 * schedule-time tags from each exam.
	 */
	private String[] getScheduleXml(Document document)
	{
		Element exams = document.getRootElement().element("Order").element("Exams");
		String[] schduleXmlArray = new String[exams.elements().size()];
		int i = 0;
		for (Object examObject : exams.elements())
		{
			Element exam = (Element) examObject;

			List<Element> items = (List<Element>) exam.elements(); // this is
			// item
			// list
			for (int j = items.size() - 1; j >= 0; j--)
			{
				Element item = items.get(j);
				// The loop runs backwards because elements() is the exam's live child list, so
				// removing an item does not shift the items still to be checked; the removal also
				// changes the parsed request document.
				if (item.attributeValue("tag").equalsIgnoreCase("e:0040,0002") || item.attributeValue("tag").equalsIgnoreCase("e:0040,0003"))
				{
					items.remove(item);
				}
			}

			Document scheduleDocument = DocumentHelper.createDocument();
			Element fields = scheduleDocument.addElement("fields");

			addToColumns(fields, exam);
			schduleXmlArray[i++] = scheduleDocument.asXML();
		}
		return schduleXmlArray;
	}

	/**
	 * Copies each item's tag and value into a column, skipping the patient internal id tag, which
	 * newOrderSchedule receives as its own argument instead.
	 */
	private void addToColumns(Element fields, Element attribute)
	{
		for (Object itemObject : attribute.elements())
		{
			Element item = (Element) itemObject;
			if (item.attributeValue("tag").equalsIgnoreCase("p:WAIT,0128"))
			{
				continue;
			}
			Element column = fields.addElement("column");
			column.addAttribute("name", item.attributeValue("tag"));
			column.addAttribute("value", item.attributeValue("value"));
		}
	}

	/**
	 * Looks for the level tag first in the patient Attribute section, then in the order Attribute
	 * section; the first match wins.
	 */
	private String getThePatientExamLevelFromXml(Document document)
	{
		Element attribute = document.getRootElement().element("Attribute");
		for (Object elementObject : attribute.elements())
		{
			Element element = (Element) elementObject;
			if (element.attributeValue("tag").equalsIgnoreCase("p:WAIT,0119"))
			{
				return element.attributeValue("value");
			}
		}

		attribute = document.getRootElement().element("Order").element("Attribute");
		for (Object elementObject : attribute.elements())
		{
			Element element = (Element) elementObject;
			if (element.attributeValue("tag").equalsIgnoreCase("p:WAIT,0119"))
			{
				return element.attributeValue("value");
			}
		}
		// When neither section has the tag, a fixed default level string is returned.
		return "普通";
	}

	/**
	 * Returns "" when the patient has no internal id tag; newOrderSchedule receives that empty
	 * value as is.
	 */
	private String getThePatientIntraIDFromXml(Document document)
	{
		Element attribute = document.getRootElement().element("Attribute");
		for (Object elementObject : attribute.elements())
		{
			Element element = (Element) elementObject;
			if (element.attributeValue("tag").equalsIgnoreCase("p:WAIT,0128"))
			{
				return element.attributeValue("value");
			}
		}
		return "";
	}

	/**
	 * Expects a root whose child elements are orders; the first becomes the main order and
	 * receives the exams of all the others.
	 */
	private BaseResponseObject mergeOrders() throws DocumentException
	{
		String orders = request.getParameter("orders");

		logger.debug("orders:" + orders);

		BaseResponseObject ret = new BaseResponseObject();
		if (orders == null)
		{
			ret.setErrorMessage("System Error: Parameters are wrong!");
			ret.setErrorCode(ErrorCodeConstant.PARAMETER_NULL_EXCEPTION);
			return ret;
		}

		Document document = parseXml(orders);

		// The main order is cloned into a fresh document, so appending exams does not alter the
		// parsed request. For example, orders holding 1, 2 and 1 exams give a result order with 4
		// exams.
		Document mergeOrderDocument = getMainOrderDocument(document);
		appendExamsToMainOrderDocument(mergeOrderDocument, document);

		// The root is cloned again because the body needs an element that has no parent yet.
		ret.getBody().add((Element) mergeOrderDocument.getRootElement().clone());
		return ret;
	}

	/**
	 * Parses request XML without resolving external entities or DTDs.
	 */
	private Document parseXml(String text) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		try
		{
			// If the reader rejects any of these features, the SAXException is rewrapped so
			// callers only deal with DocumentException.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e)
		{
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}

	private Document getMainOrderDocument(Document document)
	{
		List elements = document.getRootElement().elements();

		Element firstElement = (Element) elements.get(0);
		return DocumentHelper.createDocument((Element) firstElement.clone());
	}

	private void appendExamsToMainOrderDocument(Document mergeOrderDocument, Document document)
	{
		//This first exams
		Element examsElement = mergeOrderDocument.getRootElement().element("Exams");

		// The counter skips the first child, which is already the main order; each later order's
		// exams are cloned and appended in order.
		int i = 0;
		for (Object root : document.getRootElement().elements())
		{
			if (i++ == 0)
				continue;

			Element otherExams = ((Element) root).element("Exams");
			for (Object otherExam : otherExams.elements())
			{
				examsElement.add((Element) ((Element) otherExam).clone());
			}
		}
	}

	private BaseResponseObject queryHISOrder() throws Exception
	{
		String condition = request.getParameter("condition");
		String tags = request.getParameter("tags");

		BaseResponseObject ret = new BaseResponseObject();
		if (condition == null || tags == null)
		{
			ret.setErrorMessage("System Error: Parameters are wrong!");
			ret.setErrorCode(ErrorCodeConstant.PARAMETER_NULL_EXCEPTION);
			return ret;
		}

		logger.debug("condition:" + condition);

		// The file path is resolved against the JVM's working directory, so the result depends on
		// where the server process was started.
		String dirPath = System.getProperty("user.dir");
		String filePath = dirPath + "/config/mobile/HISIntegrationTableDemoData.xml";

		BaseResponseObject object = new BaseResponseObject();
		Element rootElement = readConfigXML(filePath).getRootElement();
		for (Object item : rootElement.elements())
		{
			object.getBody().add((Element) ((Element) item).clone());
		}

		return object;
	}

	/**
	 * Unlike parseXml, this reader is created with default settings.
	 */
	private Document readConfigXML(String fileName) throws MalformedURLException, DocumentException
	{

		SAXReader reader = new SAXReader();

		return reader.read(new File(fileName));

	}

}
