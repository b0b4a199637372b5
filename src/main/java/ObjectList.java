/**
 * Growable array; only the first size slots of items are in use.
 */
public final class ObjectList
{
    public Object[] items;
    public int size;
    public int growStep;
    
    public ObjectList(final int n, final int n2) {
        if (n < 0) {
            return;
        }
        this.items = new Object[n];
        this.growStep = n2;
    }
    
    public ObjectList() {
        this(10, 0);
    }
    
    /**
     * A growStep of 0 or below doubles capacity; otherwise growStep is added. The result is at
     * least n. Length 10 grows to 20, or to 15 with step 5, and an empty array grows straight to
     * n.
     */
    private final void ensureCapacity(final int n) {
        final int length = this.items.length;
        final Object[] items = this.items;
        int growStep = this.growStep;
        if (growStep <= 0) {
            growStep = length * 2;
        }
        else {
            growStep = length + growStep;
        }
        int n2 = growStep;
        if (growStep < n) {
            n2 = n;
        }
        this.items = new Object[n2];
        System.arraycopy(items, 0, this.items, 0, this.size);
    }
    
    public final int indexOf(final Object o) {
        return this.indexOfFrom(o, 0);
    }
    
    /**
     * Null is matched by identity and other values by equals; the result is -1 when absent.
     */
    public final int indexOfFrom(final Object o, final int n) {
        if (o == null) {
            for (int i = n; i < this.size; ++i) {
                if (this.items[i] == null) {
                    return i;
                }
            }
        }
        else {
            for (int j = n; j < this.size; ++j) {
                if (o.equals(this.items[j])) {
                    return j;
                }
            }
        }
        return -1;
    }
    
    public final Object last() {
        if (this.size == 0) {
            return null;
        }
        return this.items[this.size - 1];
    }
    
    public final void removeAt(final int n) {
        if (n < this.size) {
            if (n < 0) {
                throw new ArrayIndexOutOfBoundsException(n);
            }
            final int n2;
            if ((n2 = this.size - n - 1) > 0) {
                System.arraycopy(this.items, n + 1, this.items, n, n2);
            }
            // Clearing the vacated slot drops the list's reference to the removed object.
            this.items[--this.size] = null;
            return;
        }
        else {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer(String.valueOf(n)).append(" >= ").append(this.size).toString());
        }
    }
    
    public final void add(final Object o) {
        final int n;
        if ((n = this.size + 1) > this.items.length) {
            this.ensureCapacity(n);
        }
        this.items[this.size++] = o;
    }
    
    /**
     * Removes only the first match.
     */
    public final boolean remove(final Object o) {
        final int indexOfFrom;
        if ((indexOfFrom = this.indexOfFrom(o, 0)) >= 0) {
            this.removeAt(indexOfFrom);
            return true;
        }
        return false;
    }
    
    /**
     * Capacity is kept; slots are nulled to drop their references.
     */
    public final void clear() {
        for (int i = 0; i < this.size; ++i) {
            this.items[i] = null;
        }
        this.size = 0;
    }
}
