/*
 * Serves two mobile configuration actions. getConfigurationFile parses the XML file in the working
 * directory's config/mobile folder and places its root element in the response body.
 * getScanImagePath builds a dated folder path for an order, stores it on the order under WAIT,0205
 * and returns it as an Item. A missing or unknown action returns null, which BaseServlet reports
 * as an invalid request.
 */
package com.ge.med.dragon.rispacs.mobile.servlet;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.mobile.ErrorCodeConstant;
import com.ge.med.dragon.rispacs.mobile.response.BaseResponseObject;
import com.ge.med.rispacs.ImpRegistInfo;
import com.ge.med.util.DatabaseUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConfigurationServlet extends BaseServlet {

    //***********************************************************************
    // Private Static Fields
    //***********************************************************************

    private static final long serialVersionUID = 6951155390906930183L;

    /**
     * This one instance is shared by every request that this servlet handles.
     */
    private ImpRegistInfo registerProcess = new ImpRegistInfo();

    private static final Logger logger =
        Logger.getLogger(ConfigurationServlet.class);

    //***********************************************************************
    // Public Methods
    //***********************************************************************
    @Override
    public BaseResponseObject execute() throws Exception {
        final String action = this.request.getParameter("action");
        if (action != null) {
            if ("getConfigurationFile".equals(action)) {
                return this.getConfigurationFile();
            }
            if ("getScanImagePath".equals(action)) {

                return this.getScanImagePath();
            }
        }
        return null;
    }

    //***********************************************************************
    // Private Methods
    //***********************************************************************

    private BaseResponseObject getConfigurationFile()
        throws MalformedURLException, DocumentException {
        // The path depends on the JVM's working directory, so the server must be started from the
        // folder that holds config. A missing or malformed file throws DocumentException, which is
        // reported as a system error.
        final String dirPath = System.getProperty("user.dir");
        final String filePath = dirPath + "/config/mobile/config.xml";
        final BaseResponseObject object = new BaseResponseObject();
        final Document responseDocument = this.readConfigXML(filePath);
        object.getBody().add(responseDocument.getRootElement());
        return object;
    }

    public Document readConfigXML(final String fileName)
        throws MalformedURLException, DocumentException {
        final SAXReader reader = new SAXReader();
        return reader.read(new File(fileName));
    }

    private BaseResponseObject getScanImagePath() throws Exception {
        final String orderID = this.request.getParameter("orderID");
        logger.debug("orderID:" + orderID);
        final BaseResponseObject ret = new BaseResponseObject();
        // Without an orderID the order is not updated.
        if (orderID == null) {
            ret.setErrorMessage("System Error: Parameters are wrong!");
            ret.setErrorCode(ErrorCodeConstant.PARAMETER_NULL_EXCEPTION);
            return ret;
        }

        final SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
        final SimpleDateFormat sfd = new SimpleDateFormat("d");
        final Date date = new Date();

        // Month directory plus a suffix for the ten-day period of the day
        String datePath = sf.format(date);
        // Days 1 to 10 give 01, days 11 to 20 give 02, days 21 to 30 give 03, and only day 31
        // gives 04. For day 15, the path is the yyyyMM text followed by 02.
        if ((Integer.parseInt(sfd.format(date)) > 0)
            && (Integer.parseInt(sfd.format(date)) <= 10)) {
            datePath += "01";
        } else if ((Integer.parseInt(sfd.format(date)) > 10)
            && (Integer.parseInt(sfd.format(date)) <= 20)) {
            datePath += "02";
        } else if ((Integer.parseInt(sfd.format(date)) > 20)
            && (Integer.parseInt(sfd.format(date)) <= 30)) {
            datePath += "03";
        } else {
            datePath += "04";
        }
        // For a date path D and order 42, the value both stored and returned is D/42/.
        final String path = this.updateOrder(orderID, datePath);

        final Element item =
            ret.getBody().addElement("Patient").addElement("Order").addElement(
                "Item");
        item.addAttribute("tag", "o:WAIT,0205");
        item.addAttribute("value", path);

        return ret;
    }

    private String updateOrder(final String orderID, final String data)
        throws Exception {
        final Map map = new Hashtable();
        // The map key names the order field to write, and it matches the tag o:WAIT,0205 that is
        // sent back to the client.
        map.put("WAIT,0205", data + "/" + orderID + "/");
        final Connection conn = ConnectionPool.getConnection();
        try {
            registerProcess.updateOrder(map, orderID, conn);
        } finally {
            // The connection is closed through safeCloseConnection even when the update throws,
            // and the exception still propagates to doPost.
            DatabaseUtil.safeCloseConnection(conn);
        }

        return data + "/" + orderID + "/";
    }
}
