/*
 * Splits text on single spaces and returns one token per call. For example, "ab cd" records
 * offsets 0 and 3, so nextToken returns "ab" and then "cd"; two adjacent spaces give an empty
 * token.
 */
package app.soldevel;

import java.util.ArrayList;

class Tokenizer {
    private final ArrayList offsets;
    private final String text;
    private int index;

    Tokenizer(String str) {
        this.text = str;
        this.offsets = new ArrayList();
        this.index = -1;
        scanSpaces();
    }

    private void scanSpaces() {
        offsets.add(Integer.valueOf(0));
        for (int i = 0; i < this.text.length(); i++) {
            if (this.text.charAt(i) == 32) {
                this.offsets.add(Integer.valueOf(i + 1));
            }
        }
    }

    public String nextToken() {
        this.index++;
        if (this.index == this.offsets.size() - 1) {
            return this.text.substring(((Integer) this.offsets.get(this.index)).intValue());
        }
        return this.text.substring(((Integer) this.offsets.get(this.index)).intValue(), ((Integer) this.offsets.get(this.index + 1)).intValue() - 1);
    }

    /**
     * Returns the number of spaces plus one; calling nextToken more often than this throws
     * IndexOutOfBoundsException.
     */
    public int countTokens() {
        return this.offsets.size();
    }
}
