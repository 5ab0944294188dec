/*
 * Default split strategy that answers each split request with a new SplitterIterator over the
 * given splitter and sequence.
 */
package ads.client;

import java.util.Iterator;

final class DefaultSplitStrategy implements SplitStrategy {
    @Override
    public final Iterator split(Splitter splitter, CharSequence sequence) {
        return new SplitterIterator(this, splitter, sequence);
    }

    DefaultSplitStrategy(int i) {}
}
