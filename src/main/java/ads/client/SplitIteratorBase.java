/*
 * Base iterator that walks a sequence token by token. Subclasses report where the next separator
 * starts and ends, and computeNext cuts out the text between separators. start becomes -1 once the
 * end is reached, and limit counts the tokens left before the rest of the sequence is returned
 * whole.
 */
package ads.client;

abstract class SplitIteratorBase extends AbstractIterator {
    int limit;
    final SeparatorMatcher matcher;
    final CharSequence sequence;
    int start = 0;

    abstract int separatorEnd(int i);

    abstract int separatorStart(int i);

    protected SplitIteratorBase(Splitter splitter, CharSequence charSequence) {
        this.matcher = Splitter.matcherOf(splitter);
        this.limit = Integer.MAX_VALUE;
        this.sequence = charSequence;
    }

    @Override
    protected final Object computeNext() {
        // tokenStart is fixed before the loop, while start moves past each separator, so a skipped
        // empty match widens the current token instead of starting a new one.
        int tokenStart = this.start;
        int tokenEnd;
        while (true) {
            int position = this.start;
            if (position == -1) {
                endOfData();
                return null;
            }
            // separatorStart returns -1 when no separator is left, so the final token runs to the
            // end of the sequence.
            tokenEnd = separatorStart(position);
            int next;
            if (tokenEnd == -1) {
                tokenEnd = this.sequence.length();
                this.start = -1;
                next = -1;
            } else {
                next = separatorEnd(tokenEnd);
                this.start = next;
            }
            // A separator ending exactly at tokenStart would give no progress. For example, an
            // empty match at index 0 returns next 0, so start moves to 1 and the search repeats
            // from there.
            if (next != tokenStart) {
                break;
            }
            // An empty separator match at the token start: move one character on.
            next++;
            this.start = next;
            if (next > this.sequence.length()) {
                this.start = -1;
            }
        }
        // The boundary characters are read, but nothing is trimmed.
        if (tokenStart < tokenEnd) {
            this.sequence.charAt(tokenStart);
        }
        if (tokenStart < tokenEnd) {
            this.sequence.charAt(tokenEnd - 1);
        }
        // When limit reaches 1, the token is stretched to the end of the sequence and iteration
        // stops. For example, limit 2 on a,b,c gives a and then b,c.
        int limit = this.limit;
        if (limit == 1) {
            tokenEnd = this.sequence.length();
            this.start = -1;
            if (tokenEnd > tokenStart) {
                this.sequence.charAt(tokenEnd - 1);
            }
        } else {
            this.limit = limit - 1;
        }
        // The range is copied into a new String, so each token stays independent of the source
        // sequence.
        return this.sequence.subSequence(tokenStart, tokenEnd).toString();
    }
}
