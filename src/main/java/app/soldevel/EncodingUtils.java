/*
 * Converts strings between raw and encoded forms: URL form encoding in UTF-8, Base64 through
 * JGit's Base64, and a reversible name escape for identifiers. The plain variants wrap failures in
 * AttributeException. The Safe variants log the failure and return their input unchanged.
 */
package app.soldevel;

import app.attributes.AttributeException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.eclipse.jgit.util.Base64;

public class EncodingUtils {
	public static String urlEncode(String literal) throws AttributeException {
		try {
			// NOTE: hyphens (dashes) are left unencoded even though they can be represented as percent-encoded
			return URLEncoder.encode(literal, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AttributeException(e);
		}
	}

	public static String urlEncodeSafe(String literal) {
		try {	
			return urlEncode(literal);
			
		} catch (AttributeException e) {
			Check.getLogger().error(e.getMessage(), e);
			// On failure the caller gets the unencoded input back, so the result is not guaranteed
			// to be encoded.
			return literal;
		}
	}
	
	public static String urlDecode(String encodedLiteral) throws AttributeException {
		try {
			return URLDecoder.decode(encodedLiteral, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AttributeException(e);
		}
	}
	
	public static String urlDecodeSafe(String encodedLiteral) {
		try {
			return URLDecoder.decode(encodedLiteral, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Check.getLogger().error(e.getMessage(), e);
			return encodedLiteral;
		}
	}
	

	public static String base64Encode(byte[] data) {
		return Base64.encodeBytes(data);
	}
	
	public static byte[] base64Decode(String encodedData) throws AttributeException {
		
		// An empty string gives an empty array without calling the decoder. Any decoder failure,
		// whatever its type, is rethrown as AttributeException.
		if (encodedData.length() == 0) {
			return new byte[] {};
		}
		
		try {
			return Base64.decode(encodedData);
		}
		catch (Exception e) {
			throw new AttributeException(e);
		}
	}
	
	/**
	 * Keeps only ASCII letters and digits and writes every other char as an underscore plus four
	 * hex digits, left-padded with zeros. For example "a b" becomes "a_0020b". An underscore
	 * itself becomes "_005f", so unescapeName can treat each underscore as the start of an escape.
	 */
	public static String escapeName(String name) {
		StringBuilder output = new StringBuilder();
		
		for (int i = 0; i < name.length(); ++i) {
			char c = name.charAt(i);
			if (c >= 'A' && c <= 'Z' 
					|| c >= 'a' && c <= 'z'
					|| c >= '0' && c <= '9') {
				output.append(c);
			}
			else {
				output.append("_");
				String hex = Integer.toHexString(c);
				while (hex.length() < 4) {
					hex = "0" + hex;
				}
				output.append(hex);
			}
		}
		return output.toString();
	}
	
	public static String unescapeName(String escapedName) throws AttributeException {
		StringBuilder output = new StringBuilder();
		for (int i = 0; i < escapedName.length(); ++i) {
			char c = escapedName.charAt(i);
			if (c == '_') {
				// At least four chars must follow the underscore. For "x_002" (length 5) the
				// underscore is at i=1 and 1 >= 5-4, so it throws. Non-hex digits make parseInt
				// throw NumberFormatException rather than AttributeException.
				if (i >= escapedName.length() - 4) {
					throw new AttributeException(escapedName);
				}
				String hex = "" + escapedName.charAt(i+1) 
					+ escapedName.charAt(i+2)
					+ escapedName.charAt(i+3)
					+ escapedName.charAt(i+4);
				c = (char) Integer.parseInt(hex, 16);
				output.append(c);
				// Skips the four hex digits; the loop's ++i then steps past the last of them.
				i = i + 4;
			}
			else {
				output.append(c);
			}
		}
		return output.toString();		
	}

}
