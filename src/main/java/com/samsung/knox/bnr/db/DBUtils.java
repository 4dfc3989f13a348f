/*
 * Builds MediaStore query parts from category names and classifies result rows. formSelection and
 * formArguments take the same list and must stay in step. Each "DOCUMENTS" entry yields thirteen
 * _data placeholders and thirteen path patterns, while "IMAGE", "VIDEO" and "AUDIO" each yield one
 * mime_type placeholder and one pattern, so list entries should be only these four names.
 * getDataTypeFromMimeType reads a row and returns its mime type, or "DOCUMENTS" for a known file
 * extension when no mime type is present.
 */
package com.samsung.knox.bnr.db;

import android.database.Cursor;
import android.provider.MediaStore;

import com.samsung.knox.bnr.auth.common.LOG;

import java.util.ArrayList;

public class DBUtils {

	/**
	 * SQL LIKE patterns where % matches any run of characters, so "%/%.pdf" matches any path
	 * containing a slash that ends in .pdf.
	 */
	public final static String DOC_EXT_DOC = "%/%.doc";
	public final static String DOC_EXT_DOCX = "%/%.docx";
	public final static String DOC_EXT_GUL = "%/%.gul";
	public final static String DOC_EXT_HWP = "%/%.hwp";
	public final static String DOC_EXT_PDF = "%/%.pdf";
	public final static String DOC_EXT_PPT = "%/%.ppt";
	public final static String DOC_EXT_PPTX = "%/%.pptx";
	public final static String DOC_EXT_TXT = "%/%.txt";
	public final static String DOC_EXT_XKS = "%/%.xks";
	public final static String DOC_EXT_XLS = "%/%.xls";
	public final static String DOC_EXT_XLSX = "%/%.xlsx";
	public final static String DOC_EXT_HTM = "%/%.htm";
	public final static String DOC_EXT_HTML = "%/%.html";

	public final static String MIME_IMAGE = "image/%";
	public final static String MIME_VIDEO = "video/%";
	public final static String MIME_AUDIO = "audio/%";

	public final static String MEDIA_SELECTION = "mime_type like ?";
	/**
	 * Thirteen placeholders, one for each DOC_EXT pattern that formArguments adds; since all of
	 * them test _data, their order among themselves does not matter.
	 */
	public final static String DOC_SELECTION = "_data like ? OR _data like ? OR _data like ? OR _data like ? OR "
			+ "_data like ? OR _data like ? OR _data like ? OR _data like ? OR _data like ? OR "
			+ "_data like ? OR _data like ? OR _data like ? OR _data like ? ";

	/**
	 * Despite the prefix, these are literal suffixes passed to endsWith, not regular expressions.
	 */
	public final static String REGEX_DOC = ".doc";
	public final static String REGEX_DOCX = ".docx";
	public final static String REGEX_GUL = ".gul";
	public final static String REGEX_HWP = ".hwp";
	public final static String REGEX_PDF = ".pdf";
	public final static String REGEX_PPT = ".ppt";
	public final static String REGEX_PPTX = ".pptx";
	public final static String REGEX_TXT = ".txt";
	public final static String REGEX_XKS = ".xks";
	public final static String REGEX_XLS = ".xls";
	public final static String REGEX_XLSX = ".xlsx";
	public final static String REGEX_HTML = ".html";
	public final static String REGEX_HTM = ".htm";

	public static String getDataTypeFromMimeType(Cursor data) {
		// the mime type is used when present; otherwise documents are
		// recognised by the file extension of the _data path.
		String appType = null, mimeType = data.getString(data
				.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)), path = data
				.getString(data.getColumnIndex(MediaStore.MediaColumns.DATA));
		// A non-null mime type is returned as is, for example "image/jpeg", not mapped to a
		// category; with neither a mime type nor a known extension the result is null.
		if (mimeType != null) {
			appType = mimeType;
		} else if (isDocument(path)) {
			appType = "DOCUMENTS";
		}
		return appType;
	}
	
	public static boolean isDocument(String path){
		boolean result = false;
		if(path != null){
			// Matching is case-sensitive, so "report.PDF" is not a document.
			if(path.endsWith(REGEX_DOC)
					|| path.endsWith(REGEX_DOCX)
					|| path.endsWith(REGEX_GUL)
					|| path.endsWith(REGEX_HWP)
					|| path.endsWith(REGEX_PDF)
					|| path.endsWith(REGEX_PPT)
					|| path.endsWith(REGEX_PPTX)
					|| path.endsWith(REGEX_TXT)
					|| path.endsWith(REGEX_XKS)
					|| path.endsWith(REGEX_XLS)
					|| path.endsWith(REGEX_XLSX)
					|| path.endsWith(REGEX_HTML)
					|| path.endsWith(REGEX_HTM)){
				result = true;
			}
		}
		return result;
	}
	
	public static String formSelection(ArrayList<String> pathList) {
		StringBuilder where = new StringBuilder();
		if (!pathList.isEmpty()) {
			for (int i = 0; i < pathList.size(); i++) {
				if(pathList.get(i).equals("DOCUMENTS")){
					where.append(DOC_SELECTION);
				}else{
					where.append(MEDIA_SELECTION);
				}
				// Joins groups with OR: ["IMAGE", "DOCUMENTS"] gives "mime_type like ? OR " plus
				// the thirteen _data tests, fourteen placeholders matching the fourteen values
				// from formArguments; an empty list gives an empty string.
				if (i != pathList.size() - 1) {
					where.append(" OR ");
				}
			}
		}
		return where.toString();
	}

	public static String[] formArguments(ArrayList<String> pathList) {
		ArrayList<String> argumentList = new ArrayList<String>();
		String[] argumentArray;

		for (String path : pathList) {
			if (path.equals("IMAGE")) {
				argumentList.add(MIME_IMAGE);
			} else if (path.equals("VIDEO")) {
				argumentList.add(MIME_VIDEO);
			} else if (path.equals("DOCUMENTS")) {
				argumentList.add(DOC_EXT_DOC);
				argumentList.add(DOC_EXT_DOCX);
				argumentList.add(DOC_EXT_GUL);
				argumentList.add(DOC_EXT_HWP);
				argumentList.add(DOC_EXT_PDF);
				argumentList.add(DOC_EXT_PPT);
				argumentList.add(DOC_EXT_PPTX);
				argumentList.add(DOC_EXT_TXT);
				argumentList.add(DOC_EXT_XKS);
				argumentList.add(DOC_EXT_XLS);
				argumentList.add(DOC_EXT_XLSX);
				argumentList.add(DOC_EXT_HTM);
				argumentList.add(DOC_EXT_HTML);
			} else if (path.equals("AUDIO")) {
				argumentList.add(MIME_AUDIO);
			}
		}

		// The array keeps list order, which must match the placeholder order that formSelection
		// produces.
		argumentArray = new String[argumentList.size()];
		argumentArray = argumentList.toArray(argumentArray);
		
		for(String str : argumentArray){
			LOG.d("KnoxBNR", " " + str);
		}

		return argumentArray;
	}
}
