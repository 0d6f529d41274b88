/*
 * Rebuilds and queries the on-disk Lucene index under ./config/index. rebuildIndex first adds the
 * words of ./config/dict.txt to the IK dictionary, then clears the index and refills it batch by
 * batch from the data loader, turning each row cell into a field named and configured by its
 * column position. search parses the page arguments, gets a Lucene query from the query analyzer,
 * opens a reader on the same directory, and returns the capped hit count, the page's exam IDs and
 * the query XML built from them. On creation the manager is wired to the data loader singleton.
 */
package com.ge.med.dragon.rispacs.fulltext;

import com.ge.med.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.wltea.analyzer.cfg.Configuration;
import org.wltea.analyzer.cfg.DefaultConfig;
import org.wltea.analyzer.dic.Dictionary;

public class FullTextSearchManager {

	private static final Logger LOGGER = Logger.getLogger(FullTextSearchManager.class);
	
	private static final String DICT_FILE = "./config/dict.txt";
	private static final String DICT_NOT_FOUND_MESSAGE = "The dictionary cannot be found";
	private static final String DICT_NOT_OPEN_MESSAGE = "The dictionary cannot be opened";
	private static final String INDEX_DIRECTORY = "./config/index";
	private static final String INDEX_FOLDER_NOT_FOUND_MESSAGE = "The index directory cannot be found";
	private static final String INDEX_FOLDER_NOT_OPEN_MESSAGE = "The index directory cannot be opened";
	private static final String CORRUPT_INDEX_ERROR_MESSAGE = "The index is corrupted";
	private static final String WRONG_PAGE_NUMBER = "The page number is wrong";
	
	private static FullTextSearchManager instance;
	
	protected IFullTextSearchDataLoader dataLoader;
	private Configuration configuration;
	
	/**
	 * Creates the manager and wires it to the loader singleton on the first call, under the class
	 * lock.
	 */
	public static FullTextSearchManager getInstance() {
		if (instance == null) {
			synchronized (FullTextSearchManager.class) {
				if (instance == null) {
					instance = new FullTextSearchManager();
					instance.setDataLoader(FullTextSearchDataLoader.getInstance());
				}
			}			
		}
		return instance;
	}

	
	private void setDataLoader(IFullTextSearchDataLoader loader) {
		this.dataLoader = loader;
	}

	/**
	 * Adds the dictionary words before indexing starts; a missing dictionary is logged and
	 * indexing still runs.
	 */
	public void rebuildIndex() {
		loadDictionary();
		buildIndex();
	}

	private void loadDictionary() {
		configuration = DefaultConfig.getInstance();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(DICT_FILE)));
			String word = reader.readLine();
			List<String> words = new ArrayList<String>();

			// Each line of the file is one word, blank lines included.
			while (word != null){
				words.add(word);
				word = reader.readLine();
			}
			// getExtDictionarys() names dictionary files and is a new list on each call; the words
			// take effect only in IK's dictionary itself.
			Dictionary.initial(configuration).addWords(words);
		} catch (FileNotFoundException e) {
			LOGGER.error(DICT_NOT_FOUND_MESSAGE, e);
		} catch (IOException e) {
			LOGGER.error(DICT_NOT_OPEN_MESSAGE, e);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		
	}
	
	private void buildIndex() {
		IndexWriter indexWriter = null;
		try {
			File indexDirectory = new File(INDEX_DIRECTORY);
			Analyzer analyzer = new IKAnalyzer();
			IndexWriterConfig writerConfig = new IndexWriterConfig(Version.LUCENE_35, analyzer);
			indexWriter = new IndexWriter(FSDirectory.open(indexDirectory), writerConfig);
			
			// Clears the old documents, so the index is fully replaced rather than appended to.
			indexWriter.deleteAll();// Delete all existing indexes
			// The first hasMore opens the loader's scan; each batch holds up to the loader's batch
			// size of rows.
			while (dataLoader.hasMore()) {
				String[][] data = dataLoader.loadNextBatch();
				for (int i = 0; i < data.length; i++) {
					Document document = new Document();
					String[] row = data[i];
					// Cell j gets the name, store mode, index mode and boost of configuration j,
					// so a row of 6 cells becomes a document of 6 fields.
					for (int j = 0; j < row.length; j++) {
						Field field = new Field(dataLoader.getFieldName(j), row[j], dataLoader.isStore(j),
								dataLoader.isIndex(j));
						field.setBoost(dataLoader.getFieldBoost(j));
						document.add(field);
					}
					indexWriter.addDocument(document);
				}
			}
		} catch (FileNotFoundException e) {
			LOGGER.error(INDEX_FOLDER_NOT_FOUND_MESSAGE, e);
		} catch (IOException e) {
			LOGGER.error(INDEX_FOLDER_NOT_OPEN_MESSAGE, e);
		} finally {
			try {
				indexWriter.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
			dataLoader.reset();
		}
	}

	/**
	 * Both page arguments must parse as positive integers; if they don't, or if there is no query
	 * or the index cannot be opened, the result keeps count 0 and an empty XML string.
	 */
	public FullTextSearchResult search(String xmlcond, String pageNum, String countPerPage) {
		FullTextSearchResult result = new FullTextSearchResult();
		result.setRecordCount(0);
		result.setDbQueryCondXML("");

		int pageNumber;
		int countPerPageNumber;
		try {
			pageNumber = new Integer(pageNum);
			countPerPageNumber = new Integer(countPerPage);
		} catch (NumberFormatException e) {
			LOGGER.error(e, e);
			return result;
		}
		
		if (countPerPageNumber <= 0 || pageNumber <= 0) {
			LOGGER.error(WRONG_PAGE_NUMBER);
			return result;
		}
		
		// Fetches enough top hits to cover the requested page: page 3 of 20 asks for 60 and reads
		// hits 40 to 59.
		int totalNumbers = pageNumber * countPerPageNumber;
		
		Query query = getFullTextSearchAnalyzer().translateQueryCondition(xmlcond);
		if (query == null) {
			return result;
		}
		
		IndexReader reader = null;
		try {
			reader = IndexReader.open(FSDirectory.open(new File(INDEX_DIRECTORY)));
		} catch (CorruptIndexException e) {
			LOGGER.error(CORRUPT_INDEX_ERROR_MESSAGE, e);
			return result;
		} catch (IOException e) {
			LOGGER.error(INDEX_FOLDER_NOT_OPEN_MESSAGE, e);
			return result;
		}
		// A fresh searcher is opened on every call, kept local so concurrent searches do not share
		// it; it and its reader are closed once the search ends.
		IndexSearcher searcher = new IndexSearcher(reader);
		if (searcher != null) {
			try {
				TopDocs results = searcher.search(query, totalNumbers);
				
				List<Integer> examIDs = new ArrayList<Integer>();
	            int totalHits = results.totalHits;
	            int maxResultCount = getMaxResultCount();
	            int recordCount;
	            // The smaller of the hit total and the configured cap, so pages past the cap come
	            // back empty.
	            if (maxResultCount >= totalHits) {
	            	recordCount = totalHits;
	            } else {
	            	recordCount = maxResultCount;
	            }
	            
	            for (int i = 0; i < countPerPageNumber; i++) {
	            	// With 45 hits and a cap of 1000, page 3 of 20 reads indexes 40 to 44 and
	            	// stops; each index stays below both totalHits and totalNumbers, so scoreDocs
	            	// holds it.
	            	int indexNumber = i + (pageNumber - 1) * countPerPageNumber;
	            	if ( indexNumber >= recordCount) {
	            		break;
	            	}
	            	Document document = searcher.doc(results.scoreDocs[indexNumber].doc);
	            	// document.get returns values only for stored fields, so this column has to be
	            	// stored in the index.
	            	String examID = document.get("e:WAIT,0004");
	            	examIDs.add(Integer.parseInt(examID));
	            }
	            
	            result.setRecordCount(recordCount);
	            // An empty page yields null XML, since createDBQueryXML returns null when there
	            // are no IDs.
	            result.setDbQueryCondXML(FullTextManagerUtils.createDBQueryXML(examIDs));
	            result.setExamIDs(examIDs);
			} catch (IOException e) {
				LOGGER.error(e, e);
			} finally {
				try {
					searcher.close();
					reader.close();
				} catch (IOException e) {
					LOGGER.error(e, e);
				}
			}
		}
		
		return result;
	}


	protected FullTextSearchQueryAnalyzer getFullTextSearchAnalyzer() {
		return FullTextSearchQueryAnalyzer.getInstance();
	}


	/**
	 * Reads FullTextSearchMaxResultCount from the global settings; any value that does not parse,
	 * null included, falls back to 1000.
	 */
	protected int getMaxResultCount() {
		String maxResultCountString = ConfigUtil.getGlobalPropertyValue("FullTextSearchMaxResultCount");
		int maxResultCount;
		try {
			maxResultCount = Integer.parseInt(maxResultCountString);
		} catch (NumberFormatException e) {
			LOGGER.error(e, e);
			maxResultCount = 1000;
		}
		return maxResultCount;
	}
	
}
