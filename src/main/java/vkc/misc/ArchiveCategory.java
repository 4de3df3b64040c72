/*
 * Exports a category, optionally with its sub-categories, document versions and virtual documents,
 * into a 7z archive. createZipFile calls createFiles, which recursively makes one directory per
 * category named by its id and writes each document through writeDocumentData. An
 * ArchiveCategoryTemplateParser then writes an HTML index, per-document version pages, project
 * pages and an XML index for that directory. A readme is placed beside the top directory, both are
 * packed, and the unpacked files are removed. The categories field is a stack of the categories on
 * the current recursion path, used to list parents on each index page.
 */
package vkc.misc;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipFile;

import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCSubCategory;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.exception.DBException;
import vkc.util.FileUtils;
import vkc.util.VKCStringUtils;
import vkc.util.ZipUtils;
import vkc.view.WebShare;
import vkc.view.bean.ResourceInfo;

public class ArchiveCategory {
 
        /**
         * Names of the files written into each category directory; documentIndexFileName is only a
         * prefix, completed as vkc_doc_id_ followed by the document id and .html.
         */
        public static final String indexFileName = "vkc_index.html";
			public static final String projectcontactFileName = "vkc_index_projectcontacts.html";
			public static final String projectstateFileName = "vkc_index_projectstate.html";
			public static final String xmlFileName = "vkc_index.xml";
			public static final String documentIndexFileName = "vkc_doc_";
			
        /**
         * Holds the chain from the top category down to the one being processed: createFiles
         * pushes on entry and pops after writing the index. It lives on the instance, so nested
         * calls share it.
         */
        private Vector categories = new Vector();
        
        public File createZipFile(VKCCategory cat,
                                  String targetDirectory,
                                  String zipFileName,
                                  boolean recursivly,
                                  boolean includeVersion, 
                                  boolean withVirtualDocs, 
                                  VKCUser user,
                                  ResourceInfo resource) throws Exception {
        String currentPath = targetDirectory;
                    
        //first create html and doc-files
        currentPath = createFiles(currentPath, cat, recursivly, includeVersion, withVirtualDocs, user, resource);
        
        // currentPath is the top category directory under targetDirectory, named by the category
        // id; entities are decoded before it is used as a file system path.
        File inputFile = new File(VKCStringUtils.decodeXmlEntities(currentPath));
        
        String dateString = new SimpleDateFormat("-yyyy-MM-dd-kk-mm-ss")
                                             .format(new Date());
        
        // The default archive name is the sanitised category name plus a timestamp in the pattern
        // -yyyy-MM-dd-kk-mm-ss, where kk is the hour from 1 to 24. A category named Q1/Reports
        // gives Q1_Reports followed by that suffix.
        if(zipFileName == null ) {
            zipFileName = catName2PathName(VKCStringUtils.decodeXmlEntities(cat.getName())) + dateString;
        }
        
        // The readme goes into the parent of the category directory, which is targetDirectory, so
        // it sits at the top level of the archive next to the category folder.
        File readmeFile = new File(inputFile.getParent(), resource.getMessage("vkc.archive.readme.name"));
        FileUtils.saveString(readmeFile, resource.getMessage("vkc.archive.readme"), "UTF-8", true);
               		
        File zipFile = new File(targetDirectory + File.separator + zipFileName + ".7z");
        
        List source = new ArrayList();
        source.add(readmeFile);
        source.add(inputFile);
        
        // Both the readme and the category directory are packed; afterwards the temporary tree and
        // the readme are deleted, leaving only the .7z file in targetDirectory.
        ZipUtils.sevenZip(source, zipFile);
        
        //delete directory
        FileUtils.deleteDirectory(inputFile);
        readmeFile.delete();
        return zipFile;
    }

   
    
    public String createFiles(String parentPath,
                           VKCCategory cat,
                           boolean recursivly,
                           boolean includeVersion, 
                           boolean withVirtualDocs, 
                           VKCUser user, 
                           ResourceInfo resource) throws DBException {
        
        // Pushed before any work, so at the end this category is on top of the stack and every
        // element below it is one of its parents.
        categories.add(cat);
        
        String pathName = cat.getCategoryId().toString();
        String currentPath = parentPath + File.separator + pathName;
        
        //Template for Index.html
        ArchiveCategoryTemplateParser parser = null;
        try {
            parser = new ArchiveCategoryTemplateParser();
        } catch(Exception e) {
            VKCLogManager.infoLog(this, "Get template failed:"+e);
        }

        if(parser!=null) {
            parser.setUser(user);
            parser.setCurrentCategory(cat);
        }

        //create new Categories folder
        if (new File(VKCStringUtils.decodeXmlEntities(currentPath)).mkdir()) {
            
            if (recursivly) {
                //first process sub VKCCategories
                Iterator cats = cat.getSubCategories().iterator();
                
                while (cats.hasNext()) {
                    try {
                    	// Sub-categories are loaded by id and linked from the index by their id
                    	// plus /vkc_index.html, matching the directory the recursive call creates.
                    	// A failure for one sub-category is logged and the rest continue.
                    	VKCCategory subCat = VKCCategorySerializer.retrieveCategory(((VKCSubCategory)cats.next()).getSubCategoryId());
                        String subCatPath = subCat.getCategoryId().toString();
                        
                        if(parser!=null) {
                            parser.addSubCategory(subCat, subCatPath + "/" + indexFileName);
                        }

                        createFiles(currentPath, subCat, recursivly, includeVersion, withVirtualDocs, user, resource);
                    } catch (Exception e) {
                        VKCLogManager.errorLog(this, "", e.getMessage(), e);
                    }
                }
            }
            
            Iterator docs = cat.getDocuments().iterator();
            VKCDocument doc;
            HashMap versionsTable = new HashMap();
            List documentVersions = null;
            
            while (docs.hasNext()) {
                doc = (VKCDocument) docs.next();
                
                if(parser!=null) {
                    parser.addDocument(doc);
                }
                
                documentVersions = new ArrayList();
                
                writeDocumentData(currentPath, doc, includeVersion, parser);
                documentVersions.add(doc);
                
                if (includeVersion) {
                    // Walks the predecessor chain back from the current document, writing every
                    // earlier version. For example, id 42 with preDocId 30, whose own preDocId is
                    // null, writes 42 and then 30. A failed lookup ends the chain at that point.
                    Integer preDocId = doc.getPreDocId();
                    
                    while (preDocId != null) {
                    	try {
	                    	VKCDocument preDoc = VKCDocumentSerializer.retrieveDocument(preDocId);
	                    	
	                    	writeDocumentData(currentPath, preDoc, includeVersion, parser);
	                    	documentVersions.add(preDoc);
	                    	preDocId = preDoc.getPreDocId();
                    	} catch(Exception e) {
                            preDocId = null;
                            VKCLogManager.infoLog(this, "retrieve document:"+e);
                        }
                    }
                }
                
                // Maps the path of the document's version page to its versions, newest first.
                versionsTable.put(currentPath + File.separator + documentIndexFileName + "id_" + doc.getDocumentId() + ".html", documentVersions);
            }
            
            //including virtual documents into archive
        	if(withVirtualDocs) {
	        	Iterator virtualdocs = cat.getVirtualDocuments(user).iterator();
	        	while (virtualdocs.hasNext()) {
	                VKCDocument virtualdoc = (VKCDocument) virtualdocs.next();
	                
	                if(parser!=null) {
	                    parser.addVirtualDocument(virtualdoc);
	                }
	                
	                documentVersions = new ArrayList();
	                
	                writeDocumentData(currentPath, virtualdoc, includeVersion, parser);
	                documentVersions.add(virtualdoc);
	                
	                if (includeVersion) {
	                    Integer preDocId = virtualdoc.getPreDocId();
	                    
	                    while (preDocId != null) {
	                    	try {
	                    		VKCDocument preDoc = VKCDocumentSerializer.retrieveDocument(preDocId);
		                    	
		                    	writeDocumentData(currentPath, preDoc, includeVersion, parser);
		                    	documentVersions.add(preDoc);
		                    	preDocId = preDoc.getPreDocId();
	                    	} catch(Exception e) {
                                preDocId = null;
                                VKCLogManager.infoLog(this, "retrieve document:"+e);
                            }
	                    }
	                }
	                
	                versionsTable.put(currentPath + File.separator + documentIndexFileName + "id_" + virtualdoc.getDocumentId() + ".html", documentVersions);
	        	}
        	}
	        
	        		//create new Index file
	        		if(parser!=null) {
	            parser.setResources(resource);
	            
	            //Write List of parent categories
	            for(int i =0; i<categories.size()-1; i++) {
	                // The loop stops before the last element, which is the current category
	                // itself: with a stack of root, sub and leaf, the leaf index lists root and
	                // sub.
	                parser.addParentCategory((VKCCategory)categories.get(i));
	            }
	            
	            parser.createIndexFile(currentPath + File.separator + indexFileName, includeVersion);
	            
	            //create Document index files
	            Iterator iterator = versionsTable.entrySet().iterator();
	            Map.Entry entry;
	            
	            while (iterator.hasNext()) {
	            	entry = (Map.Entry)iterator.next();
	            	
	            	String key = (String)entry.getKey();
	            	List value = (List)entry.getValue();
	            	
	            	// A version page is written only when the document has at least one earlier
	            	// version in its list.
	            	if (value.size() > 1)
	            		parser.createDocumentIndexFile(key, value);
	            }
	            
	            if(cat.isProjectCategory()) {
	                parser.createProjectContactFile(currentPath + File.separator + projectcontactFileName);
	                parser.createProjectStateFile(currentPath + File.separator + projectstateFileName);
	            }
	            
	            parser.createXMLFile(currentPath + File.separator + xmlFileName);
	            
	            //remove last category
	            categories.remove(categories.size()-1);
	        }
            return currentPath;
        } else {
            // mkdir creates only one level and returns false when the directory already exists or
            // its parent is missing. In that case nothing is written for this category or its
            // sub-categories, and the path is still returned.
            VKCLogManager.infoLog(this, "Fail to create Path:"+currentPath);
            //error while creating directory
        }
        return currentPath;
    }
    
    /**
     * Writes document data to file.
     * @param currentPath
     * @param doc the VKCDocument to write to file.
     * @param includeVersion true if versions should be included, false otherwise.
     * @param parser A TemplateParser to whom the saved file is added.
     */
    private void writeDocumentData(String currentPath, VKCDocument doc, boolean includeVersion, ArchiveCategoryTemplateParser parser) {
    	String docTypeExtension = doc.getDocumentType().getExtension();
    	
    	// Link and note documents have no file content to save, so only their decoded name is
    	// registered with the parser.
    	if (docTypeExtension.equalsIgnoreCase("link") || 
    			docTypeExtension.equalsIgnoreCase("note")) {
    		parser.addDocumentFilename(doc.getDocumentId(), VKCStringUtils.decodeXmlEntities(doc.getName()));
    		return;
    	}
    	
        String fileName = docName2PathName(VKCStringUtils.decodeXmlEntities(doc.getName()));
        
        try {
            if (includeVersion) {
            	// Rebuilds the name around the last dot. report.pdf with version 3, id 42 and type
            	// extension pdf gives report-Version-3-Id-42.pdf. A name ending in a dot gets the
            	// suffix after the dot, and a name with no dot gets it appended. The type
            	// extension replaces the original one unless it is ?, in which case the original
            	// is kept.
            	int i = fileName.lastIndexOf('.');
            	
            	if (i > -1) {
            		if (fileName.endsWith(".")) { 
            			fileName = fileName + "-Version-" + doc.getVersionNo() + "-Id-" + doc.getDocumentId();
            		} else {
            			fileName = fileName.substring(0,i) + "-Version-" + doc.getVersionNo() + 
                         "-Id-" + doc.getDocumentId() + "." + (docTypeExtension.equals("?") ? fileName.substring(i + 1, fileName.length()) : docTypeExtension);
            		}
            	} else
            		fileName = fileName + "-Version-" + doc.getVersionNo() + 
                         "-Id-" + doc.getDocumentId();
            } else {
            	// Same scheme without the version number, so report.pdf with id 42 becomes
            	// report-Id-42.pdf.
            	int i = fileName.lastIndexOf('.');
            	
            	if (i > -1) {
            		if (fileName.endsWith(".")) { 
            			fileName = fileName + "-Id-" + doc.getDocumentId();
            		} else {
						fileName = fileName.substring(0,i) + 
		                         "-Id-" + doc.getDocumentId() + "." + (docTypeExtension.equals("?") ? fileName.substring(i + 1, fileName.length()) : docTypeExtension);
            		}
            	} else
            		fileName = fileName + 
                         "-Id-" + doc.getDocumentId();
            }
            
            InputStream stream = null;
            
            // Zipped content is read from the document's archive file by its display name;
            // otherwise the document supplies its own stream.
            if (doc.getZipped() != null && doc.getZipped().intValue() != 0) {
          	  File zippedFile = WebShare.archive.getFile(doc.getArchiveId());
          	  ZipFile zipFile = new ZipFile(zippedFile);
			  stream = ZipUtils.getUnzippedStream(zipFile, doc.getDisplayName());
            } else {
            	stream = doc.getInputStream();
            }
            
            FileUtils.saveInputStream( new File(VKCStringUtils.decodeXmlEntities(currentPath) + File.separator + fileName), stream, false);
       
        } catch(Exception e) {
            // Any failure while reading or saving the content is only logged.
            VKCLogManager.infoLog(this, "writedocumentdata:"+e);
        }
        // Runs even when saving failed, so the index still lists the computed file name.
        parser.addDocumentFilename(doc.getDocumentId(), fileName);
    }
    
    /**
     * Replaces characters not allowed in Windows file names, plus dots and control characters
     * below 0x20, with underscores, then trims spaces. For example, " Q1/Reports v2.0 " becomes
     * Q1_Reports v2_0.
     */
    public final static String catName2PathName(String catName) {
        char[] result = catName.toCharArray();
        
        for(int i = result.length -1; i >= 0; i--) {
            switch(result[i]) {
                case '\\' :
                case '/' :
                case ':' :
                case '*' :
                case '?' :
                case '"' :
                case '<' :
                case '>' :
                case '|' :
                case '.' : 
                    result[i] = '_';
                    break;
                default :
                    if(result[i] < 0x0020) {
                        result[i] = '_';
                    }
            }
        }
        
        //remove whitespace before and after and return String
        return new String(result).trim();
    }
    
    /**
     * Works like catName2PathName but keeps dots so file extensions survive; for example, a:b.pdf
     * becomes a_b.pdf.
     */
    public final static String docName2PathName(String docName) {
        char[] result = docName.toCharArray();
        
        for(int i = result.length -1; i >= 0; i--) {
            switch(result[i]) {
                case '\\' :
                case '/' :
                case ':' :
                case '*' :
                case '?' :
                case '"' :
                case '<' :
                case '>' :
                case '|' :
                    result[i] = '_';
                    break;
                default :
                    if(result[i] < 0x0020) {
                        result[i] = '_';
                    }
            }
        }
        
        //remove whitespace before and after and return String
        return new String(result).trim();
    }
}
