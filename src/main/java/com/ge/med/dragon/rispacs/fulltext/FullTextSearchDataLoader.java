/*
 * Supplies the rows and per-column Lucene settings used to rebuild the index. On construction it
 * asks the FullTextSearchMgmt service for the configured fields, maps each one to a
 * FieldConfiguration, and appends the FirstSentence configuration last. hasMore starts the DAO
 * scan with the configured tags as columns, loadNextBatch pulls rows and adds each row's diagnosis
 * first line as the final cell, and reset lets the next rebuild start over. Cell j of every row is
 * described by configuration j.
 */
package com.ge.med.dragon.rispacs.fulltext;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.fulltextsearch.FullTextSearchFieldInfo;
import com.ge.med.dragon.rispacs.fulltextsearch.FullTextSearchMgmtOperations;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Field;

public class FullTextSearchDataLoader implements IFullTextSearchDataLoader{

	private static final Logger LOGGER = Logger
			.getLogger(FullTextSearchDataLoader.class);

	/**
	 * Number of rows requested from the DAO in each loadNextBatch call.
	 */
	protected static int batchSize = 10000;

	private static final short FULLTEXTSEARCH_TYPE = 1;

	private static IFullTextSearchDataLoader instance;

	/**
	 * Either empty, when the service call failed, or the service fields followed by FirstSentence.
	 */
	protected List<FieldConfiguration> configurations;

	private FullTextSearchDAO searchDAO;

	private String[] tags;

	private int maxRow = -1;

	protected FullTextSearchDataLoader() {
		initializeConfigurations();
		searchDAO = new FullTextSearchDAO();
	}

	@Override
	public List<FieldConfiguration> getConfigurations() {
		return configurations;
	}

	protected void initializeConfigurations() {
		configurations = new ArrayList<FieldConfiguration>();

		try {
			FullTextSearchFieldInfo[] fullTextSearchFields = getFullTextSearchConfigureManager()
					.disFullTextSearchFields(new FullTextSearchFieldInfo());
			for (FullTextSearchFieldInfo fullTextSearchFieldInfo : fullTextSearchFields) {
				FieldConfiguration configuration = translateFieldConfiguration(fullTextSearchFieldInfo);
				configurations.add(configuration);
			}
			// Added only after the service call succeeds, with boost 10 against the boost of 1
			// that service fields get.
			configurations.add(new FieldConfiguration(
					FullTextSearchConstants.FIRST_SENTENCE, Field.Store.NO,
					Field.Index.ANALYZED, 10.0f));
		} catch (ServException e) {
			LOGGER.warn(e.getMessage(), e);
		}
	}

	private FieldConfiguration translateFieldConfiguration(
			FullTextSearchFieldInfo fullTextSearchFieldInfo) {
		String fieldName = fullTextSearchFieldInfo.fieldTag;
		short fieldType = fullTextSearchFieldInfo.fieldType;
		Field.Store store;
		Field.Index index;

		// Type 1 fields are tokenized but not stored, so they can be searched but not read back;
		// any other type is stored verbatim and matches only as a whole value.
		if (fieldType == FULLTEXTSEARCH_TYPE) {
			store = Field.Store.NO;
			index = Field.Index.ANALYZED;
		} else {
			store = Field.Store.YES;
			index = Field.Index.NOT_ANALYZED;
		}

		return new FieldConfiguration(fieldName, store, index, 1.0f);
	}

	FullTextSearchMgmtOperations getFullTextSearchConfigureManager() {
		return (FullTextSearchMgmtOperations) ServiceFactory
				.getService("FullTextSearchMgmt");
	}

	/**
	 * Creates the shared loader lazily on the first call; FullTextSearchManager.getInstance calls
	 * this inside its synchronized block.
	 */
	public static IFullTextSearchDataLoader getInstance() {
		if (instance == null) {
			instance = new FullTextSearchDataLoader();
		}
		return instance;
	}

	@Override
	public float getFieldBoost(int fieldIndex) {
		return configurations.get(fieldIndex).getFieldBoost();
	}

	@Override
	public String getFieldName(int fieldIndex) {
		return configurations.get(fieldIndex).getFieldName();
	}

	/**
	 * The first call after construction or reset starts the query and reports whether it opened;
	 * later calls report whether rows remain. maxRow serves only as this started flag. Fields
	 * that failed to load are loaded again first; while they cannot be, there is nothing to read.
	 */
	@Override
	public boolean hasMore() {
		if (maxRow == -1) {
			maxRow = 0;
			if (configurations.isEmpty()) {
				initializeConfigurations();
			}
			// A failed start is not retried until reset: maxRow is already 0, so later calls read
			// the DAO flag, which is false then.
			return !configurations.isEmpty() && searchDAO.initializeResultSet(getTags());
		} else {
			return searchDAO.hasMore();
		}

	}

	/**
	 * Cached on first use and not rebuilt by reset.
	 */
	private String[] getTags() {
		if (tags == null) {
			// size() - 1 skips the trailing FirstSentence configuration; hasMore calls this only
			// once the list holds it.
			tags = new String[configurations.size() - 1];
			for (int i = 0; i < tags.length; i++) {
				tags[i] = configurations.get(i).getFieldName();
			}
		}
		return tags;
	}

	protected SearchEngineerOperations getSearchEngineer() {
		return (SearchEngineerOperations) ServiceFactory
				.getService("SearchEngineer");
	}

	@Override
	public Field.Index isIndex(int fieldIndex) {
		return configurations.get(fieldIndex).getIndex();
	}

	@Override
	public Field.Store isStore(int fieldIndex) {
		return configurations.get(fieldIndex).getStore();
	}

	/**
	 * return data in each row with a first sentence of diagnosis
	 */
	@Override
	public String[][] loadNextBatch() {
		// A DAO row of 5 cells becomes 6, with the sixth holding the first line of the diagnosis
		// cell; getFieldIndexbyColunName finds that cell by its configured name.
		String[][] result = searchDAO.loadNextBatch(batchSize);

		int length = result.length;
		int diagnosisIndex = getFieldIndexbyColunName("r:WAIT,0139");
		String[][] handledResult = new String[length][];
		for (int i = 0; i < length; i++) {
			String[] originalRow = result[i];
			String[] row = new String[originalRow.length + 1];
			System.arraycopy(originalRow, 0, row, 0, originalRow.length);
			row[row.length - 1] = FullTextManagerUtils
					.getFirstSentence(originalRow[diagnosisIndex]);
			handledResult[i] = row;
		}

		return handledResult;
	}

	@Override
	public void reset() {
		// Setting -1 makes the next hasMore open a fresh scan; the DAO reset closes any scan that
		// stopped early.
		maxRow = -1;
		searchDAO.reset();
	}

	/**
	 * Linear search over configuration names; returns -1 when no configuration has the name.
	 */
	private int getFieldIndexbyColunName(String column) {
		for (int i = 0; i < configurations.size(); i++) {
			if (getFieldName(i).equals(column)) {
				return i;
			}
		}
		return -1;
	}

}
