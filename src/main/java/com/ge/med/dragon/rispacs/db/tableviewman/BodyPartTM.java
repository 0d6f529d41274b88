package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.catcorb.BodyPartOB;
import com.ge.med.catcorb.bodypart.AttriToValBodyPart;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Data access for BodyPartLookup. It is a lazily created singleton, and its messages are loaded
 * from the Messages bundle when the class is initialized.
 */
public final class BodyPartTM extends TVMbase
{
    private final static String SERVER_ERROR = Messages.getString("ServerError");

    private final static String ERROR_EXIST_PROCEDURESTEP = Messages
            .getString("BodyPartTM.ErrorExistProcedurestep");

    private final static String DELETE_ROWCOUNT_ERROR = Messages.getString("BodyPartTM.DeleteRowCountError");
    
    private final static String UPDATE_ROWCOUNT_ERROR = Messages.getString("BodyPartTM.UpdateRowCountError");
    
    private final static String BODY_PART_DESC_DUPLICATE = Messages
            .getString("BodyPartTM.BodyPartDescDuplicate");
    
    private final static String BODY_PART_NAME_DUPLICATE = Messages
            .getString("BodyPartTM.BodyPartNameDuplicate");
    
    private final static String INSERT_ROWCOUNT_ERROR = Messages.getString("BodyPartTM.InsertRowCountError");

    private static final Logger LOGGER = Logger.getLogger(BodyPartTM.class);

    private BodyPartTM()
    {
    }

    private static BodyPartTM inst = null;

    /**
     * Get the shared BodyPartTM instance, creating it on first use.
     *
     * @return the BodyPartTM instance
     */
    public static synchronized BodyPartTM instance()
    {
        if (inst == null)
        {
            inst = new BodyPartTM();
            inst.setTableName("BodyPartLookup");
        }
        return inst;
    }

    /**
     * get the Body Part Information.
     * 
     * @param con
     *            Database Connection.
     * 
     * @return all the Body Part Information.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     * @throws CEException
     */
    public BodyPartOB[] getBodyPart(Connection con)
        throws SQLException, CEException
    {

        String sql = "select * from BodyPartLookup order by BodyPartName";
        LOGGER.debug("SQL is: " + sql);
        ResultSet rs = null;
        BodyPartOB[] bodyPartOb = null;
        // This is a prototype object that tells TypeConvert which type to build for each row.
        BodyPartOB bpo = new BodyPartOB();
        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement(sql);
            rs = stmt.executeQuery();
            AttriToValBodyPart atv = new AttriToValBodyPart();
            Object[] itemObjTem = TypeConvert.resultToOBArr(rs, bpo, atv);

            int len = itemObjTem.length;
            bodyPartOb = new BodyPartOB[len];
            for (int i = 0; i < len; i++)
            {
                bodyPartOb[i] = (BodyPartOB)itemObjTem[i];
            }
        }
        catch (SQLException e)
        {
            // The SQLException is rethrown with only the original's toString text, so its SQL
            // state and cause are not carried over.
            throw new SQLException(e.toString());
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(SERVER_ERROR);
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
        return bodyPartOb;
    }

    /**
     * create a new Body Part Information.
     * 
     * @param bpo
     *            BodyPartOB.
     * @param con
     *            Database Connection.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     * @throws CEException
     */
    public void createBodyPart(BodyPartOB bpo, Connection con)
        throws CEException, SQLException
    {
        PreparedStatement stmt = null;
        String sql = "insert into BodyPartLookup (BodyPartName,BodyPartDesc) values(?,?)";
        // An empty or null id lets the database assign the key. Otherwise the given id is parsed
        // as an int and inserted explicitly, and a non-numeric id throws NumberFormatException.
        boolean hasId = bpo.id != null && !bpo.id.equals("");
        if (hasId)
        {
            sql = "insert into BodyPartLookup (BodyPartID ,BodyPartName, BodyPartDesc) values(?,?,?)";
        }
        LOGGER.debug("insert bodypart--" + sql);
        try
        {
			stmt = con.prepareStatement(sql);
            // The running index keeps the name and description bound to the right placeholders
            // whether or not the id column is present.
            int index = 1;
            if (hasId)
            {
                stmt.setInt(index++, Integer.valueOf(bpo.id));
            }
            stmt.setString(index++, bpo.name);
            stmt.setString(index, bpo.description);
            // Exactly one affected row counts as success. Any other count is logged and reported
            // as a server error.
            if (stmt.executeUpdate() != 1)
            {
                LOGGER.error(INSERT_ROWCOUNT_ERROR);
                throw new CEException(SERVER_ERROR);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * update the Body Part Information.
     * 
     * @param bpo
     *            BodyPartOB.
     * @param con
     *            Database Connection.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     * @throws CEException
     */
    public void updateBodyPart(BodyPartOB bpo, Connection con)
        throws CEException, SQLException
    {
        PreparedStatement stmt = null;
        String sql = "update BodyPartLookup set BodyPartName=?, BodyPartDesc=? where BodyPartID=?";
        LOGGER
                .debug("update bodypart--update BodyPartLookup set BodyPartName=?, BodyPartDesc=? where BodyPartID=?");
        try
        {
            stmt =
                    con.prepareStatement("update BodyPartLookup set BodyPartName=?, BodyPartDesc=? where BodyPartID=?");
            // The values are stored raw, as in createBodyPart, so the duplicate checks compare
            // against what this method writes.
            stmt.setString(1, bpo.name);
            stmt.setString(2, bpo.description);
            // bpo.id must be a numeric string. A null or non-numeric id throws before the update
            // runs.
            stmt.setInt(3, Integer.valueOf(bpo.id));
            if (stmt.executeUpdate() != 1)
            {
                LOGGER.error(UPDATE_ROWCOUNT_ERROR);
                throw new CEException(SERVER_ERROR);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * delete a specified Body Part Information.
     * 
     * @param bpo
     *            BodyPartOB.
     * @param con
     *            Database Connection.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     * @throws CEException
     */
    public void delBodyPart(BodyPartOB bpo, Connection con)
        throws CEException, SQLException
    {
        String sql;
        PreparedStatement stmt = null;
        sql = "delete from BodyPartLookup where BodyPartID=?";
        LOGGER.debug("delete bodypart--delete from BodyPartLookup where BodyPartID=?");
        try
        {
            stmt = con.prepareStatement("delete from BodyPartLookup where BodyPartID=?");
            stmt.setInt(1, Integer.valueOf(bpo.id));
            // Zero rows, meaning the part is already gone, is treated as an error and not as
            // success.
            if (stmt.executeUpdate() != 1)
            {
            	LOGGER.error(DELETE_ROWCOUNT_ERROR);
                throw new CEException(SERVER_ERROR);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * check if the specified name is redundant.
     * 
     * @param con
     *            Database Connection.
     * @param name
     *            String.
     * @param id
     *            String.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     * @throws CEException
     *             if the specified name is redundant.
     */
    public void checkNameRedundance(Connection con, String name, String id)
        throws CEException, SQLException
    {
        // Excluding the row's own ID lets a body part keep its current name when it is edited.
        String sql = "select * from BodyPartLookup where BodyPartName=? and  BodyPartID !=?";
        LOGGER.debug("select * from BodyPartLookup where BodyPartName=? and  BodyPartID !=?");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt =
                    con.prepareStatement("select * from BodyPartLookup where BodyPartName=? and  BodyPartID !=?");
            stmt.setString(1, name);
            // id must parse as an int. A caller checking a new record needs to pass an ID that no
            // row uses.
            stmt.setInt(2, Integer.valueOf(id));
            rs = stmt.executeQuery();
            if (rs.next())
            {
                throw new CEException(BODY_PART_NAME_DUPLICATE);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * check if the specified description is redundant.
     * 
     * @param con
     *            Database Connection.
     * @param desc
     *            String.
     * @param id
     *            String.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     * @throws CEException
     *             if the specified description is redundant.
     */
    public void checkDescRedundance(Connection con, String desc, String id)
        throws CEException, SQLException
    {
        String sql = "select * from BodyPartLookup where BodyPartDesc=? and BodyPartID !=?";
        LOGGER.debug("select * from BodyPartLookup where BodyPartDesc=? and BodyPartID !=?");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt =
                    con.prepareStatement("select * from BodyPartLookup where BodyPartDesc=? and BodyPartID !=?");
            stmt.setString(1, desc);
            stmt.setInt(2, Integer.valueOf(id));
            rs = stmt.executeQuery();
            if (rs.next())
            {
                throw new CEException(BODY_PART_DESC_DUPLICATE);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * check if exist procedure step in the Body Part.
     * 
     * @param con
     *            Database Connection.
     * @param id
     *            String.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     * @throws CEException
     *             if a procedure step references the Body Part.
     */
    public void checkExistProcStep(Connection con, String id)
        throws SQLException, CEException
    {
        String sql = "select * from ProcBodyPart where BodyPartID=?";
        LOGGER.debug("select * from ProcBodyPart where BodyPartID=?");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = con.prepareStatement("select * from ProcBodyPart where BodyPartID=?");
            // The id is escaped before it is parsed, so it must still be numeric after escaping.
            stmt.setInt(1, Integer.valueOf(L10NBean.escapeForSql(id)));
            rs = stmt.executeQuery();
            if (rs.next())
            {
                // Deletion is refused while any ProcBodyPart row still references this body part.
                throw new CEException(ERROR_EXIST_PROCEDURESTEP);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * get Body Part Description with a specified id.
     * 
     * @param id
     *            String.
     * 
     * @return Body Part Description in String.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     */
    public String getDescById(String id)
        throws SQLException
    {
        // This method, unlike the others, takes its own pooled connection and closes it, so it
        // never joins a caller's transaction.
        String sql = "select BodyPartDesc from BodyPartLookup where BodyPartID=?";
        LOGGER.debug("select BodyPartDesc from BodyPartLookup where BodyPartID=?");
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet re = null;
        String bodyPartDesc = null;
        try
        {
            connection = ConnectionPool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setInt(1, Integer.valueOf(id));

            re = statement.executeQuery();
            if (re.next())
            {
                bodyPartDesc = re.getString("BodyPartDesc");
            }
            // Returns null when no body part has this ID.
            return bodyPartDesc;
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(statement);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * check if the name of the Body Part is exist.
     * 
     * @param con
     *            Database Connection.
     * @param name
     *            String.
     * 
     * @throws SQLException
     *             if get data from database error.
     * @throws CEException
     *             if exist such name in Body Part table.
     */
    public void assertNameDoesNotExist(Connection con, String name)
        throws CEException, SQLException
    {
        // Used for new records, so every existing row counts as a duplicate. Compare
        // checkNameRedundance, which skips the row being edited.
        String sql = "select * from BodyPartLookup where BodyPartName=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = con.prepareStatement(sql);
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            if (rs.next())
                throw new CEException(BODY_PART_NAME_DUPLICATE);
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * check if the description of the Body Part is exist.
     * 
     * @param con
     *            Database Connection.
     * @param description
     *            String.
     * 
     * @throws SQLException
     *             if get data from database error.
     * @throws CEException
     *             if exist such description in Body Part table.
     */
    public void assertDescriptionDoesNotExist(Connection con, String description)
        throws SQLException, CEException
    {
        String sql = "select * from BodyPartLookup where BodyPartDesc=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = con.prepareStatement(sql);
            stmt.setString(1, description);
            rs = stmt.executeQuery();
            if (rs.next())
                throw new CEException(BODY_PART_DESC_DUPLICATE);
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }
}
