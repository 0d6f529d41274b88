/*
 * Reads procedure-step configuration from the database and returns it as arrays of value objects.
 * Query-by-example lookups build their SQL with ValueObjParser from a ProcedureStepInfoOB. They
 * map the rows through TypeConvert.resultToOBArr with AttriToValProcedureStep, then fill each
 * step's bodyPartIDArray through ProBodyPartTM on the same open connection. The nuclear-medicine
 * lookups join step, procedure and modality, keep only active steps on valid modalities, and
 * append optional placeholder filters; disNuclearPSInfo turns the rows into NuclearPSInfoOB
 * objects. Every public method takes its own connection from ConnectionPool and passes it, with
 * the statement and result set, to DatabaseUtil.safeCloseAll in a finally block.
 */
package com.ge.med.catcorb.procedurestep;

import com.ge.med.catcorb.MultiPageProcedureStepInfoOBResultSet;
import com.ge.med.catcorb.NuclearPSInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.tableviewman.ProBodyPartTM;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds no instance state beyond the static logger, so one instance can serve any number of calls,
 * and calls do not affect one another.
 */
public class ProcedureStepAgent
{

    private static final Logger LOGGER = Logger.getLogger(ProcedureStepAgent.class);

    public ProcedureStepAgent()
    {
    }

    /**
     * Runs the query built from proStepOb and returns one ProcedureStepInfoOB per row, each with
     * its body-part IDs filled in. An empty result gives an empty array. A SQLException, or an
     * error from the mapping, propagates to the caller after the connection is closed.
     */
    public ProcedureStepInfoOB[] getProcedureStepArray(ProcedureStepInfoOB proStepOb)throws SQLException,IllegalAccessException,InstantiationException
    {
        ValueObjParser vop = new ValueObjParser("sel");
        // The same proStepOb both defines the query and serves below as the template that
        // resultToOBArr maps rows against. The query text runs through a plain Statement with no
        // bound parameters.
        String disSql =vop.parse(proStepOb);
        LOGGER.debug("procedurestep=="+disSql);

        Connection con = ConnectionPool.getConnection();
        Statement stmt = null ;
        ResultSet rs = null;
        ProcedureStepInfoOB[] stepOb = null;
        try{

            stmt = con.createStatement();
            rs = stmt.executeQuery(disSql);


            AttriToValProcedureStep atv = new AttriToValProcedureStep();
            // AttriToValProcedureStep supplies the column name for each field of the template
            // object.
            Object[] itemObjTem = TypeConvert.resultToOBArr(rs,proStepOb,atv);

            int len =itemObjTem.length;
            stepOb = new ProcedureStepInfoOB[len];
            ProBodyPartTM pbPTM = ProBodyPartTM.instance();
            for(int i=0;i<len;i++)
            {
                // The cast expects resultToOBArr to have produced ProcedureStepInfoOB instances;
                // any other element type would throw ClassCastException here.
                stepOb[i] = (ProcedureStepInfoOB)itemObjTem[i];
                // Each step costs one more lookup on the still-open connection, so N rows mean N
                // body-part queries. The loop must stay inside the try, because the finally block
                // closes con.
                stepOb[i].bodyPartIDArray =  pbPTM.getProcBodyPart(con,stepOb[i].procedureStepId);
            }

        }
        finally{
            DatabaseUtil.safeCloseAll(con, stmt, rs);
        }
        return stepOb;
    }

    /**
     * Lists every active step on a valid modality, optionally narrowed by ob. The LEFT JOIN keeps
     * steps that have no nuclear_procedurestep_info row; their nuclear columns come back as SQL
     * NULL, which disNuclearPSInfo turns into empty strings.
     */
    public NuclearPSInfoOB[] getNuclearPSInfoOBAll(NuclearPSInfoOB ob) throws SQLException
    {
        String sql = "SELECT ProcedureStepInfo.ProcedureStepID, ProcedureStepInfo.ProcedureStepName, "
                + "ModalityInfo.ModalityID, ModalityInfo.ModalityName, "
                + "nuclear_procedurestep_info.nuclear_collectionmode, "
                + "nuclear_procedurestep_info.nuclear_injection, "
                + "nuclear_procedurestep_info.nuclear_collimator, "
                + "nuclear_procedurestep_info.nuclear_isotope, "
                + "nuclear_procedurestep_info.nuclear_dosage, "
                + "nuclear_procedurestep_info.nuclear_medicine, "
                + " nuclear_procedurestep_info.nuclear_backup1, "
                + "nuclear_procedurestep_info.nuclear_backup2, "
                + "nuclear_procedurestep_info.nuclear_backup3, "
                + " nuclear_procedurestep_info.nuclear_backup4, "
                + "nuclear_procedurestep_info.nuclear_backup5 "
                + "FROM ProcedureStepInfo "
                + "LEFT JOIN nuclear_procedurestep_info "
                + "ON ProcedureStepInfo.ProcedureStepID=nuclear_procedurestep_info.ProcedureStepID "
                + "INNER JOIN ProcedureInfo "
                + "ON ProcedureStepInfo.ProcedureID=ProcedureInfo.ProcedureID "
                + "INNER JOIN ModalityInfo "
                + "ON ProcedureInfo.ProcedureIDType=ModalityInfo.ModalityID "
                + "WHERE ProcedureStepInfo.Status='active' AND ModalityInfo.is_valid=1";
        // values bound to the query placeholders, in order
        List<String> params = new ArrayList<String>();
        // A null ob, or one with every filter field empty, leaves the base WHERE clause unchanged
        // and returns all matching steps.
        if (ob!=null)
        {
            if (!StringTools.isEmpty(ob.psId))
            {
                sql += " AND ProcedureStepInfo.ProcedureStepID=?";
                // Each placeholder is appended together with its value, so the order in params
                // always matches the order of the question marks in sql.
                params.add(ob.psId.trim());
            }
            if (!StringTools.isEmpty(ob.modalityId))
            {
                sql += " AND ModalityInfo.ModalityID=?";
                params.add(ob.modalityId.trim());
            }
            if (!StringTools.isEmpty(ob.procedureStepName))
            {
                sql += " AND ProcedureStepInfo.ProcedureStepName like ?";
                // The name filter is a substring match: a procedureStepName of " Bone " is trimmed
                // and bound as "%Bone%".
                params.add("%" + ob.procedureStepName.trim() + "%");
            }

        }


        List<NuclearPSInfoOB> nuclearPSInfoOBs = null;
        Connection connection = ConnectionPool.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = connection.prepareStatement(sql);
            for (int i = 0; i < params.size(); i++)
            {
                // JDBC parameter indexes start at 1, hence i + 1. For example, with psId and
                // procedureStepName set but modalityId empty, index 1 gets the trimmed psId and
                // index 2 gets the wrapped name.
                stmt.setString(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();
            nuclearPSInfoOBs = disNuclearPSInfo(rs);

        } finally
        {
            DatabaseUtil.safeCloseAll(connection, stmt, rs);
        }


        // Reached only when disNuclearPSInfo returned, and that method never returns null, so the
        // list is non-null here. An exception skips this line entirely.
        return nuclearPSInfoOBs.toArray(new NuclearPSInfoOB[nuclearPSInfoOBs.size()]);
    }

    /**
     * Same optional filters as getNuclearPSInfoOBAll. Because the query starts from
     * nuclear_procedurestep_info with INNER JOINs, it returns only steps that already have a
     * nuclear parameter row.
     */
    public NuclearPSInfoOB[] getNuclearPSInfoOB(NuclearPSInfoOB ob) throws SQLException
    {
        // disNuclearPSInfo reads its columns by name, so nuclear_procedurestep_info.* must supply
        // ProcedureStepID and every nuclear_* column it reads, or getString throws SQLException.
        String sql = "SELECT ModalityInfo.ModalityName,ModalityInfo.ModalityID, ProcedureStepInfo.ProcedureStepName, nuclear_procedurestep_info.* "
                + "FROM nuclear_procedurestep_info "
                + "INNER JOIN ProcedureStepInfo "
                + "ON ProcedureStepInfo.ProcedureStepID=nuclear_procedurestep_info.ProcedureStepID "
                + "INNER JOIN ProcedureInfo "
                + "ON ProcedureStepInfo.ProcedureID=ProcedureInfo.ProcedureID "
                + "INNER JOIN ModalityInfo "
                + "ON ProcedureInfo.ProcedureIDType=ModalityInfo.ModalityID "
                + "WHERE ProcedureStepInfo.Status='active' AND ModalityInfo.is_valid=1";
        // values bound to the query placeholders, in order
        List<String> params = new ArrayList<String>();
        if (ob!=null)
        {
            if (!StringTools.isEmpty(ob.psId))
            {
                sql += " AND ProcedureStepInfo.ProcedureStepID=?";
                params.add(ob.psId.trim());
            }
            if (!StringTools.isEmpty(ob.modalityId))
            {
                sql += " AND ModalityInfo.ModalityID=?";
                params.add(ob.modalityId.trim());
            }
            if (!StringTools.isEmpty(ob.procedureStepName))
            {
                sql += " AND ProcedureStepInfo.ProcedureStepName like ?";
                params.add("%" + ob.procedureStepName.trim() + "%");
            }

        }
        Connection connection = ConnectionPool.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<NuclearPSInfoOB> nuclearList = null;
        try
        {
            stmt = connection.prepareStatement(sql);
            for (int i = 0; i < params.size(); i++)
            {
                stmt.setString(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();
            nuclearList = disNuclearPSInfo(rs);

        } finally
        {
            DatabaseUtil.safeCloseAll(connection, stmt, rs);
        }
        return nuclearList.toArray(new NuclearPSInfoOB[nuclearList.size()]);
    }

    /**
     * Runs the same query as getNuclearPSInfoOB with no filters, so it returns the same rows as
     * getNuclearPSInfoOB(null).
     */
    public NuclearPSInfoOB[] getDefaultNuclearParameter() throws SQLException
    {
        Connection connection = ConnectionPool.getConnection();
        Statement stmt = null;
        ResultSet rs = null;
        List<NuclearPSInfoOB> nuclearList = null;
        try
        {
            String sql = "SELECT ModalityInfo.ModalityName, ModalityInfo.ModalityID, ProcedureStepInfo.ProcedureStepName, nuclear_procedurestep_info.* "
                    + "FROM nuclear_procedurestep_info "
                    + "INNER JOIN ProcedureStepInfo "
                    + "ON ProcedureStepInfo.ProcedureStepID=nuclear_procedurestep_info.ProcedureStepID "
                    + "INNER JOIN ProcedureInfo "
                    + "ON ProcedureStepInfo.ProcedureID=ProcedureInfo.ProcedureID "
                    + "INNER JOIN ModalityInfo "
                    + "ON ProcedureInfo.ProcedureIDType=ModalityInfo.ModalityID "
                    + "WHERE ProcedureStepInfo.Status='active' AND ModalityInfo.is_valid=1";
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            nuclearList = disNuclearPSInfo(rs);
        } finally
        {
            DatabaseUtil.safeCloseAll(connection, stmt, rs);
        }
        return nuclearList.toArray(new NuclearPSInfoOB[nuclearList.size()]);
    }

    /**
     * Builds one NuclearPSInfoOB per remaining row by column label. It never returns null and does
     * not close rs; the caller's finally block does that.
     */
    private List<NuclearPSInfoOB> disNuclearPSInfo(ResultSet rs)
            throws SQLException
    {
        if (rs == null)
        {
            // A null result set gives an empty list, so callers can always call toArray on the
            // result.
            return new ArrayList<NuclearPSInfoOB>();
        }
        List<NuclearPSInfoOB> nuclearPSInfoOBs = new ArrayList<NuclearPSInfoOB>();
        while (rs.next())
        {
            NuclearPSInfoOB nInfoOB = new NuclearPSInfoOB();//核医学扩展类OB对象
            // Each value goes through parseString, so a SQL NULL or empty column becomes "" and
            // other values are trimmed. Fields of the returned objects are never null.
            nInfoOB.psId = parseString(rs.getString("ProcedureStepID"));
            nInfoOB.modality = parseString(rs.getString("ModalityName"));
            nInfoOB.modalityId = parseString(rs.getString("ModalityID"));
            nInfoOB.procedureStepName = parseString(rs.getString("ProcedureStepName"));
            nInfoOB.psCollectionMode = parseString(rs.getString("nuclear_collectionmode"));
            nInfoOB.psInjection = parseString(rs.getString("nuclear_injection"));
            nInfoOB.psCollimator = parseString(rs.getString("nuclear_collimator"));
            nInfoOB.psIsotope = parseString(rs.getString("nuclear_isotope"));
            nInfoOB.psDosage = parseString(rs.getString("nuclear_dosage"));
            nInfoOB.psMedecine = parseString(rs.getString("nuclear_medicine"));
            nInfoOB.psBackup1 = parseString(rs.getString("nuclear_backup1"));
            nInfoOB.psBackup2 = parseString(rs.getString("nuclear_backup2"));
            nInfoOB.psBackup3 = parseString(rs.getString("nuclear_backup3"));
            nInfoOB.psBackup4 = parseString(rs.getString("nuclear_backup4"));
            nInfoOB.psBackup5 = parseString(rs.getString("nuclear_backup5"));
            nuclearPSInfoOBs.add(nInfoOB);
        }
        return nuclearPSInfoOBs;
    }


    /**
     * Finds active steps by exact step name, procedure name and modality name, bound unchanged
     * without trimming. A null argument is bound as SQL NULL, and an equality test against NULL
     * matches no row, so that call returns an empty array. Only ProcedureStepInfo columns are
     * selected.
     */
    public ProcedureStepInfoOB[] getProcedureStepArray(String procedureStepName, String procedureName, String modalityName)
            throws SQLException, IllegalAccessException, InstantiationException
    {
        String sql = " SELECT ProcedureStepInfo.*  FROM ProcedureStepInfo "
                + "INNER JOIN ProcedureInfo ON ProcedureStepInfo.ProcedureID = "
                + "ProcedureInfo.ProcedureID INNER JOIN ModalityInfo  ON "
                + "ProcedureInfo.ProcedureIDType = ModalityInfo.ModalityID "
                + " WHERE ProcedureStepInfo.ProcedureStepName=? "
                + " AND ProcedureInfo.ProcedureName=? "
                + " AND ModalityInfo.ModalityName=? "
                + " AND ProcedureStepInfo.Status='active'";

        LOGGER.debug("procedureStepName=" + procedureStepName + ",procedureName=" + procedureName + ",modalityName=" + modalityName);

        Connection con = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        ProcedureStepInfoOB[] stepOb = null;
        try
        {
            ps = con.prepareStatement(sql);
            ps.setString(1, procedureStepName);
            ps.setString(2, procedureName);
            ps.setString(3, modalityName);

            rs = ps.executeQuery();

            AttriToValProcedureStep atv = new AttriToValProcedureStep();
            // A blank object serves only as the mapping template here; unlike the query-by-example
            // overload, it places no filter on the query.
            ProcedureStepInfoOB proStepOb = new ProcedureStepInfoOB();
            Object[] itemObjTem = TypeConvert.resultToOBArr(rs, proStepOb, atv);

            int len = itemObjTem.length;
            stepOb = new ProcedureStepInfoOB[len];
            ProBodyPartTM pbPTM = ProBodyPartTM.instance();
            for (int i = 0; i < len; i++)
            {
                stepOb[i] = (ProcedureStepInfoOB) itemObjTem[i];
                // Body parts are loaded on con before the finally block closes it, the same as in
                // the other overload.
                stepOb[i].bodyPartIDArray = pbPTM.getProcBodyPart(con, stepOb[i].procedureStepId);
            }

        } finally
        {
            DatabaseUtil.safeCloseAll(con, ps, rs);
        }
        return stepOb;
    }

    /**
     * Returns either one page of query-by-example results with the total match count, or every
     * match when paging is off.
     */
    public MultiPageProcedureStepInfoOBResultSet getMultiPageProcedureStepRs(ProcedureStepInfoOB procedureStepInfoOB,
                                                                             int currentPage,
                                                                             int pageSize
    ) throws SQLException, IllegalAccessException, InstantiationException
    {
        MultiPageProcedureStepInfoOBResultSet mpRs = new MultiPageProcedureStepInfoOBResultSet();
        int totalCount = 0;
        // Paging is off only when currentPage or pageSize is exactly -1. Other values, including 0
        // or other negatives, go to the paged SQL unchanged. For example, (2, 20) takes this
        // branch, while (-1, 20) falls through to the unpaged lookup.
        if (currentPage != -1 && pageSize != -1)
        {
            Connection con = ConnectionPool.getConnection();
            ResultSet rs = null;
            ProcedureStepInfoOB[] stepOb = null;
            Statement stmt = null;
            try
            {
                stmt = con.createStatement();
                String disSql_multiPage = getMultiPageSQL(procedureStepInfoOB, currentPage, pageSize);
                LOGGER.debug("procedurestep==" + disSql_multiPage);
                rs = stmt.executeQuery(disSql_multiPage);
                Object[] itemObjTem = TypeConvert.resultToOBArr(rs, procedureStepInfoOB, new AttriToValProcedureStep());
                // The total comes from the same statement, read after the page rows have been
                // mapped, so stmt must still be open here. countOfRecord therefore holds the
                // number of all matches, not the length of this page.
                totalCount = SqlUtil.getResultCount(stmt);
                int len = itemObjTem.length;
                stepOb = new ProcedureStepInfoOB[len];
                ProBodyPartTM pbPTM = ProBodyPartTM.instance();
                for (int i = 0; i < len; i++)
                {
                    stepOb[i] = (ProcedureStepInfoOB) itemObjTem[i];
                    stepOb[i].bodyPartIDArray = pbPTM.getProcBodyPart(con, stepOb[i].procedureStepId);
                }
            } finally
            {
                DatabaseUtil.safeCloseAll(con, stmt, rs);
            }
            mpRs.resultSet = stepOb;
            mpRs.countOfRecord = totalCount;
            LOGGER.debug("countOfRecord=" + totalCount);
            return mpRs;
        }

        // Unpaged path: it reuses the full query-by-example lookup on a separate connection, and
        // the count is simply the number of rows returned.
        mpRs.resultSet = getProcedureStepArray(procedureStepInfoOB);
        mpRs.countOfRecord = mpRs.resultSet.length;
        return mpRs;
    }

    private String parseString(String in)
    {
        // For example, " abc " becomes "abc", while null or an empty string becomes "".
        return StringTools.isEmpty(in) ? "" : in.trim();
    }

    /**
     * 根据检查项目ID, 找到检查项目所对应的设备id
     *
     * @param procedureID 检查项目id
     * @return 设备id
     */
    public int getModalityIDByProcedureID(String procedureID)
    {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try
        {
            conn = ConnectionPool.getConnection();
            // The procedure's ProcedureIDType column holds the modality ID; the other queries here
            // join it to ModalityInfo.ModalityID.
            st = conn.prepareStatement("select p.ProcedureIDType from ProcedureInfo p where p.ProcedureID = ?");
            st.setString(1, procedureID);
            rs = st.executeQuery();
            if(!rs.next())
            {
                // An unknown procedure ID gives 0, the same value used for errors below, so a
                // caller cannot tell a missing procedure from a failed query.
                return 0;
            }
            // Only the first row is read. Under JDBC, getInt returns 0 when the column is SQL
            // NULL.
            return rs.getInt(1);
        } catch (SQLException e)
        {
            LOGGER.error("Cannot find modality ID by procedure ID [" + procedureID + "] when generate default procedure step code, use '0'.", e);
            // The SQLException is logged and swallowed, so this method never throws it to the
            // caller.
            return 0;
        } finally
        {
            DatabaseUtil.safeCloseAll(conn, st, rs);
        }
    }

    /**
     * Builds the same query-by-example SQL as getProcedureStepArray, then has
     * SqlUtil.toMultiPageSQL restrict it to the requested page.
     */
    private String getMultiPageSQL(ProcedureStepInfoOB procedureStepInfoOB, int currentPage, int pageSize)
    {

        ValueObjParser vop = new ValueObjParser("sel");
        String disSql = vop.parse(procedureStepInfoOB);
        return SqlUtil.toMultiPageSQL(currentPage, pageSize, disSql);
    }
}
