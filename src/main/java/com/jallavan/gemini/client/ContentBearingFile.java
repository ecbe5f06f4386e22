package com.jallavan.gemini.client;

import com.jallavan.gemini.FileIO;
import com.jallavan.io.CommonOps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A file in a tree of Gemini content files: specification files (.svc, .ntc),
 * query files (.qry), results files (.html) and group directories (.group).
 */
public class ContentBearingFile extends File {

	private boolean specFile;
	private boolean queryFile;
	private boolean resultsFile;
	private boolean groupDirectory;
	
	private String canonicalName;
	
	private ContentBearingFile[] children;
	private ContentBearingFile parent;
	
	/**
	 * Determines the kind of this file from its name and, unless it is a leaf,
	 * builds the child files that carry Gemini content.
	 */
	private final void init() {

		// determine type of file via filename
		if (getName().endsWith(".svc") || getName().endsWith(".ntc")) {
			specFile = true;
		}
		else if (getName().endsWith(".qry")) {
			queryFile = true;
		}
		else if (getName().endsWith(".html")) {
			resultsFile = true;
		}
		else if (getName().endsWith(".group") && isDirectory()) {
			groupDirectory = true;
		}

		canonicalName = buildCanonicalName(getName());

		// Spec, query and results files are leaves, so they never list their contents and keep an
		// empty children array.
		if (specFile || queryFile || resultsFile) {
			// leaves of the tree have no children
			return;
		}

		// go recursive to build children.
		File[] files = listFiles();

		// Candidate children are gathered here first so the children array can be sized exactly to
		// the number that match.
		ArrayList al = new ArrayList();
		
		// keep only files with a Gemini content extension
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				if ( fileName.endsWith(".svc")
					|| fileName.endsWith(".ntc")
					|| fileName.endsWith(".group")
					|| fileName.endsWith(".qry")
					|| fileName.endsWith(".html")
					) {
					al.add(files[i]);
				}
			}

			children = new ContentBearingFile[al.size()];
			for (int i = 0; i < al.size(); i++) {
				// Each child is built from its absolute path, so construction recurses down the
				// whole content tree at once.
				children[i] = new ContentBearingFile(((File) al.get(i)).getAbsolutePath());
				children[i].setParent(this);
			}
		}
	}

	private final String buildCanonicalName(String filename) {
		String name;

		// lastIndexOf strips only the final extension, e.g. "a.b.qry" becomes "a.b".
		int wherePeriod = filename.lastIndexOf(".");

		// the top-level folders get descriptive names
		if (filename.equals(FileIO.SERVICES_FOLDER.getName())) {
			name = "All Search Services";
		}
		else if (filename.equals(FileIO.CONTENT_TYPES_FOLDER.getName())) {
			name = "All Content Types";
		}
		else {
			// strip the extension
			if (wherePeriod != -1) {
				name = filename.substring(0, wherePeriod);
			}
			// just the name
			else {
				name = filename;
			}
		}
		
		return name;
	}

	public void setParent(final ContentBearingFile cbf) {
		parent = cbf;
	}

	/**
	 * The display name is rebuilt from dest once the rename has succeeded.
	 */
	public boolean renameTo(final File dest) {
		boolean renamed = super.renameTo(dest);
		if (renamed)
			canonicalName = buildCanonicalName(dest.getName());
		
		return renamed;
	}

	public String getContent() throws IOException {
		return new String(CommonOps.readFile(this));
	}

	public ContentBearingFile getParentCBF() {
		return parent;
	}
	
	public boolean isGroupDirectory() {
		return groupDirectory;
	}
	
	public boolean isSpecFile() {
		return specFile;
	}
	
	protected boolean isQueryFile() {
		return queryFile;
	}
	
	protected boolean isResultsFile() {
		return resultsFile;
	}

	public ContentBearingFile[] getChildren() {
		return children;
	}
	
	public String getCanonicalName() {
		return canonicalName;
	}
	
	/**
	 * Returns the canonical name of this file.
	 * @see java.io.File#toString()
	 */
	public String toString() {
		return getCanonicalName();
	}
	
	private final void initFields() {
		specFile = false;
		queryFile = false;
		resultsFile = false;
		groupDirectory = false;
		children = new ContentBearingFile[0];
	}

	public ContentBearingFile(final File f) {
		this(f.getAbsolutePath());
	}

	public ContentBearingFile(final String path) {
		super(path);

		// initFields must run before init, because init may return early and rely on children
		// already being the empty array.
		initFields();
		init();
	}

	public ContentBearingFile(final File parent, final String child) {

		super(parent, child);

		initFields();
		init();
	}

	public ContentBearingFile(final String parent, final String child) {

		super(parent, child);

		initFields();
		init();
	}
}
