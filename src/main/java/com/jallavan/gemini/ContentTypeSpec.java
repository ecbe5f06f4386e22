package com.jallavan.gemini;

import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Represents a content type possessing the following properties:
 * <ul>
 * <li><b>Extensions</b> - An <code>ArrayList</code> which contains file <code>String</code> extensions</li>
 * <li><b>Description</b> - A <code>String</code> describing the content type</li>
 * <li><b>Name</b> - The content type's name</li>
 * </ul>
 */
public class ContentTypeSpec extends DefaultHandler implements Specification {	
	/**
	 * This is the default category for every content type built by the public constructor.
	 */
	public static final String CUSTOM_CATEGORY_NAME = "Custom Types";
	
	private String description;
	private String contentName;	
	private ArrayList extensions;
	private String category;
	
	/**
	 * Retrieves the description for this content type.
	 * 
	 * @return a <code>String</code> describing this content type
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Establishes the description for this content type.
	 * 
	 * @param desc a <code>String</code> describing this content type
	 */
	public void setDescription(String desc) {
		description = desc;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return contentName;
	}
	
	/**
	 * @return the file extensions representing this content type
	 */
	protected ArrayList getExtensions() {
		// This returns the internal list itself, so changes made through it alter this content
		// type.
		return extensions;
	}
	
	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}
	
	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}
	
	/**
	 * Utility method to return the name of the content type.
	 * 
	 * @return the content type's <code>String</code> representation
	 */
	public String toString() {
		return this.getName();
	}
	
	public String debugString() {
		// This throws NullPointerException if contentName and extensions are both null; otherwise
		// extensions is never null after construction.
		String s = "ContentTypeSpec name: " + contentName + "\nExtensions: ";
		for(int i=0; i < extensions.size(); i++) {
			s += (String)extensions.get(i) + "  ";
		}
		
		return s;
	}
	
	/**
	 * Constructor which creates a new <code>ContentTypeSpec</code> based on the given information.<br><br>
	 * 
	 * @param name the name of this content type
	 * @param ext an <code>ArrayList</code> of file extensions representing this content type
	 * @exception IllegalArgumentException when 'name' and/or 'ext' are <code>null</code> or empty
	 */
	public ContentTypeSpec(String name, ArrayList ext) throws IllegalArgumentException {
		if(name == null || ext == null || name.length() == 0 || ext.size() == 0)
			throw new IllegalArgumentException("A non-null String and ArrayList with length and size greater than zero must be provided to this constructor.");
				
		contentName = name;
	
		// copy the 'ext' ArrayList so later changes to the passed list
		// don't affect this ContentTypeSpec object
		extensions = new ArrayList(ext);
		
		category = CUSTOM_CATEGORY_NAME;
	}
	
	/**
	 * Creates a content type with the given name, no extensions and an empty category.
	 * 
	 * @param name the name of this content type
	 */
	protected ContentTypeSpec(String name) {
		// Unlike the public constructor, this one does not check name, so it may be null or empty
		// and toString() then returns it unchanged.
		contentName = name;
		extensions = new ArrayList();
		category = "";
	}
	
}
