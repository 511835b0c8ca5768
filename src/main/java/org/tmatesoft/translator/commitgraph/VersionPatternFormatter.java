/*
 * Maps a key made only of digits and dots to its text before the last dot followed by "x"; other
 * keys come back unchanged.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.Check;

final class VersionPatternFormatter
		implements NameTransformer
{

	public String map(String key) {
		Check.check(key.length() > 0);
		boolean onlyDigits = true;
		int lastDot = -1;
		for(int position = 0; position < key.length(); position++)
		{
			char current = key.charAt(position);
			if(!Character.isDigit(current) && current != '.')
			{
				onlyDigits = false;
				break;
			}
			if(current == '.')
				lastDot = position;
		}

		// E.g. "1.2.3" gives "1.2x", while "12" and ".5" come back unchanged because lastDot is -1
		// or 0.
		if(!onlyDigits || lastDot <= 0)
			return key;
		else
			return (new StringBuilder()).append(key.substring(0, lastDot)).append("x").toString();
	}
}
