package com.jallavan.gemini;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>StripHTMLEntities</b>
 *
 * Convert character entities in strings to their Unicode equivalents.
 */
public class StripHTMLEntities {

	/**
	 * Maps named HTML entities to single characters. Lookups are case-sensitive, so "Auml" and
	 * "auml" are different entries. The map is filled once when the class loads and is only read
	 * after that.
	 */
	static private final Map entityMap;

	/**
	 * Static initializer for entity table.
	 */

	static {

		// Set up a map of entity names & their values.
		entityMap = new HashMap(100);

		entityMap.put("quot",new Character('"')); //	Quotation mark
		entityMap.put("amp",new Character('&')); //	Ampersand
		entityMap.put("lt",new Character('<')); //	Less-than sign
		entityMap.put("gt",new Character('>')); //	Greater-than sign
		entityMap.put("nbsp",new Character('\u00A0')); //	Nonbreaking space
		entityMap.put("iexcl",new Character('\u00A1')); //	Inverted exclamation point
		entityMap.put("cent",new Character('\u00A2')); //	Cent sign
		entityMap.put("pound",new Character('\u00A3')); //	Pound sterling sign
		entityMap.put("curren",new Character('\u00A4')); //	Currency sign
		entityMap.put("yen",new Character('\u00A5')); //	Yen sign
		entityMap.put("brvbar",new Character('\u00A6')); //	Broken vertical bar
		entityMap.put("sect",new Character('\u00A7')); //	Section sign
		entityMap.put("uml",new Character('\u00A8')); //	Umlaut
		entityMap.put("copy",new Character('\u00A9')); //	Copyright symbol
		entityMap.put("ordf",new Character('\u00AA')); //	Feminine ordinal
		entityMap.put("laquo",new Character('\u00AB')); //	Opening angle quote (<<)
		entityMap.put("not",new Character('\u00AC')); //	Negation sign
		entityMap.put("shy",new Character('\u00AD')); //	Soft hyphen
		entityMap.put("reg",new Character('\u00AE')); //	Registered trademark
		entityMap.put("macr",new Character('\u00AF')); //	Macron
		entityMap.put("deg",new Character('\u00B0')); //	Degree sign
		entityMap.put("plusmn",new Character('\u00B1')); //	Plus or minus sign
		entityMap.put("sup2",new Character('\u00B2')); //	Superscript 2
		entityMap.put("sup3",new Character('\u00B3')); //	Superscript 3
		entityMap.put("acute",new Character('\u00B4')); //	Acute accent
		entityMap.put("micro",new Character('\u00B5')); //	Micro sign
		entityMap.put("para",new Character('\u00B6')); //	Pilcrow sign
		entityMap.put("middot",new Character('\u00B7')); //	Middle dot, centered
		entityMap.put("cedil",new Character('\u00B8')); //	Cedilla
		entityMap.put("sup1",new Character('\u00B9')); //	Superscript 1
		entityMap.put("ordm",new Character('\u00BA')); //	Masculine ordinal
		entityMap.put("raquo",new Character('\u00BB')); //	Closing angle quote (>>)
		entityMap.put("frac14",new Character('\u00BC')); //	Fraction 1/4
		entityMap.put("frac12",new Character('\u00BD')); //	Fraction 1/2
		entityMap.put("frac34",new Character('\u00BE')); //	Fraction 3/4
		entityMap.put("iquest",new Character('\u00BF')); //	Inverted question mark
		entityMap.put("Agrave",new Character('\u00C0')); //	Latin capital A with grave
		entityMap.put("Aacute",new Character('\u00C1')); //	Latin capital A with acute
		entityMap.put("Acirc",new Character('\u00C2')); //	Latin capital A with circumflex
		entityMap.put("Atilde",new Character('\u00C3')); //	Latin capital A with tilde
		entityMap.put("Auml",new Character('\u00C4')); //	Latin capital A with diaeresis
		entityMap.put("Aring",new Character('\u00C5')); //	Latin capital A with ring
		entityMap.put("AElig",new Character('\u00C6')); //	Latin capital AE
		entityMap.put("Ccedil",new Character('\u00C7')); //	Latin capital C with cedilla
		entityMap.put("Egrave",new Character('\u00C8')); //	Latin capital E with grave
		entityMap.put("Eacute",new Character('\u00C9')); //	Latin capital E with acute
		entityMap.put("Ecirc",new Character('\u00CA')); //	Latin capital E with circumflex
		entityMap.put("Euml",new Character('\u00CB')); //	Latin capital E with diaeresis
		entityMap.put("Igrave",new Character('\u00CC')); //	Latin capital I with grave
		entityMap.put("Iacute",new Character('\u00CD')); //	Latin capital I with acute
		entityMap.put("Icirc",new Character('\u00CE')); //	Latin capital I with circumflex
		entityMap.put("Iuml",new Character('\u00CF')); //	Latin capital I with diaeresis
		entityMap.put("ETH",new Character('\u00D0')); //	Latin capital ETH
		entityMap.put("Ntilde",new Character('\u00D1')); //	Latin capital N with tilde
		entityMap.put("Ograve",new Character('\u00D2')); //	Latin capital O with grave
		entityMap.put("Oacute",new Character('\u00D3')); //	Latin capital O with acute
		entityMap.put("Ocirc",new Character('\u00D4')); //	Latin capital O with circumflex
		entityMap.put("Otilde",new Character('\u00D5')); //	Latin capital O with tilde
		entityMap.put("Ouml",new Character('\u00D6')); //	Latin capital O with diaeresis
		entityMap.put("times",new Character('\u00D7')); //	Multiply sign
		entityMap.put("Oslash",new Character('\u00D8')); //	Latin capital O with slash
		entityMap.put("Ugrave",new Character('\u00D9')); //	Latin capital U with grave
		entityMap.put("Uacute",new Character('\u00DA')); //	Latin capital U with acute
		entityMap.put("Ucirc",new Character('\u00DB')); //	Latin capital U with circumflex
		entityMap.put("Uuml",new Character('\u00DC')); //	Latin capital U with diaeresis
		entityMap.put("Yacute",new Character('\u00DD')); //	Latin capital Y with acute
		entityMap.put("THORN",new Character('\u00DE')); //	Latin capital THORN
		entityMap.put("szlig",new Character('\u00DF')); //	Latin small sharp s
		entityMap.put("agrave",new Character('\u00E0')); //	Latin small a with grave
		entityMap.put("aacute",new Character('\u00E1')); //	Latin small a with acute
		entityMap.put("acirc",new Character('\u00E2')); //	Latin small a with circumflex
		entityMap.put("atilde",new Character('\u00E3')); //	Latin small a with tilde
		entityMap.put("auml",new Character('\u00E4')); //	Latin small a with diaeresis
		entityMap.put("aring",new Character('\u00E5')); //	Latin small a with ring
		entityMap.put("aelig",new Character('\u00E6')); //	Latin small ae
		entityMap.put("ccedil",new Character('\u00E7')); //	Latin small c with cedilla
		entityMap.put("egrave",new Character('\u00E8')); //	Latin small e with grave
		entityMap.put("eacute",new Character('\u00E9')); //	Latin small e with acute
		entityMap.put("ecirc",new Character('\u00EA')); //	Latin small e with circumflex
		entityMap.put("euml",new Character('\u00EB')); //	Latin small e with diaeresis
		entityMap.put("igrave",new Character('\u00EC')); //	Latin small i with grave
		entityMap.put("iacute",new Character('\u00ED')); //	Latin small i with acute
		entityMap.put("icirc",new Character('\u00EE')); //	Latin small i with circumflex
		entityMap.put("iuml",new Character('\u00EF')); //	Latin small i with diaeresis
		entityMap.put("eth",new Character('\u00F0')); //	Latin small eth
		entityMap.put("ntilde",new Character('\u00F1')); //	Latin small n with tilde
		entityMap.put("ograve",new Character('\u00F2')); //	Latin small o with grave
		entityMap.put("oacute",new Character('\u00F3')); //	Latin small o with acute
		entityMap.put("ocirc",new Character('\u00F4')); //	Latin small o with circumflex
		entityMap.put("otilde",new Character('\u00F5')); //	Latin small o with tilde
		entityMap.put("ouml",new Character('\u00F6')); //	Latin small o with diaeresis
		entityMap.put("divide",new Character('\u00F7')); //	Divide sign
		entityMap.put("oslash",new Character('\u00F8')); //	Latin small o with slash
		entityMap.put("ugrave",new Character('\u00F9')); //	Latin small u with grave
		entityMap.put("uacute",new Character('\u00FA')); //	Latin small u with acute
		entityMap.put("ucirc",new Character('\u00FB')); //	Latin small u with circumflex
		entityMap.put("uuml",new Character('\u00FC')); //	Latin small u with diaeresis
		entityMap.put("yacute",new Character('\u00FD')); //	Latin small y with acute
		entityMap.put("thorn",new Character('\u00FE')); //	Latin small thorn
		entityMap.put("yuml",new Character('\u00FF')); //	Latin small y with diaeresis

		entityMap.put("euro",new Character('\u20AC')); //	Euro
	}
	
	/**
	 * Replaces named and decimal numeric character entities with their characters.
	 */
	static public String decode(String string) {
	    StringBuffer strb = new StringBuffer();
		int len = string.length();
		char chrc;
		int end;
		Character cobj;
		
		for (int i = 0; i < len; i++) {
			chrc = string.charAt(i);
			switch (chrc) {
				case '&':
					// The reference ends at the first semicolon after the ampersand, however far
					// away it is. For example, in "a & b;" the text " b" is taken as the entity
					// name and found unknown, so only the ampersand is copied and the text after
					// it is read again.
					end = string.indexOf(';',i);
					// No terminating semicolon: keep the ampersand as is.
					if (end < 0) {
						strb.append(chrc);
						break;
					}
					String block = string.substring(i+1,end);
					cobj = null;
					// An empty reference "&;" skips both lookups and is copied through as "&;".
					if (block.length() != 0) {
						// Explicit code value.
						if (block.charAt(0) == '#') {
							try {
							// Only decimal numeric references are parsed. A hex form such as
							// "&#x41;" fails to parse and is kept as written. The value is cast to
							// char, so any code above 0xFFFF is reduced modulo 65536, and negative
							// values wrap around.
							cobj = new Character(
								(char) Integer.parseInt(block.substring(1)));
							}
							catch (NumberFormatException nfe) {
								cobj = null;
							}
						}
						// An entity name.
						else {
							cobj = (Character) entityMap.get(block);
						}
					}
					// An unknown reference keeps its ampersand; the rest is read on as text.
					if (cobj == null) {
						strb.append('&');
						break;
					}
					else
						strb.append(cobj.charValue());
					// Fast forward the loop
					i = end;
					break;
				default:
					strb.append(chrc);
					break;
			}
		}
		return strb.toString();
	}

	/**
	 * This is provided to help test this class.
	 */
	public static void main(String[] args) {
		ArrayList str = new ArrayList(); // input
		ArrayList ans = new ArrayList(); // expected (desired) output

		str.add(""); ans.add("");
		str.add("A B"); ans.add("A B");
		str.add("A &quot; B"); ans.add("A \" B");
		str.add("A &lt; B"); ans.add("A < B");
		str.add("A &#65; B"); ans.add("A A B");
		str.add("A &amp; B"); ans.add("A & B");
		str.add("> &amp; B"); ans.add("> & B");

		// Each result is only logged as passed or failed; nothing is thrown and no exit status is
		// set.
		for (int i = 0; i < str.size(); i++) {
			if (((String) ans.get(i)).equals(StripHTMLEntities.decode((String) str.get(i)))) {
				Logger.log(0, "Test " + i + " passed");
			}
			else {
				Logger.log(0, "Test " + i + " failed");
				Logger.log(0, "\tin:  " + str.get(i));
				Logger.log(0, "\tout:  " + decode((String) str.get(i)));
				Logger.log(0, "\tans:  " + ans.get(i));
			}
		}
	}
}
