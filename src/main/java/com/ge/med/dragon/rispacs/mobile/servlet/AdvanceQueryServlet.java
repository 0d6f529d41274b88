/*
 * Answers mobile search requests. With action=search it splits the semicolon-separated tags and
 * runs a paged search for the condition, with an audit record for the session user. Each result
 * row becomes an Exam element whose Item children pair a tag with its value. Any other action
 * returns null, which BaseServlet turns into an invalid-request response.
 */
package com.ge.med.dragon.rispacs.mobile.servlet;

import com.ge.med.dragon.rispacs.mobile.ErrorCodeConstant;
import com.ge.med.dragon.rispacs.mobile.response.BaseResponseObject;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.search.MultiPageSearchResultSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class AdvanceQueryServlet extends BaseServlet {

    //***********************************************************************
    // Private Static Fields
    //***********************************************************************

    private static final long serialVersionUID = -3037191930324842675L;

    private static final Logger logger =
        Logger.getLogger(AdvanceQueryServlet.class);

    //***********************************************************************
    // Private Fields
    //***********************************************************************
    private ImpSearchEngineer search = new ImpSearchEngineer();

    //***********************************************************************
    // Public Methods
    //***********************************************************************
    @Override
    public BaseResponseObject execute() throws Exception, IOException {
        final String action = request.getParameter("action");

        // Testing for null first means a missing action returns null instead of throwing
        // NullPointerException.
        if ((action == null) || !action.equals("search")) {
            return null;
        }

        return this.query();
    }

    private BaseResponseObject query() throws UnsupportedEncodingException {
        final String condition = request.getParameter("condition");
        final String tags = request.getParameter("tags");

        final BaseResponseObject ret = new BaseResponseObject();
        String[] splitTags;
        // If either parameter is missing, a PARAMETER_NULL_EXCEPTION response is returned and no
        // search is run.
        if ((condition == null) || (tags == null)) {
            ret.setErrorMessage("System Error: Parameters are wrong!");
            ret.setErrorCode(ErrorCodeConstant.PARAMETER_NULL_EXCEPTION);
            return ret;
        } else {
            logger.debug("condition:" + condition);
            logger.debug("tags:" + tags);
            // For example, tags "id;name" gives {"id", "name"}. The same array later labels the
            // output items by position.
            splitTags = tags.split(";");
        }

        // The audit from getDefaultAudit carries the session user, IP and host into the search.
        final MultiPageSearchResultSet results =
            this.search.multiPageSearchWithPermission(condition, splitTags,
                "1", "100", this.getDefaultAudit());

        this.transferArrayToElement(ret, splitTags, results);
        return ret;
    }

    private void transferArrayToElement(final BaseResponseObject ret,
        final String[] tags, final MultiPageSearchResultSet results) {
        for (final String[] records : results.resultSet) {
            final Element exam = ret.getBody().addElement("Exam");
            int index = 0;

            for (final String value : records) {
                final Element item = exam.addElement("Item");
                // Values are matched to tags by position: the second value in a row gets tags[1].
                // A row with more values than tags throws ArrayIndexOutOfBoundsException, which
                // BaseServlet reports as a system error.
                item.addAttribute("tag", tags[index]);
                item.addAttribute("value", value);
                index++;
            }

        }
    }
}
