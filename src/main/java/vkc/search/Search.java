/*
 * Maintains a Lucene full-text index of documents, plus a key base of stemmed terms with summed
 * weights, and runs searches over both. Each writer opens a fresh IndexWriter and then drops the
 * shared IndexSearcher. If searches are still running, it sets closeSearcher instead, and the last
 * searchFinished closes the searcher. Readers call startSearch, open the shared searcher lazily,
 * and use the count that startSearch raises and searchFinished lowers to decide when closing is
 * allowed. Term vectors of the contents field feed the key base and the whatsRelated queries. As a
 * Quartz job the class also runs scheduled index optimization and the delayed saving of the key
 * base to the KeyBase file.
 */
package vkc.search;

import cern.colt.map.OpenIntDoubleHashMap;
import cern.colt.map.OpenIntIntHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

import vkc.analyse.Analyser;
import vkc.analyse.Analyser_de;
import vkc.analyse.Analyser_es;
import vkc.analyse.Analyser_gb;
import vkc.analyse.PorterStemmer;
import vkc.analyse.SearchAnalyzer;
import vkc.analyse.TdfAnalyzer;
import vkc.db.entities.VKCAddAttribute;
import vkc.db.entities.VKCAdditionalDocumentFormat;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCDynaAttribute;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCAddAttributeSerializer;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.util.CategoryUtils;
import vkc.util.DateUtils;
import vkc.util.DocumentUtils;
import vkc.util.FileUtils;
import vkc.util.StringIntHashMap;
import vkc.util.StringUtils;
import vkc.util.VKCStringUtils;
import vkc.view.WebShare;

/**
 * Quartz creates an instance for each firing to call execute, but all state and the other methods
 * are static, so every firing and every caller share one index, searcher and key base.
 */
public final class Search implements Job {

    /**
     * Document type id of the additional format whose archived text createDocument indexes as the
     * contents field.
     */
    public static final Integer TDF_FORMAT = new Integer(10);

    /**
     * When true, adds progress logging and console output of queries; nothing in this class
     * assigns it after its declaration.
     */
    private static boolean debug = false;

    /**
     * Set by a writer that changed the index while searches were running; the searchFinished that
     * brings the count to zero then closes the searchers and clears it.
     */
    private static boolean closeSearcher = false;
    /**
     * Number of running searches, raised by startSearch and lowered by searchFinished; writers
     * close the searchers directly only when it reads zero.
     */
    private static Integer searcherInUse = new Integer(0);
    /**
     * Guards searcherInUse, which is replaced on every change and so cannot serve as its own lock.
     */
    private static final Object searcherInUseLock = new Object();

    /**
     * isIndexToOld compares this against the gap between the last index change and the searcher's
     * creation.
     */
    private static final long MAX_INDEX_AGE_ALLOWED = 300000L; //5 min

    /**
     * Set by init and opened by every writer, reader and searcher here, so init must run first;
     * the KeyBase file lives inside this directory.
     */
    static File indexDir = null;

    /**
     * Opened lazily by the first read that finds it null, and replaced only after being closed and
     * set to null.
     */
    private static IndexSearcher searcher = null;
    /**
     * Stamped whenever the shared searcher is opened, so isIndexToOld can measure from that
     * moment.
     */
    private static Date searcherCreated = null;
    /**
     * This class only closes and clears this searcher, alongside the shared one, whenever the
     * index changes.
     */
    static IndexSearcher classificationSearcher = null;
    static Date classificationSearcherCreated = null;

    /**
     * Time of the latest index change by addDocuments, addDocument or removeDocument.
     */
    private static Date indexModified = null;

    /**
     * Lock held by addDocuments, addDocument and removeDocument, so their writes and the searcher
     * reset after each do not overlap.
     */
    static Object semaphor = new Object();

    /**
     * Applied to each IndexWriter opened here. The field length caps how many terms Lucene indexes
     * per field, so text past the first 45000 terms of a field is not searchable.
     */
    public static int MERGE_FACTOR = 5;
    public static int MAX_FIELD_LENGTH = 45000;

    /**
     * Stemmers used by stemmKey; each is a single instance shared by all threads that call it.
     */
    private static final PorterStemmer porterStemmer = new PorterStemmer();
    private static final NNVKCGermanStemmer germanStemmer = new NNVKCGermanStemmer();
    /**
     * Tokenizes documents at indexing time and is cast to TdfAnalyzer to read the analyser chosen
     * for a document, so it must stay a TdfAnalyzer.
     */
    private static Analyzer globalAnalyzer;
    /**
     * Analyzes user queries in search and parseSearchQuerySyntax.
     */
    private static Analyzer searchAnalyzer;

    /**
     * When false, stemmKey only lowercases keys; nothing in this class sets it to false.
     */
    static boolean keyStemming = true;

    /**
     * Maps each stemmed key to its id. getKeyIndex and removeFromKeyBase treat a looked-up 0 as
     * absent, which is why ids start at 1.
     */
    private static StringIntHashMap keyIdBase = new StringIntHashMap(10000, 0.3, 0);
    /**
     * True while the key base holds changes not yet written to the KeyBase file.
     */
    private static boolean keyBaseModified = false;
    /**
     * Maps each key id to the sum of its weights over the indexed documents; each weight is the
     * term's share of one document's total term count.
     */
    public static OpenIntDoubleHashMap idFreqBase = new OpenIntDoubleHashMap(10000);
    /**
     * Highest id handed out so far. Ids of removed keys are not reused, so this can exceed the
     * number of keys.
     */
    static int keyBaseSize = 0;

    /**
     * Read from the system parameter INDEX/OptimizationPeriod, default 60, and compared on each
     * job run to detect a change.
     */
    private static int optimizationPeriod; // in min

    static {
	//raise maximum query terms to the java max integer
	try {
	    // Lifts the clause limit so whatsRelated, which adds one clause per distinct term of a
	    // document, and broad multi-field queries do not fail on Lucene's default limit of 1024
	    // clauses.
	    BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
	} catch(Throwable e) {
	}
	
	// Both analyzers are built once in this static block and shared by all indexing and query
	// parsing.
	globalAnalyzer = new TdfAnalyzer();
	searchAnalyzer = new SearchAnalyzer();
    }

    /**
     * Fields every parsed query is matched against. The query-building methods also append one
     * adddocattrId_<attrId> field for each additional attribute.
     */
    private static final String[] searchFields = {"name", "keywords", "title", "description", "authorname",
						 "contents", "documentId", "dynaattributenames", "dynaattributevalues",
						 "docClassId", "docStatusId", "creationDate"};


    /**
     * When the KeyBase file exists and create is false, it optimizes the existing index and reads
     * the key base back. Otherwise it rebuilds the whole index from the database, which also
     * refills the key base as documents are added. Errors are logged, not thrown, and the
     * optimization job is scheduled in either case.
     */
    public static final void init(String searchIndexDir, boolean create) {
        indexDir = new File(searchIndexDir);
        try {
            File vkcIndex = new File(indexDir, "KeyBase");
            if (vkcIndex.exists() && !create) {
		IndexWriter writer = new IndexWriter(indexDir, globalAnalyzer, false);
		writer.setMergeFactor(MERGE_FACTOR);
		writer.setMaxFieldLength(MAX_FIELD_LENGTH);
		try {
		    writer.optimize();
		} finally {
		    writer.close();
		}
                loadKeyBase();
            } else {
		rebuildIndex();
            }
        } catch (Exception e) {
            VKCLogManager.errorLog(Search.class, "", e.getMessage(), e);
        }
	// scheduling of regular index optimization
	try {
	    // The optimization job first runs 5 s after init and then repeats every optimizationPeriod
	    // minutes; the default 60 gives 60*60*1000 = 3600000 ms. The long literal keeps the
	    // product from overflowing int. Scheduling errors, such as a job already registered, are
	    // swallowed.
	    JobDetail indexingJob = new JobDetail("INDEX_OPTIMIZATION", "DEFAULT", Search.class);
	    optimizationPeriod = VKCSysParameterSerializer.retrieveIntValue("INDEX", "OptimizationPeriod", 60);
	    SimpleTrigger optimizationTrigger = new SimpleTrigger(
	    "INDEX_OPTIMIZATION_TRIGGER", "DEFAULT", new Date(System.currentTimeMillis() + 5000),
	    null, SimpleTrigger.REPEAT_INDEFINITELY, optimizationPeriod*60*1000L);
	    WebShare.scheduler.scheduleJob(indexingJob, optimizationTrigger);
	    VKCLogManager.infoLog(WebShare.class, indexingJob.getName() + " scheduled with repeat interval: "
	    + DateUtils.formatDuration(optimizationTrigger.getRepeatInterval()));
	} catch (Exception e) {
	}
    }
    
    /**
     * Discards the index and builds it again from every document id the database returns. Both
     * searchers are closed first, so no cached searcher refers to the erased files.
     */
    public static final void rebuildIndex() throws IOException {
        
        // A searcher that fails to close is dropped anyway, so the next read opens a new one.
        if (searcher != null) {
	    try {
		searcher.close();
	    } catch (IOException e) {
		searcher = null;
	    }
	    searcher = null;
        }
        if (classificationSearcher != null) {
	    try {
		classificationSearcher.close();
	    } catch (IOException e) {
		classificationSearcher = null;
	    }
	    classificationSearcher = null;
        }

        // The count is reset because the searchers it counted are now closed; extra searchFinished
        // calls from those searches are clamped at zero.
        synchronized (searcherInUseLock) {
            searcherInUse = new Integer(0);
        }

        IndexWriter writer = null;

        if (indexDir.exists()) {
            try {
                // With create set to true, this Lucene call erases the directory's existing
                // contents.
                FSDirectory.getDirectory(indexDir, true);
            } catch (IOException e) {

            }
        }
        
        VKCLogManager.infoLog(Search.class, "creating new index in directory '"+indexDir+"'");
        // Creating a writer with create true and closing it at once leaves an empty index, which
        // addDocuments then opens with create false.
        writer = new IndexWriter(indexDir, globalAnalyzer, true);
	writer.setMergeFactor(MERGE_FACTOR);
	writer.setMaxFieldLength(MAX_FIELD_LENGTH);
        writer.close();
        try {
            // A failure while fetching the ids is logged, and the index stays empty.
            Collection docs = VKCDocumentSerializer.getAllDocumentIds();
            addDocuments(docs);
        } catch (Exception ex) {
            VKCLogManager.errorLog(Search.class, "", "Adding documents failed!", ex);
        }
    }
    
    /**
     * Adds each document in docs, a collection of Integer ids, through one writer that is
     * optimized at the end. For each indexed document it records the language pack id the analyser
     * settled on, and stores that id in the database when it differs. After the writer closes it
     * resets the searchers, and only then adds each document's terms to the key base.
     */
    private static final void addDocuments(Collection docs) {
	 synchronized (semaphor) {
            IndexWriter writer = null;
	    // Holds each indexed document's language pack id by document id, because the key base
	    // update runs only after all documents are written.
	    OpenIntIntHashMap docLangIds = new OpenIntIntHashMap(docs.size());
	    int currDocLangId = -1;
            try {
                writer = new IndexWriter(indexDir, globalAnalyzer, false);
                writer.setMergeFactor(MERGE_FACTOR);
                writer.setMaxFieldLength(MAX_FIELD_LENGTH);
                
                Iterator it = docs.iterator();
		Analyser analyser;
		VKCDocument actDoc;
                while (it.hasNext()) {
                    Integer actID = (Integer) it.next();
                    actDoc = VKCDocumentSerializer.retrieveDocument(actID);
		    ((TdfAnalyzer)globalAnalyzer).setAnalyser(null);
		    Document doc = createDocument(actDoc);
                    if (doc != null) {
                        writer.addDocument(doc);
			// Analysis happens inside writer.addDocument, so the analyser is read only after that
			// call.
			analyser = ((TdfAnalyzer)globalAnalyzer).getAnalyser();
			if (analyser != null) {
			    currDocLangId = analyser.getLangPackId();
			    // The database is written only when the detected id differs from the stored one.
			    if (currDocLangId != actDoc.getLangPackId().intValue()) {
				actDoc.setLangPackId(analyser.getLangPackId());
				VKCDocumentSerializer.updateLangPackId(actDoc);
			    }
			} else {
			    // With no analyser the language is recorded as 0, which stemmKey handles with
			    // Porter stemming and no stop word check.
			    currDocLangId = 0;
			}
			docLangIds.put(actID, currDocLangId);
                    }
		    actID = null;
		}
            } catch (Exception e) {
                // An error ends the loop; documents already added stay in the index and keep their
                // recorded language for the key base step below.
                VKCLogManager.errorLog(Search.class, "13", "Can't finisch indexing!", e);
            } finally {
                try {
                    if (writer != null) {
                        try {
                            // Optimizing before the close merges the segments written by the whole
                            // batch.
                            writer.optimize();
                        } finally {
                            writer.close();
                        }
                    }
                } catch (Exception e) {
                }
            }
            // reset searcher
            if (searcherInUse.intValue() == 0) {
                if (searcher != null) {
                    try {
                        searcher.close();
                    } catch (IOException e) {
                        searcher = null;
                    }
                    searcher = null;
                }
                if (classificationSearcher != null) {
                    try {
                        classificationSearcher.close();
                    } catch (IOException e) {
                        classificationSearcher = null;
                    }
                    classificationSearcher = null;
                }
                closeSearcher = false;
            } else {
                // Searches are running and still use the old searcher, so closing is left to the
                // searchFinished that brings the count to zero.
                closeSearcher = true;
            }
	    Integer actID;
	    // Key base updates come after the writer is closed and the searcher dropped, because
	    // addToKeyBase reads term vectors through the shared searcher, and a newly opened one sees
	    // the added documents.
	    Iterator it = docs.iterator();
	    while (it.hasNext()) {
		actID = (Integer)it.next();
		addToKeyBase(actID, docLangIds.get(actID));
	    }
            // Stamps the change time so isIndexToOld can retire a searcher opened much earlier.
            indexModified = new Date(System.currentTimeMillis());
        }
         
    }

    /**
     * Indexes one document through its own writer, without optimizing. With updateClassification
     * it sets the detected language pack id on data, which becomes null when no analyser was
     * chosen, and then adds the document's terms to the key base. Unlike addDocuments, it does not
     * write the id to the database.
     */
    public static final void addDocument(VKCDocument data, boolean updateClassification) {
        
        if (debug) {
            VKCLogManager.infoLog(Search.class, "addDocument: "+data.getDocumentId());
        }
        Integer currDocLangId = null;

        synchronized (semaphor) {
            
            IndexWriter writer = null;

	    ((TdfAnalyzer)globalAnalyzer).setAnalyser(null);
            try {
                Document doc = createDocument(data);
                writer = new IndexWriter(indexDir, globalAnalyzer, false);
                writer.setMergeFactor(MERGE_FACTOR);
                writer.setMaxFieldLength(MAX_FIELD_LENGTH);
		
                writer.addDocument(doc);
		if (updateClassification) {
		    // Read after addDocument, because analysis happens during that call.
		    Analyser analyser = ((TdfAnalyzer)globalAnalyzer).getAnalyser();
		    if (analyser != null) {
			currDocLangId = analyser.getLangPackId();
		    }
		    data.setLangPackId(currDocLangId);
		}
            } catch (Exception e) {
                VKCLogManager.errorLog(Search.class, "12", "Can't index Document!", e);
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (Exception e) {
                }
            }
            // reset searcher
            if (searcherInUse.intValue() == 0) {
                if (searcher != null) {
                    try {
                        searcher.close();
                    } catch (IOException e) {
                        searcher = null;
                    }
                    searcher = null;
                }
                if (classificationSearcher != null) {
                    try {
                        classificationSearcher.close();
                    } catch (IOException e) {
                        classificationSearcher = null;
                    }
                    classificationSearcher = null;
                }
                closeSearcher = false;
            } else {
                closeSearcher = true;
            }
	    // Terms reach the key base only when a language was found, so a document without an
	    // analyser leaves the key base unchanged.
	    if (updateClassification && currDocLangId != null) {
		addToKeyBase(data.getDocumentId(), currDocLangId.intValue());
	    }
            indexModified = new Date(System.currentTimeMillis());
        }
    }
    
    /**
     * Adds one document's contents terms to the key base, each weighted by its share of the
     * document's total term count. Example: frequencies 2, 3 and 5 give a sum of 10 and weights
     * 0.2, 0.3 and 0.5, each added to whatever weight its stem already has. It ends with
     * searchFinished, balancing the startSearch done in getTermFreqVector, which runs even when no
     * vector is found.
     */
    private static void addToKeyBase(Integer documentId, int currDocLangId) {
	TermFreqVector docVec = getTermFreqVector(documentId);
        if (docVec != null) {
            int[] freq = docVec.getTermFrequencies();
            String[] terms = docVec.getTerms();

	    // get tf sum
            double freqSum = 0;
            // Summed as a double, so the divisions below yield fractions rather than integer
            // quotients.
            for (int i = freq.length-1; i >= 0; i--) {
                freqSum += freq[i]; // term frequency
            }
            
            for (int i = freq.length-1; i > -1; i--) {
                getKeyIndex(terms[i], currDocLangId, true, freq[i]/freqSum);
            }
        }

        searchFinished();
    }

    /**
     * Turns a term into the form stored in the key base, or returns an empty string when it must
     * not be stored. Only terms whose first character has a code above 64, the '@' sign, are kept,
     * so "2005" gives "". For languages 1 to 3, stop words are checked after stemming; Spanish
     * terms are only lowercased, and the default case stems with Porter but checks no stop words.
     */
    static String stemmKey(String key, int currDocLangId) {
	String stemmedKey = "";
	if (key.length() > 0 && key.charAt(0) > 64) {
	    if (key.length() > 0) {
		if (keyStemming) {
		    // language pack ids: 1 German, 2 Spanish, 3 English
		    switch (currDocLangId) {
		    case 1:
			stemmedKey = germanStemmer.stem(key.toLowerCase());
			if (Analyser_de.isStopWord(stemmedKey)) {
			    return "";
			}
			break;
		    case 2:
			stemmedKey = key.toLowerCase();
			if (Analyser_es.isStopWord(stemmedKey)) {
			    return "";
			}
			break;
		    case 3:
			stemmedKey = porterStemmer.stem(key.toLowerCase());
			if (Analyser_gb.isStopWord(stemmedKey)) {
			    return "";
			}
			break;
		    default:
			stemmedKey = porterStemmer.stem(key.toLowerCase());
			break;
		    }
		} else {
		    stemmedKey = key.toLowerCase();
		}
	    } else {
		stemmedKey = "";
	    }
	}
	return stemmedKey;
    }

    /**
     * Delays saving the key base until changes pause. The first change since the last save deletes
     * the KeyBase file and schedules a one-shot INDEX_SYNCHRONIZATION job 15 s ahead. Every later
     * change moves that trigger to 15 s from now, or schedules the job again once it has fired, so
     * saveKeyBase runs 15 s after the last change of a burst.
     */
    private static void keyBaseModified() {
	if (keyBaseModified) {
	    try {
		SimpleTrigger synchronizationTrigger = new SimpleTrigger(
		"INDEX_SYNCHRONIZATION_TRIGGER", "DEFAULT", "INDEX_SYNCHRONIZATION", "DEFAULT", new Date(System.currentTimeMillis() + 15000), null, 0, 0);
		if (WebShare.scheduler.rescheduleJob("INDEX_SYNCHRONIZATION_TRIGGER", "DEFAULT", synchronizationTrigger) == null) {
		    // the trigger has fired already, as after a failed save
		    WebShare.scheduler.scheduleJob(new JobDetail("INDEX_SYNCHRONIZATION", "DEFAULT", Search.class), synchronizationTrigger);
		}
	    } catch (SchedulerException e) {
		VKCLogManager.errorLog(Search.class, "27", "Can't reschedule synchronization job!", e);
	    }
	    return;
	}
	keyBaseModified = true;
	try {
	    // Deleting the file at the first change means that if the process stops before the delayed
	    // save, no KeyBase file exists, and the next init rebuilds the whole index instead of
	    // loading an outdated key base.
	    File file = new File(indexDir.getCanonicalPath() + "/KeyBase");
	    file.delete();
	} catch (Exception e) {
	    VKCLogManager.errorLog(Search.class, "25", "Can't save key base!", e);
	}
	try {
	    JobDetail synchronizationJob = WebShare.scheduler.getJobDetail("INDEX_SYNCHRONIZATION", "DEFAULT");
	    if (synchronizationJob == null) {
		synchronizationJob = new JobDetail("INDEX_SYNCHRONIZATION", "DEFAULT", Search.class);
		SimpleTrigger synchronizationTrigger = new SimpleTrigger(
		synchronizationJob.getName() + "_TRIGGER", "DEFAULT", new Date(System.currentTimeMillis() + 15000), null, 0, 0);
		WebShare.scheduler.scheduleJob(synchronizationJob, synchronizationTrigger);
	    } else {
		SimpleTrigger synchronizationTrigger = new SimpleTrigger(
		"INDEX_SYNCHRONIZATION_TRIGGER", "DEFAULT", "INDEX_SYNCHRONIZATION", "DEFAULT", new Date(System.currentTimeMillis() + 15000), null, 0, 0);
		WebShare.scheduler.rescheduleJob("INDEX_SYNCHRONIZATION_TRIGGER", "DEFAULT", synchronizationTrigger);
	    }
	} catch (SchedulerException e) {
	    VKCLogManager.errorLog(Search.class, "26", "Can't create synchronization job!", e);
	}
    }
    
    /**
     * Returns the key base id for the stemmed key. It returns 0 when the key stems to nothing, or
     * when the key is unknown and count is false. With count true, an unknown key gets the next id
     * and the given weight, a known key has weight added to its total, and both cases mark the key
     * base modified. Example: with keyBaseSize 41 a new stem gets id 42 and weight 0.3, and a
     * later 0.5 brings its total to 0.8.
     */
    public static int getKeyIndex(String key, int currDocLangId, boolean count, double weight) {
	// Lowercased again after stemming, so the stored form is lowercase whatever the stemmer
	// returns.
	String stemmedKey = stemmKey(key, currDocLangId).toLowerCase();
        if (stemmedKey.length() == 0) {
            return 0;
        }
        int termId = keyIdBase.get(stemmedKey);
	int keyIndex;
	// saveKeyBase and removeFromKeyBase take the same lock, so a save does not interleave with
	// these updates.
	synchronized(keyIdBase) {
	    if (termId == 0) {
		// key not yet in key base
		if (count && stemmedKey.length() > 0) {
		    termId = ++keyBaseSize;
                
		    keyIdBase.add(stemmedKey, termId);
		    idFreqBase.put(termId, weight);
		    keyIndex = keyBaseSize;
		    keyBaseModified();
		} else {
		    keyIndex = 0;
		}
	    } else {
		keyIndex = termId;
		//key already in index
		if (count) {
		    idFreqBase.put(termId, idFreqBase.get(termId) + weight);
		    keyBaseModified();
		}
            }
	}
        return keyIndex;
    }

    /**
     * Reverses addToKeyBase for one document. Each term's share of the document's term count is
     * subtracted from its stem's weight, and a stem whose weight falls to zero or below leaves
     * both maps. Example: 0.8 minus 0.3 leaves 0.5, while 0.3 minus 0.3 removes the key. It uses
     * the language pack id stored with the document, so terms stem as they did when they were
     * added.
     */
    private static void removeFromKeyBase(Integer documentId) {
        TermFreqVector docVec = getTermFreqVector(documentId);
        if (docVec != null) {
            
	    VKCDocument currDoc;
	    try {
		currDoc = VKCDocumentSerializer.retrieveDocument(documentId);
	    } catch (DBException e) {
		VKCLogManager.errorLog(Search.class, "23", "Can't retrieve object for documentId: !" + documentId, e);
		// This early return also calls searchFinished, balancing getTermFreqVector's startSearch.
		searchFinished();
		return;
	    }
	    int currDocLangId = currDoc.getLangPackId().intValue();
            int[] freq = docVec.getTermFrequencies();
            String[] terms = docVec.getTerms();

	    // get tf sum
            double freqSum = 0;
            for (int i = freq.length-1; i >= 0; i--) {
                freqSum += freq[i]; // term frequency
            }
            
	    synchronized(keyIdBase) {
		int termId;
		double termFrequency;
		String stemmedKey;
		for (int i = freq.length - 1; i >= 0; i--) {
		    stemmedKey = stemmKey(terms[i], currDocLangId);
		    if (stemmedKey.length() > 0) {
			termId = keyIdBase.get(stemmedKey);
		    } else {
			termId = 0;
		    }
		    if (termId != 0) {
			termFrequency = idFreqBase.get(termId) - freq[i]/freqSum;
			if (termFrequency <= 0) {
			    // The removed key's id stays unused, since keyBaseSize is not lowered, so a later
			    // new key gets a fresh id.
			    keyIdBase.remove(stemmedKey);
			    idFreqBase.removeKey(termId);
			} else {
			    idFreqBase.put(termId, termFrequency);
			}
			keyBaseModified();
		    }
		}
	    }
        }
        searchFinished();
    }

    /**
     * Opens a stream to an object file and writes the key base to this file
     */
    public static void saveKeyBase() {
	// Returns at once when nothing changed since the last save or load.
	if (!keyBaseModified) {
	    return;
	}
	synchronized(keyIdBase) {
	    File file = null;
	    FileOutputStream fos = null;
	    ObjectOutputStream out = null;
	    // Cleared before writing and set again in the catch, so a failed save leaves the key base
	    // marked for another attempt.
	    keyBaseModified = false;
	    try {
		file = new File(indexDir.getCanonicalPath() + "/KeyBase");
		fos = new FileOutputStream(file);
		out = new ObjectOutputStream(fos);
		// Written in the order keys, weights, size; loadKeyBase reads them back in that same
		// order.
		out.writeObject(keyIdBase);
		// Drops the map's spare capacity before it is serialized.
		idFreqBase.trimToSize();
		out.writeObject(idFreqBase);
		out.writeInt(keyBaseSize);
		out.flush();
		out.close();
	    } catch (Exception e) {
		keyBaseModified = true;
		VKCLogManager.errorLog(Search.class, "21", "Can't save key base!" , e);
	    } finally {
		FileUtils.closeOutputStream(fos);
	    }
	}
    }

    /**
     * Opens a stream to an object file and loads keys and frequencies into the KeyBase
     */
    private static void loadKeyBase() {
	// Replaces both maps and keyBaseSize with the file's contents. On failure the error is logged,
	// and any field not yet read keeps its previous value.
	synchronized(keyIdBase) {
	    FileInputStream file = null;
	    try {
		file = new FileInputStream(new File(indexDir.getCanonicalPath() + "/KeyBase"));
		ObjectInputStream in = new ObjectInputStream(file);
		keyIdBase = (StringIntHashMap)in.readObject();
		idFreqBase = (OpenIntDoubleHashMap)in.readObject();
		keyBaseSize = in.readInt();
		// A freshly loaded key base matches the file, so no save is pending.
		keyBaseModified = false;
		in.close();
	    } catch (Exception e) {
		VKCLogManager.errorLog(Search.class, "22", "Can't load key base!", e);
	    } finally {
		FileUtils.closeInputStream(file);
	    }
	}
    }

    /**
     * Deletes the document by its untokenized documentId field, which matches the id exactly. The
     * key base is updated first, under the same lock, because removeFromKeyBase reads the
     * document's term vector from the index and the vector is gone once the document is deleted.
     */
    public static final void removeDocument(Integer documentId, boolean updateClassification)
    throws IOException {
        IndexReader reader = null;

        if (debug) {
            VKCLogManager.infoLog(Search.class, "removeDocument: "+documentId);
        }
        synchronized (semaphor) {
	    if (updateClassification)
	    removeFromKeyBase(documentId);
	    
	    try {
		// reset searcher 
		if (searcherInUse.intValue() == 0) {
		    if (searcher != null) {
			try {
			    searcher.close();
			} catch (IOException e) {
			    searcher = null;
			}
			searcher = null;
		    }
		    if (classificationSearcher != null) {
			try {
			    classificationSearcher.close();
			} catch (IOException e) {
			    classificationSearcher = null;
			}
			classificationSearcher = null;
		    }
		    closeSearcher = false;
		} else {
		    closeSearcher = true;
		}
		// In this Lucene version deletions go through an IndexReader, and closing the reader
		// writes them to the index.
		reader = IndexReader.open(indexDir);
		reader.deleteDocuments(new Term("documentId", documentId.toString()));
		reader.close();
            } finally {
		try {
		    if (reader != null) {
			reader.close();
		    }
		} catch (Exception e) {
		}
            }
	    indexModified = new Date(System.currentTimeMillis());
        }
    }

    /**
     * Replaces a document by removing it and adding it again. Each step takes the lock separately,
     * so a search running between them may not find the document.
     */
    public static final void updateDocument(VKCDocument data, boolean updateClassification)
    throws IOException {

        if (debug) {
            VKCLogManager.infoLog(Search.class, "updateDocument: "+data.getDocumentId());
        }
        removeDocument(data.getDocumentId(), updateClassification);
        addDocument(data, updateClassification);
    }

    /**
     * Builds the Lucene document for one record, adding each field only when its value is present
     * and non-empty, so queries and sorts must allow for missing fields. Untokenized fields hold
     * ids, counts and dates for exact matching, tokenized fields hold searchable text, and the
     * *_sort copies hold whole texts as single terms. Any exception is logged and null is
     * returned.
     */
    static final Document createDocument(VKCDocument vkcdoc) {

        try {
            Document doc = new Document();

            if (vkcdoc.getDocumentId() != null) {
                // Untokenized, so removeDocument and getTermFreqVector can find the document by an
                // exact term.
                doc.add(new Field("documentId", vkcdoc.getDocumentId().toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
            // A missing access count is indexed as "0", so every document carries the field.
            String accessCount = ((vkcdoc.getAccessCount() != null) ? vkcdoc.getAccessCount().toString() : "0" );
            doc.add(new Field("accessCount", accessCount, Field.Store.YES, Field.Index.UN_TOKENIZED));

            String docTypeName = StringUtils.normalize(vkcdoc.getDocumentType().getExtension());
            if (docTypeName.length() > 0) {
                doc.add(new Field("docTypeName", docTypeName, Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
            if (vkcdoc.getPublisherId() != null) {
                // Index.NO fields are stored for display only and cannot be searched.
                doc.add(new Field("publisherId", vkcdoc.getPublisherId().toString(), Field.Store.YES, Field.Index.NO));
            }
	    String authorName = StringUtils.normalize(vkcdoc.getAuthorName());
            if (authorName.length() > 0) {
                // The tokenized copy is searched. The untokenized authorname_sort copy keeps the
                // whole name as one term, which Lucene sorting needs.
                doc.add(new Field("authorname", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(authorName)), Field.Store.YES, Field.Index.TOKENIZED));
                doc.add(new Field("authorname_sort", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(authorName)), Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
            String publisherName = StringUtils.normalize(vkcdoc.getPublisherName());
            if (publisherName.length() > 0) {
                doc.add(new Field("publishername", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(publisherName)), Field.Store.YES, Field.Index.TOKENIZED));
                doc.add(new Field("publishername_sort", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(publisherName)), Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
            Integer projectId = DocumentUtils.getProjectId(vkcdoc);
            if (projectId != null) {
                doc.add(new Field("projectId", projectId.toString(), Field.Store.YES, Field.Index.NO));
            }

            String name = StringUtils.normalize(vkcdoc.getName());
            if (name.length() > 0) {
	        doc.add(new Field("name", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(name)), Field.Store.YES, Field.Index.TOKENIZED));
            }
	    if (vkcdoc.getPublished() != null) {
		// DateTools strings at millisecond resolution order correctly as plain strings.
		doc.add(new Field("published",
		DateTools.dateToString(vkcdoc.getPublished(), DateTools.Resolution.MILLISECOND), Field.Store.YES, Field.Index.UN_TOKENIZED));
	    }
	    if (vkcdoc.getExpires() != null) {
		doc.add(new Field("expires",
		DateTools.dateToString(vkcdoc.getExpires(), DateTools.Resolution.MILLISECOND), Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
            if (vkcdoc.getCreationDate() != null) {
                doc.add(new Field("creationDate", 
		DateTools.dateToString(vkcdoc.getCreationDate(), DateTools.Resolution.MILLISECOND), Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
            if (vkcdoc.getDocClassId() != null) {
                // The class id goes in as a prefixed, letter-encoded token rather than as digits.
                doc.add(new Field("docClassId", "classid" + StringUtils.encodeToLetter(vkcdoc.getDocClassId()),
				  Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
            Integer docStatusId = vkcdoc.getDocumentStatus().getStatus();
            if (docStatusId != null) {
                doc.add(new Field("docStatusId", "statusid" + StringUtils.encodeToLetter(docStatusId), Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
            if (vkcdoc.getDocSize() != null) {
                doc.add(new Field("docSize", StringUtils.toString(vkcdoc.getDocSize()), Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
            if (vkcdoc.getVersionHigh() != null) {
                doc.add(new Field("versionHigh", vkcdoc.getVersionHigh().toString(), Field.Store.YES, Field.Index.NO));
            }
            if (vkcdoc.getVersionLow() != null) {
                doc.add(new Field("versionLow", vkcdoc.getVersionLow().toString(), Field.Store.YES, Field.Index.NO));
            }
            if (vkcdoc.getVersionNo() != null) {
                doc.add(new Field("versionNo", vkcdoc.getVersionNo().toString(), Field.Store.YES, Field.Index.NO));
            }
            String versionDescr = StringUtils.normalize(vkcdoc.getVersionDescr());
            if (versionDescr.length() > 0) {
                doc.add(new Field("versionDescr", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(versionDescr)), Field.Store.YES, Field.Index.NO));
            }
	    if (vkcdoc.getCategoryId() != null) {
                doc.add(new Field("categoryId", vkcdoc.getCategoryId().toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
	    String keywords = vkcdoc.getExternalKeywordsString();
            // getExternalKeywordsString must not return null; a null would end in the catch below,
            // and no document would be built.
            if (keywords.length() > 0) {
                doc.add(new Field("keywords", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(keywords)), Field.Store.YES, Field.Index.TOKENIZED));
	    }
            String title = StringUtils.normalize(vkcdoc.getTitle());
            if (title.length() > 0) {
                doc.add(new Field("title", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(title)), Field.Store.YES, Field.Index.TOKENIZED));
                doc.add(new Field("title_sort", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(title)), Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
            String description = StringUtils.normalize(vkcdoc.getDescription());
            if (description.length() > 0) {
                // The cleaning ends with removeHtmlTags, so tags that entity decoding produces are
                // stripped too; for example, an encoded <b> becomes a tag after decoding and is
                // then removed.
                String s = VKCStringUtils.filterUnicodeChars(description);
                s = VKCStringUtils.htmlFormatedText(s);
                s = VKCStringUtils.decodeXmlEntities(s);
                s = VKCStringUtils.decodeNamedXmlEntitiesNotInSwing(s);
                s = VKCStringUtils.removeHtmlTags(s);
                doc.add(new Field("description", s, Field.Store.YES, Field.Index.TOKENIZED));
            }

            // indexed, but not stored
            BufferedReader reader = null;
            InputStream fis = null;
            Collection addDocFormats = vkcdoc.getAdditionalDocumentFormats();
	    if (addDocFormats != null) {
		Iterator it = addDocFormats.iterator();
		VKCAdditionalDocumentFormat actDocForm;
		while (it.hasNext()) {
		    actDocForm = (VKCAdditionalDocumentFormat)it.next();
		    // Only the first additional format with this type is read; the break ends the loop
		    // after it, whether or not the read succeeded.
		    if (actDocForm.getDocTypeId().intValue() == TDF_FORMAT.intValue()) {
			try {
			    fis = WebShare.archive.getInputStream(actDocForm.getArchiveId().toString());
			    // The first six bytes are consumed either way. When they equal "<V:1.0" the rest
			    // is decoded with the platform's default charset, otherwise as UTF-8.
			    byte[] version = new byte[6];
			    fis.read(version);
			    if (new String(version).equals("<V:1.0")) {
				reader = new BufferedReader(new InputStreamReader(fis));
			    } else {
				reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			    }
			    // Discards the rest of the first line, so the indexed text starts at the second
			    // line.
			    reader.readLine();
			} catch (Exception e) {
			    VKCLogManager.errorLog(Search.class, "6", "Can't acces to Datastore", e);
			}
			break;
		    }
		}
	    }
	    if (reader != null) {
		// A Reader field is tokenized but not stored, and Lucene reads it while the writer adds
		// the document, so the stream must still be open then. Term vectors are kept for
		// getTermFreqVector.
		doc.add(new Field("contents", reader, Field.TermVector.YES));
	    }

	    if (vkcdoc.getDynaAttributes() != null && !vkcdoc.getDynaAttributes().isEmpty()) {
		// Names and values are joined with single spaces into two strings; for example, attributes
		// (color, red) and (size, XL) give "color size" and "red XL".
		String dynaAttributeNames = "";
		String dynaAttributeValues = "";
		Iterator it = vkcdoc.getDynaAttributes().iterator();
		VKCDynaAttribute dynaAttr;
		while (it.hasNext()) {
		    dynaAttr = (VKCDynaAttribute)it.next();
		    if (!"".equals(dynaAttributeNames)) {
			dynaAttributeNames += " " + dynaAttr.getName();
		    } else {
			dynaAttributeNames = dynaAttr.getName();
		    }
		    if (!"".equals(dynaAttributeValues)) {
			dynaAttributeValues += " " + dynaAttr.getValue();
		    } else {
			dynaAttributeValues = dynaAttr.getValue();
		    }
		}
		if (dynaAttributeNames.length() > 0) {
		    doc.add(new Field("dynaattributenames", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(dynaAttributeNames)), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if (dynaAttributeValues.length() > 0) {
		    doc.add(new Field("dynaattributevalues", VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(dynaAttributeValues)), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if (vkcdoc.getDynaAttrsId() != null) {
		    doc.add(new Field("dynaAttrsId", vkcdoc.getDynaAttrsId().toString(), Field.Store.YES, Field.Index.NO));
		}
	    }

	    if (vkcdoc.getAddAttributes() != null && !vkcdoc.getAddAttributes().isEmpty()) {
		VKCAddAttribute addAttr;
		String value;
		// Each additional attribute with a non-empty value gets its own field, named the same way
		// the search methods name the fields they add to the query.
		for (int i = 0; i < vkcdoc.getAddAttributes().size(); i++) {
		    addAttr = (VKCAddAttribute)vkcdoc.getAddAttributes().get(i);
		    value = addAttr.getValuestring();
		    if (value != null && value.length() > 0) {
			doc.add(new Field("adddocattrId_" + addAttr.getAttrId(), VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(value)), Field.Store.YES, Field.Index.TOKENIZED));
		    }
		}
	    }

	    return doc;
        } catch (Exception e) {
            VKCLogManager.errorLog(Search.class, "12", "Can't create index document!", e);
        }
        return null;
    }

    /** combine given query, documenttype, category, date, period
     * and which documents to show
     *
     * return List<SearchResultEntry>
     */
    public static final List search(String query, Date from, Date until, String documentType, VKCUser user, Integer categoryId) {

	// Entities are decoded before parsing, so an encoded query matches the decoded text that
	// createDocument indexed.
	query = VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(query));
        // A blank query, like a parse or database error below, yields null rather than an empty
        // list.
        if (query == null || query.trim().length() == 0) {
            return null;
        }

        if (debug) System.out.println("User-Query: "+query);

        Query userQuery = null;
        try {
	    // The field list is rebuilt from the database on every call, so newly defined additional
	    // attributes are searched at once.
	    List fields = new ArrayList(Arrays.asList(searchFields));
	    VKCAddAttribute attr;
	    List addDocAttributes = VKCAddAttributeSerializer.getAllAddDocAttributes();
	    if (!addDocAttributes.isEmpty()) {
		Iterator it = addDocAttributes.iterator();
		while (it.hasNext()) {
		    attr = (VKCAddAttribute)it.next();
		    fields.add("adddocattrId_" + attr.getAttrId());
		}
	    }
	    // SHOULD for every field means the query matches a document when it matches in any of the
	    // fields.
	    BooleanClause.Occur[] occurs = new BooleanClause.Occur[fields.size()];
	    for (int i = 0; i < occurs.length; i++) {
		occurs[i] = BooleanClause.Occur.SHOULD;
	    }
            userQuery = MultiFieldQueryParser.parse(query,
            (String[])fields.toArray(new String[0]), occurs, searchAnalyzer);
        } catch (ParseException e) {
	    VKCLogManager.errorLog(Search.class, "1", "Can't parse search query: " + userQuery, e);
            return null;
        } catch (DBException e) {
	    VKCLogManager.errorLog(Search.class, "3", "Cant acces database!", e);
            return null;
        }

        return search(userQuery, from, until, documentType, user, categoryId);
    }

    /**
     * Runs the query through the shared searcher, filtered by the dates, the document type and the
     * categories the user may read, and copies every hit into a SearchResultEntry. With no user
     * the category set given to the filter is null. It returns an empty list when the searcher
     * cannot be opened or the search fails, and searchFinished runs on both return paths.
     */
    public static final List search(Query userQuery, Date from, Date until, String documentType, VKCUser user, Integer categoryId) {
        IndexSearcher luceneSearcher = null;
        ArrayList result = new ArrayList();

        Set validCategories = null;
        try {
	    if (user != null) {
		if (categoryId == null) {
		    validCategories = CategoryUtils.getReadableCategoryIds(user);
		} else {
		    validCategories = CategoryUtils.getReadableCategoryIds(categoryId, user);
		}
	    }

            ResultFilter filter = new ResultFilter(from, until, documentType, validCategories);

            if (debug) System.out.println("Lucene-Query: "+userQuery);
	    
            // get faster searches
            startSearch();
            if (searcher == null) {
                try {
                    // The creation time is set together with the new searcher, so isIndexToOld
                    // measures from this moment.
                    searcher = new IndexSearcher(indexDir.getCanonicalPath());
                    searcherCreated = new Date(System.currentTimeMillis());
                } catch (IOException e) {
		    VKCLogManager.errorLog(Search.class, "14", "Can't create IndexSearcher", e);
		    searchFinished();
		    return result;
                }
            }
            // Kept in a local so this search keeps using the same searcher object even if the
            // field is cleared meanwhile.
            luceneSearcher = searcher;
            Hits hits = luceneSearcher.search(userQuery, filter);
            int hitsLength = hits.length();

            // All hits are loaded here, so a large result set costs one stored-document read per
            // hit.
            for (int i = 0; i < hitsLength; i++) {
                result.add(SearchResultEntry.toSearchResultEntry(hits.doc(i), hits.score(i)));
            }
        } catch (IOException e1) {
	    VKCLogManager.errorLog(Search.class, "2", "Error in search call!", e1);
        } catch (ArrayIndexOutOfBoundsException e3) {
	    VKCLogManager.errorLog(Search.class, "11", "Lucene cant parse query: " + userQuery, e3);
        } catch (java.text.ParseException e) {
	    VKCLogManager.errorLog(Search.class, "2", "Error in search call!", e);
        } catch (DBException e2) {
	    VKCLogManager.errorLog(Search.class, "18", "Cant acces database!", e2);
        }

        if (debug) System.out.println("Search method finished!");
        searchFinished();

        return result;
    }

    /**
     * The count is clamped at zero so an extra call cannot drive it negative. The shared searchers
     * are closed only when the last running search ends, and then if a writer set closeSearcher or
     * isIndexToOld reports the searcher more than five minutes behind the index.
     */
    public static void searchFinished() {
        synchronized (searcherInUseLock) {
            searcherInUse = new Integer(searcherInUse.intValue()-1);
            if (searcherInUse.intValue() < 0) {
                searcherInUse = new Integer(0);
            }
        }
        if (searcherInUse.intValue() == 0 && (closeSearcher || isIndexToOld())) {
            if (searcher != null) {
                try {
                    searcher.close();
                } catch (IOException e) {
                    searcher = null;
                }
                searcher = null;
            }
            if (classificationSearcher != null) {
                try {
                    classificationSearcher.close();
                } catch (IOException e) {
                } finally {
                    classificationSearcher = null;
                }
                classificationSearcher = null;
            }
            closeSearcher = false;
        }
    }
    
    /**
     * Compares the index modification time with the searcher's creation time, not with now. It is
     * true once the index changed more than 300000 ms after the searcher opened. Example: searcher
     * opened at 10:00:00, index modified at 10:05:01, so the searchFinished of the last running
     * search closes the searcher.
     */
    private static boolean isIndexToOld() {
	if (searcherCreated != null && indexModified != null) {
	    if (indexModified.getTime() - searcherCreated.getTime() > MAX_INDEX_AGE_ALLOWED) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Counts one more running search. Each call needs a matching searchFinished, otherwise writers
     * keep putting off closing the searcher.
     */
    static void startSearch() {
        synchronized (searcherInUseLock) {
            searcherInUse = new Integer(searcherInUse.intValue()+1);
        }
    }
    
    /**
     * Prints frames 1 to 3 of a trace, skipping frame 0; a trace of two frames prints only frame
     * 1.
     */
    static void printStackTrace(StackTraceElement[] trace) {
	for (int i = 1; i < Math.min(4, trace.length); i++) {
	    System.out.println("\tat " + trace[i]);
	}
    }
    
    /**
     * Parses the query like the list-returning search, but returns Lucene Hits ordered by sort and
     * limited further by documentIds and minCount. It returns null on a blank query or on a parse
     * or database error.
     */
    public static final Hits search(String query, Date from, Date until, String documentType, VKCUser user,
	 Integer categoryId, Set documentIds, Integer minCount, Sort sort) {

	query = VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(query));
        if (query == null || query.trim().length() == 0) {
            return null;
        }

        if (debug) System.out.println("User-Query: "+query);

        Query userQuery = null;
        try {
	    List fields = new ArrayList(Arrays.asList(searchFields));
	    VKCAddAttribute attr;
	    List addDocAttributes = VKCAddAttributeSerializer.getAllAddDocAttributes();
	    if (!addDocAttributes.isEmpty()) {
		Iterator it = addDocAttributes.iterator();
		while (it.hasNext()) {
		    attr = (VKCAddAttribute)it.next();
		    fields.add("adddocattrId_" + attr.getAttrId());
		}
	    }
	    BooleanClause.Occur[] occurs = new BooleanClause.Occur[fields.size()];
	    for (int i = 0; i < occurs.length; i++) {
		occurs[i] = BooleanClause.Occur.SHOULD;
	    }
            userQuery = MultiFieldQueryParser.parse(query,
            (String[])fields.toArray(new String[0]), occurs, searchAnalyzer);
        } catch (ParseException e) {
	    VKCLogManager.errorLog(Search.class, "1", "Can't parse search query: " + userQuery, e);
            return null;
        } catch (DBException e) {
	    VKCLogManager.errorLog(Search.class, "3", "Cant acces database!", e);
            return null;
        }

        return search(userQuery, from, until, documentType, user, categoryId, documentIds, minCount, sort);
    }

    /**
     * Returns the Hits object itself, so stored documents are read from the shared searcher later,
     * when the caller asks for them. The count raised by startSearch is not lowered in this
     * method, so writers do not close the searcher until a later searchFinished brings the count
     * back to zero. Any exception is logged and null returned.
     */
    public static final Hits search(Query userQuery, Date from, Date until, String documentType,
	 VKCUser user, Integer categoryId, Set documentIds, Integer minCount, Sort sort) {

        Hits hits = null;

        Set validCategories = null;
        try {
	    if (user != null) {
		if (categoryId == null) {
		    validCategories = CategoryUtils.getReadableCategoryIds(user);
		} else {
		    validCategories = CategoryUtils.getReadableCategoryIds(categoryId, user);
		}
	    }

	    ResultFilter filter = new ResultFilter(from, until, documentType, validCategories);
	    filter.validDocumentIds = documentIds;
	    filter.minCount = minCount;

            if (debug) System.out.println("Lucene-Query: "+userQuery);
	    
            // get faster searches
            startSearch();
            if (searcher == null) {
                try {
                    searcher = new IndexSearcher(indexDir.getCanonicalPath());
                    searcherCreated = new Date(System.currentTimeMillis());
                } catch (IOException e) {
		    VKCLogManager.errorLog(Search.class, "14", "Can't create IndexSearcher", e);
                }
            }
            hits = searcher.search(userQuery, filter, sort);
        } catch (IOException e1) {
	    VKCLogManager.errorLog(Search.class, "2", "Error in search call!", e1);
        } catch (ArrayIndexOutOfBoundsException e3) {
	    VKCLogManager.errorLog(Search.class, "11", "Lucene cant parse query: " + userQuery, e3);
        } catch (DBException e2) {
	    VKCLogManager.errorLog(Search.class, "18", "Cant acces database!", e2);
	} catch (Exception e3) {
	    VKCLogManager.errorLog(Search.class, "28", "Unknown Exception by query: " + userQuery, e3);
        }

        if (debug) System.out.println("Search method finished!");

        return hits;
    }
    
    /**
     * Finds the document whose documentId matches exactly and returns the term vector of its
     * contents field. It returns null when no document or several match, when the vector is
     * missing or empty, or on an I/O error. It calls startSearch but never searchFinished, so each
     * caller must call searchFinished once afterward, whatever the result.
     */
    public static final TermFreqVector getTermFreqVector(Integer documentId) {
        TermFreqVector termFreqVector = null;
	IndexSearcher actSearcher;
        // get faster searches
        startSearch();
        if (searcher == null) {
	    actSearcher = null;
            try {
                searcher = new IndexSearcher(indexDir.getCanonicalPath());
                actSearcher = searcher;
                searcherCreated = new Date(System.currentTimeMillis());
            } catch (IOException e) {
		VKCLogManager.errorLog(Search.class, "19", "Can't create IndexSearcher", e);
		return null;
	    }
        } else {
	    actSearcher = searcher;
	}
	try {
	    Hits hits = actSearcher.search(new TermQuery(new Term("documentId", documentId.toString())));
	    // Exactly one hit is required: zero means the document is not indexed, and more than one
	    // would make the vector ambiguous.
	    if (hits.length() != 1) {
		if (debug) {
		    VKCLogManager.errorLog(Search.class, "16", "Error by retrieving document vector for documentId " + documentId);
		}
		return null;
	    }
	    // hits.id gives the internal document number that the reader's term vector lookup needs.
	    termFreqVector = actSearcher.getIndexReader().getTermFreqVector(hits.id(0), "contents");
	    if (termFreqVector == null || termFreqVector.size() <= 0) {
		if (debug) {
		    VKCLogManager.errorLog(Search.class, "20", "Error by retrieving document vector for documentId " + documentId);
		}
		return null;
	    }
	} catch (IOException e) {
	    VKCLogManager.errorLog(Search.class, "15", "Error by retrieving document vector for documentId " + documentId, e);
	    return null;
	}
	return termFreqVector;
    }
    
    /**
     * Checks whether a query parses over the same fields the search methods use. A blank query
     * counts as valid, and any exception, including a database error while listing attributes,
     * counts as invalid.
     */
    public static final boolean parseSearchQuerySyntax(String query) {

	query = VKCStringUtils.decodeXmlEntities(VKCStringUtils.filterUnicodeChars(query));
        if (query == null || query.trim().length() == 0) {
            return true;
        }

        try {
	    List fields = new ArrayList(Arrays.asList(searchFields));
	    VKCAddAttribute attr;
	    List addDocAttributes = VKCAddAttributeSerializer.getAllAddDocAttributes();
	    if (!addDocAttributes.isEmpty()) {
		Iterator it = addDocAttributes.iterator();
		while (it.hasNext()) {
		    attr = (VKCAddAttribute)it.next();
		    fields.add("adddocattrId_" + attr.getAttrId());
		}
	    }
	    BooleanClause.Occur[] occurs = new BooleanClause.Occur[fields.size()];
	    for (int i = 0; i < occurs.length; i++) {
		occurs[i] = BooleanClause.Occur.SHOULD;
	    }
            MultiFieldQueryParser.parse(query,
            (String[])fields.toArray(new String[0]), occurs, searchAnalyzer);
        } catch (Exception e) {
	    return false;
        }
	return true;
    }
    
    /**
     * Counts live documents through the shared searcher's reader, which leaves out deleted ones,
     * and returns 0 if the searcher cannot be opened. A searcher opened before recent changes
     * reports the count as of its opening.
     */
    public static int getNumDocs() {
	int numDocs = 0;
	IndexSearcher actSearcher;
        // get faster searches
        startSearch();
        if (searcher == null) {
	    actSearcher = null;
            try {
                searcher = new IndexSearcher(indexDir.getCanonicalPath());
                actSearcher = searcher;
                searcherCreated = new Date(System.currentTimeMillis());
            } catch (IOException e) {
		VKCLogManager.errorLog(Search.class, "19", "Can't create IndexSearcher", e);
		searchFinished();
		return numDocs;
	    }
        } else {
	    actSearcher = searcher;
	}
	numDocs = actSearcher.getIndexReader().numDocs();
	searchFinished();
	return numDocs;
    }
    
    /**
     * Finds documents similar to the given one by querying its own contents terms, each as an
     * optional clause boosted by its frequency, so a term occurring 4 times weighs four times one
     * occurring once. The source document matches its own query and can appear in the results.
     * Returns null when it has no term vector.
     */
    public static final Collection whatsRelated(VKCDocument document, Date from, Date until, String documentType, VKCUser user, Integer categoryId) {
        TermFreqVector termFreqVector = getTermFreqVector(document.getDocumentId());
        
        if (termFreqVector == null) {
            if (debug) {
                VKCLogManager.errorLog(Search.class, "17", "Error by retrieving document vector for documentId " + document.getDocumentId());
            }
            // Balances the startSearch done by getTermFreqVector.
            searchFinished();
            return null;
        }
        
        int[] freq = termFreqVector.getTermFrequencies();
        String[] terms = termFreqVector.getTerms();
        
        BooleanQuery query = new BooleanQuery();
        for (int i = freq.length-1; i >= 0; i--) {
            TermQuery termQuery = new TermQuery(new Term("contents", terms[i]));
            termQuery.setBoost(freq[i]);
            query.add(termQuery, BooleanClause.Occur.SHOULD);
        }
        
        // Called before the nested search, which does its own startSearch and searchFinished, so
        // the count returns to its earlier value.
        searchFinished();
        
        return search(query, from, until, documentType, user, categoryId);
    }
    
    /**
     * Builds the same boosted term query as the list version, but returns sorted Hits from the
     * filtered search, with the same null result when the document has no term vector.
     */
    public static final Hits whatsRelated(VKCDocument document, Date from, Date until, String documentType,
	 VKCUser user, Integer categoryId, Set documentIds, Integer minCount, Sort sort) {
        TermFreqVector termFreqVector = getTermFreqVector(document.getDocumentId());
        
        if (termFreqVector == null) {
            if (debug) {
                VKCLogManager.errorLog(Search.class, "17", "Error by retrieving document vector for documentId " + document.getDocumentId());
            }
            searchFinished();
            return null;
        }
        
        int[] freq = termFreqVector.getTermFrequencies();
        String[] terms = termFreqVector.getTerms();
        
        BooleanQuery query = new BooleanQuery();
        for (int i = freq.length-1; i >= 0; i--) {
            TermQuery termQuery = new TermQuery(new Term("contents", terms[i]));
            termQuery.setBoost(freq[i]);
            query.add(termQuery, BooleanClause.Occur.SHOULD);
        }
        
        searchFinished();
        
        return search(query, from, until, documentType, user, categoryId, documentIds, minCount, sort);
    }


    /**
     * Turns on logging to a file and the console, then opens or rebuilds the index at a fixed
     * local path; init's scheduling uses WebShare.scheduler and swallows its errors.
     */
    public static void main(String[] args) {
	VKCLogManager.init("c:/temp/test_", ".log");
	VKCLogManager.setEnableLogging(true);
	VKCLogManager.setLogToConsole(true);

        init("E:\\work\\VKC3\\defaultroot\\searchindex", false);
    }
    
    /**
     * Serves both jobs this class schedules. Each run first re-reads the optimization period; if
     * it changed, the optimization trigger is rescheduled, so a change from 60 to 30 gives an
     * interval of 1800000 ms with the first firing 30 minutes from now. INDEX_OPTIMIZATION then
     * optimizes the index and resets the searchers as a writer does, and INDEX_SYNCHRONIZATION
     * saves the key base.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
	JobDetail job = context.getJobDetail();
	int newOptimizationPeriod;
	try {
	    newOptimizationPeriod = VKCSysParameterSerializer.retrieveIntValue("INDEX", "OptimizationPeriod", 60);
	    if (optimizationPeriod != newOptimizationPeriod) {
		SimpleTrigger optimizationTrigger = new SimpleTrigger("INDEX_OPTIMIZATION_TRIGGER", "DEFAULT",
		"INDEX_OPTIMIZATION", "DEFAULT", new Date(System.currentTimeMillis() + newOptimizationPeriod * 60 * 1000L),
		null, SimpleTrigger.REPEAT_INDEFINITELY, newOptimizationPeriod * 60 * 1000L);
		// The trigger is found by the name and group that init gave it.
		WebShare.scheduler.rescheduleJob("INDEX_OPTIMIZATION_TRIGGER", "DEFAULT", optimizationTrigger);
		optimizationPeriod = newOptimizationPeriod;
	    }
	} catch (Exception e) {
	}
	if (job.getName().equals("INDEX_OPTIMIZATION")) {
	    // This run is skipped while the classifier's optimization runs; the next attempt comes one
	    // period later.
	    if (WebShare.classifier.optimizationIsRunning()) {
		return;
	    }
	    VKCLogManager.infoLog(this, "Executing Job " + job.getFullName());
	    IndexWriter writer = null;
	    try {
		writer = new IndexWriter(indexDir, globalAnalyzer, false);
		writer.setMergeFactor(MERGE_FACTOR);
		writer.setMaxFieldLength(MAX_FIELD_LENGTH);
		try {
		    writer.optimize();
		} finally {
		    writer.close();
		}
		// reset searcher
		if (searcherInUse.intValue() == 0) {
		    if (searcher != null) {
			try {
			    searcher.close();
			} catch (IOException e) {
			    searcher = null;
			}
			searcher = null;
		    }
		    if (classificationSearcher != null) {
			try {
			    classificationSearcher.close();
			} catch (IOException e) {
			    classificationSearcher = null;
			}
			classificationSearcher = null;
		    }
		    closeSearcher = false;
		} else {
		    closeSearcher = true;
		}
	    } catch (IOException e) {
		VKCLogManager.errorLog(this, "24", "Error in index optimization!", e);
	    }
	} else {
	    VKCLogManager.infoLog(this, "Executing Job " + job.getFullName());
	    if (job.getName().equals("INDEX_SYNCHRONIZATION")) {
		// Runs once for each one-shot trigger set by keyBaseModified(), and does nothing if the
		// key base has no pending changes.
		saveKeyBase();
	    }
	}
    }
}
