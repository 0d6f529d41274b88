/*
 * Gives the mobile servlets their shared request handling. GET and POST both run the subclass's
 * execute. Whatever BaseResponseObject comes back, or one built from a thrown exception, is
 * written to the client as compact UTF-8 XML. The current request and response are kept in
 * instance fields so execute and the helpers can reach them without parameters, and the handlers
 * are synchronized so these fields hold one request at a time. getDefaultAudit turns the session's
 * user into an audit record for back-end calls.
 */
package com.ge.med.dragon.rispacs.mobile.servlet;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.mobile.ErrorCodeConstant;
import com.ge.med.dragon.rispacs.mobile.response.BaseResponseObject;
import com.ge.med.login.UserLogInPackage.UserInfo;
import com.ge.med.util.InetAddressUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public abstract class BaseServlet extends HttpServlet {

    //***********************************************************************
    // Private Static Fields
    //***********************************************************************
    private static final Logger logger = Logger.getLogger(BaseServlet.class);

    private static final long serialVersionUID = 1050816171652455799L;

    //***********************************************************************
    // Protected Fields
    //***********************************************************************
    protected HttpServletRequest request;

    /**
     * Both fields are overwritten at the start of each request and belong to that request only
     * while doPost runs.
     */
    protected HttpServletResponse response;

    //***********************************************************************
    // Private Fields
    //***********************************************************************
    private String loginUserName = "";

    @SuppressWarnings("unused")
    private String defaultApplcationName = "RegisterWorkstation";

    @SuppressWarnings("unused")
    private String defaultModuleName = "Register";

    @SuppressWarnings("unused")
    private String defaultFeatureName = "Register";

    //***********************************************************************
    // This protected Method is called by the servlet container to allow the
    // servlet to respond to a GET request.
    //***********************************************************************

    @Override
    protected synchronized void doGet(final HttpServletRequest request,
        final HttpServletResponse response) throws ServletException,
        IOException {
        this.request = request;
        this.response = response;
        // GET requests take exactly the same path as POST requests.
        this.doPost(request, response);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void doPost(final HttpServletRequest request,
        final HttpServletResponse response) throws ServletException,
        IOException {

        this.request = request;
        this.response = response;

        // The content type and encoding are set before getWriter so that the writer encodes in
        // UTF-8.
        response.setContentType("text/xml");
        response.setCharacterEncoding("utf-8");
        final PrintWriter out = response.getWriter();
        BaseResponseObject ret = null;
        try {

            ret = this.execute();
            // A null result means execute did not recognise the request, so the client gets
            // INVALID_HTTP_REQUEST_EXCEPTIION.
            if (ret == null) {
                ret = new BaseResponseObject();

                ret.setErrorCode(ErrorCodeConstant.INVALID_HTTP_REQUEST_EXCEPTIION);
                ret.setErrorMessage("Invalid HTTP Reqest!");
            }

        } catch (final ServException e) {
            // ServException is caught ahead of the general handler so that its own message field
            // is used instead of getMessage.
            logger.error(e.getMessage(), e);
            ret = this.getServExceptionResponse(e);
        } catch (final Exception e) { // 捕获执行时所有异常信息
            logger.error(e.getMessage(), e);
            ret = this.getExceptionResponse(e);
        }

        try {

            final OutputFormat format = OutputFormat.createCompactFormat();
            format.setIndent("\t");
            format.setEncoding("utf-8");
            // asDocument appends the Error element, so it is called once per response. A
            // successful result still carries an Error element, with an empty code and message.
            new XMLWriter(out, format).write(ret.asDocument());
            out.close();
        } catch (final Exception e) {
            // Write failures are only logged, so the client may receive a partial or empty body.
            logger.error(e.getMessage(), e);
        }

    }

    protected AuditCommon getDefaultAudit() {
        final AuditCommon audit = new AuditCommon();

        // With no user in the session, the audit keeps AuditCommon's default values.
        if (this.request.getSession().getAttribute("user") != null) {
            final UserInfo user =
                (UserInfo) this.request.getSession().getAttribute("user");

            // The lookup runs once for the null test and again for the value; a null result
            // becomes "unknown".
            final String hostName =
                InetAddressUtil.getHostNameByIp(this.request.getRemoteHost()) != null
                    ? InetAddressUtil.getHostNameByIp(this.request.getRemoteHost())
                    : "unknown";// 获取用户主机名

            final String ip =
                this.request.getRemoteAddr() != null
                    ? this.request.getRemoteAddr() : "unknown";

            audit.username = user.userName;
            // A userID that is not a decimal integer throws NumberFormatException, which reaches
            // doPost's general handler.
            audit.userID = Integer.parseInt(user.userID);
            audit.IP = ip;
            audit.hostname = hostName;
            audit.appNameId = 1;

        }
        return audit;

    }

    //***********************************************************************
    // Private Methods
    //***********************************************************************

    public abstract BaseResponseObject execute() throws Exception, IOException;

    private BaseResponseObject getExceptionResponse(final Exception e) {
        final BaseResponseObject ret = new BaseResponseObject();
        ret.setErrorCode(ErrorCodeConstant.SYSTEM_EXCEPTIION);
        // A null or blank message is replaced by a generic text, so the client never gets an empty
        // message.
        if ((e.getMessage() == null) || e.getMessage().trim().equals("")) {
            ret.setErrorMessage("Inner Program Exception!");
        } else {

            ret.setErrorMessage(e.getMessage());
        }
        return ret;
    }

    private BaseResponseObject getServExceptionResponse(final ServException e) {
        final BaseResponseObject ret = new BaseResponseObject();
        ret.setErrorCode(ErrorCodeConstant.SYSTEM_EXCEPTIION);
        // Both exception kinds use SYSTEM_EXCEPTIION; only the source of the message differs.
        ret.setErrorMessage(e.message);
        return ret;
    }

    public String getLoginUserName() {
        // With no user in the session this returns the string "null", not null.
        return String.valueOf(this.request.getSession().getAttribute("user"));
    }

    public String getDefaultApplcationName() {
        return this.defaultApplcationName;
    }

    public String getDefaultModuleName() {
        return this.defaultModuleName;
    }

    public String getDefaultFeatureName() {
        return this.defaultFeatureName;
    }
}
