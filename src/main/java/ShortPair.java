/**
 * Plain holder for two short values, first and second, with no behavior of its own.
 */
public final class ShortPair {
    public short first;
    public short second;
}
