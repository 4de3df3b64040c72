/*
 * Handles the system-maintenance export page for users who have admin privileges or may manage
 * their own users. When the request carries "action.export", the export objects are loaded into
 * the form and logged, then serialized with XStream into an XML file. ArchiveCategory builds an
 * archive of the form's category, and the XML and that archive are packed into one zip named after
 * the category and a timestamp. The zip's path and the archive's size are stored on the form, the
 * form is reset, and the page is built by the inherited handleInitializeAction. Any exception
 * leaves execute wrapped in a ServletException.
 */
package vkc.administration.action;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import vkc.administration.form.ExportMaintenanceForm;
import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCGroup;
import vkc.db.entities.VKCMigrationObjects;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCLanguageSerializer;
import vkc.misc.ArchiveCategory;
import vkc.misc.VKCLogManager;
import vkc.util.FileUtils;
import vkc.util.VKCStringUtils;
import vkc.view.bean.ResourceInfo;

public final class ExportMaintenanceAction extends SystemMaintenanceAction {
	/**
	 * The ${template.name} placeholder in the path is left as is here; this forward is returned on
	 * access denial together with the "vkcinfo" message key.
	 */
	private ActionForward INFO_FORWARD = new ActionForward("/templates/${template.name}/common/InfoPage.jsp");
	
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, 
			HttpServletRequest request, HttpServletResponse response) throws ServletException {

		try {
			ExportMaintenanceForm exportMaintenanceForm = (ExportMaintenanceForm) actionForm;
			VKCUser user = exportMaintenanceForm.getUser();
			
			// A user passes if either right is present; only a user lacking both sees the info
			// page.
			if (!user.hasAdminPrivileges() && !user.getManageOwnUsers()) {
				request.setAttribute("vkcinfo", "vkc.info.access_denied");
				return INFO_FORWARD;
			}
			
			if (request.getParameter("action.export") != null) {
				handleExportAction(exportMaintenanceForm, request);
				// The form is reset after every export attempt and before the page is built.
				exportMaintenanceForm.reset(mapping, request);
			}
			
			// Reached both for a plain page view and after an export.
			return handleInitializeAction(exportMaintenanceForm, request);
		} catch (Exception ex) {
			// Exceptions from the export, including its own ServletException, are wrapped once
			// more here.
			throw new ServletException(ex);
		}
	}

	/**
	 * Builds the export in the archive directory. The XML and the archive are intermediate files
	 * and are deleted in finally, so only the zip is left. An IOException is logged and shown as an
	 * error, not rethrown, so execute still resets the form and shows the page; other exceptions
	 * are rethrown.
	 */
	private void handleExportAction(ExportMaintenanceForm exportMaintenanceForm, HttpServletRequest request) throws ServletException {
		// These are declared outside the try so that finally can close the streams and delete the
		// intermediate files on every path.
		File archivedFile = null, exportObjects = null;
		FileOutputStream file = null;
		ZipOutputStream zos = null;
		FileInputStream fis = null, fis2 = null;

		VKCLogManager.migrationLog( exportMaintenanceForm.getUser().getFullName() , " started Export");
		try {
			File targetDirectory = exportMaintenanceForm.getArchiveDirectory();
			
			// The target directory is created on demand when it does not exist yet.
			if (!targetDirectory.exists()) {
				targetDirectory.mkdirs();
				targetDirectory.mkdir();
			}
			
			//Load all the categories, documents, groups and users to export
			exportMaintenanceForm.setAllExportObjects();
			//Debug
			VKCLogManager.migrationLog(this,"Following categories will be exported:");
			// These four loops only write to the migration log; they do not change what gets
			// exported.
			for( Iterator iterCat = exportMaintenanceForm.getExportCategories().iterator(); iterCat.hasNext();)
			{
				VKCCategory cat = (VKCCategory) iterCat.next();
				VKCLogManager.migrationLog( cat, "name: " + cat.getName() + " id: " + cat.getCategoryId());
			}
			
			VKCLogManager.migrationLog(this,"Following documents will be exported:");
			for( Iterator iterDoc = exportMaintenanceForm.getExportDocuments().iterator(); iterDoc.hasNext();)
			{
				VKCDocument doc = (VKCDocument) iterDoc.next();
				VKCLogManager.migrationLog( doc, "name: " + doc.getName() + " id: " + doc.getDocumentId());
			}
			
			VKCLogManager.migrationLog(this,"Following groups will be exported:");
			for( Iterator iterGroup = exportMaintenanceForm.getExportGroups().iterator(); iterGroup.hasNext();)
			{
				VKCGroup group = (VKCGroup) iterGroup.next();
				VKCLogManager.migrationLog( group, "name: " + group.getName() + " id: " + group.getGroupId());
			}
			
			VKCLogManager.migrationLog(this,"Following users will be exported:");
			for( Iterator iterUser = exportMaintenanceForm.getExportUsers().iterator(); iterUser.hasNext();)
			{
				VKCUser user = (VKCUser) iterUser.next();
				VKCLogManager.migrationLog( user, "name: " + user.getFullName() + " id: " + user.getUserId());
			}
			
			//Store the required queries, users, groups, documents and categories in a xml file using XStream
			VKCMigrationObjects objects = new VKCMigrationObjects();
			// The lists are the same ones that were just logged; the category queries and user
			// queries are exported as well but are not logged.
			objects.setMigrationCategories( exportMaintenanceForm.getExportCategories() );
			objects.setMigrationDocuments( exportMaintenanceForm.getExportDocuments() );
			objects.setMigrationGroups( exportMaintenanceForm.getExportGroups() );
			objects.setMigrationCategoryQueries( exportMaintenanceForm.getExportQueries() );
			objects.setMigrationUserQueries( exportMaintenanceForm.getExportUserQueries() );
			objects.setMigrationUsers( exportMaintenanceForm.getExportUsers() );
			
			//create a xml 
			String dateString = new SimpleDateFormat( "-yyyy-MM-dd-kk-mm-ss" ).format( new Date() );
			// The name is catName2PathName of the decoded category name, then "_Export_", then
			// dateString. Because dateString starts with a dash, the name contains "_Export_-".
			// The "kk" pattern gives hours 01 to 24. The zip at 143 reuses the same base name and
			// dateString, so the XML and the zip share a timestamp.
			exportObjects = new File(targetDirectory, ArchiveCategory.catName2PathName( VKCStringUtils.decodeXmlEntities( exportMaintenanceForm.getCategory().getName() ) ) +
							"_Export_" + dateString + ".xml" );
			XStream xstream = new XStream();
			// The whole VKCMigrationObjects graph becomes a single string, written in UTF-8, which
			// the import's XML reader assumes without a declaration.
			String xml = xstream.toXML(objects);
			
			file = new FileOutputStream(exportObjects);
			file.write(xml.getBytes("UTF-8"));
			
			VKCCategory cat = exportMaintenanceForm.getCategory();
			// Messages for the archive are resolved in the locale of the language selected on the
			// form.
			ResourceInfo resource = new ResourceInfo( exportMaintenanceForm.getResources(), VKCLanguageSerializer.getLanguage( exportMaintenanceForm.getLanguageId() ).getLocale() );
			ArchiveCategory archive=new ArchiveCategory();
			// The returned file is the archive that goes into the zip as "ArchiveFile.7z". The
			// null argument and the flags are passed through exactly as they come from the form.
			archivedFile = archive.createZipFile(cat, targetDirectory.getAbsolutePath(), null, exportMaintenanceForm.getRecursive(), exportMaintenanceForm.getIncludeVersion(), exportMaintenanceForm.isVirtualDocuments(),exportMaintenanceForm.getUser(),resource);
			// The size shown to the user is the length of this archive, measured before the zip
			// exists, and is formatted for the user's language id.
			exportMaintenanceForm.setFileSize(VKCStringUtils.formatBytes(archivedFile.length(),exportMaintenanceForm.getUser().getLanguage().getLanguageId().toString()));
			// The zip is placed in getArchiveDirectoryPath rather than targetDirectory, under the
			// same base name with a ".zip" extension.
			exportMaintenanceForm.setExportFile(new File(exportMaintenanceForm.getArchiveDirectoryPath(),ArchiveCategory.catName2PathName( VKCStringUtils.decodeXmlEntities( exportMaintenanceForm.getCategory().getName() ) ) +
							"_Export_" + dateString + ".zip"));
			// getCanonicalPath can throw IOException, which is handled by the IOException branch
			// below.
			exportMaintenanceForm.setExportFilePath(exportMaintenanceForm.getExportFile().getCanonicalPath());
			//Now Zip it
			zos = new ZipOutputStream(new FileOutputStream(exportMaintenanceForm.getExportFile()));
			
			// The copy buffer size comes from the form's BUFFER constant, and the buffer is shared
			// by both copy loops.
			byte[] readBuffer = new byte[ exportMaintenanceForm.BUFFER ];
	        int bytesIn = 0;
	        
	        //Copy the xml file and the archive into the zip
	        fis = new FileInputStream(exportObjects); 
	        // The entry names are fixed, so the names of the files on disk do not appear inside
	        // the zip.
	        ZipEntry anEntry = new ZipEntry( "Objects.xml");
	        zos.putNextEntry(anEntry);
	        // read returns -1 at end of file, and only bytesIn bytes are written because the last
	        // read may fill only part of the buffer.
	        while((bytesIn = fis.read(readBuffer)) != -1)
	        {
	        	zos.write(readBuffer, 0, bytesIn);
	        }
			
			fis2 = new FileInputStream(archivedFile);
	        anEntry = new ZipEntry( "ArchiveFile.7z");
	        zos.putNextEntry(anEntry);
	        while((bytesIn = fis2.read(readBuffer)) != -1)
	        {
	        	zos.write(readBuffer, 0, bytesIn);
	        }
	        
			// The zip is complete only once zos.close writes its central directory. Closing here,
			// before finally deletes the inputs, lets the success path finish normally.
			fis2.close();
			fis.close();
			zos.close();
			file.close();
			
			// The success text is looked up in the form's locale and handed to the page in the
			// "succeeded" request attribute.
			request.setAttribute("succeeded", exportMaintenanceForm.getResources().getMessage(exportMaintenanceForm.getLocale(), "vkc.administration.systemmaintenance.export.succeded"));
			VKCLogManager.migrationLog(this,"Export completed successfully");
		} catch (IOException e) {
			VKCLogManager.errorLog(e, "", e.getMessage());
			VKCLogManager.migrationLog(this,e.getMessage());
			System.err.println (e);
			e.printStackTrace();
			// A partial zip is removed, and the page tells of the failure.
			if (zos != null) {
				FileUtils.closeOutputStream(zos);
				exportMaintenanceForm.getExportFile().delete();
				exportMaintenanceForm.setExportFilePath(null);
			}
			ActionErrors errors = new ActionErrors();
			errors.add("export", new ActionError("error.export.failed"));
			saveErrors(request, errors);
		} catch (Exception ex) {
			VKCLogManager.errorLog(this, "", ex.getMessage(), ex);
			VKCLogManager.migrationLog(this,ex.getMessage());
			throw new ServletException(ex);
		}
		finally
		{
			// Finally runs on every path and deletes the XML and the archive once they have been
			// created, so only the zip can remain.
			FileUtils.closeInputStream(fis2);
			FileUtils.closeInputStream(fis);
			FileUtils.closeOutputStream(zos);
			FileUtils.closeOutputStream(file);
			if( exportObjects != null )
				exportObjects.delete();
			if( archivedFile != null )
				archivedFile.delete();
		}
	}
}
