/*
 * Lazy iterable over the pieces of a sequence. It stores only the splitter and the sequence, so
 * each iterator call starts a fresh split through Splitter. toString joins the pieces inside
 * brackets.
 */
package ads.client;

import java.util.Iterator;

final class SplitIterable implements Iterable {
    final CharSequence sequence;
    final Splitter splitter;

    SplitIterable(Splitter splitter, CharSequence charSequence) {
        this.sequence = charSequence;
        this.splitter = splitter;
    }

    @Override
    public final Iterator iterator() {
        return Splitter.splittingIterator(this.splitter, this.sequence);
    }

    @Override
    public final String toString() {
        // Runs a full split to build the text; for example, pieces a and b give [a, b].
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('[');
        Joiner.appendTo(stringBuilder, this, ", ");
        stringBuilder.append(']');
        return stringBuilder.toString();
    }
}
