/**
 * A growable array list of objects compared with equals, where items and size are public and only
 * the first size slots hold entries. add grows the array through ensureCapacity, removals shift
 * later entries down and null the freed slot, and clear nulls every used slot so the list keeps no
 * stale references.
 */
public final class ObjectList
{
    public Object[] items;
    public int size;
    public int growStep;
    
    public ObjectList(final int capacity, final int growStep) {
        if (capacity < 0) {
            return;
        }
        this.items = new Object[capacity];
        this.growStep = growStep;
    }
    
    public ObjectList() {
        // The default list starts with 10 slots and doubles its capacity whenever it is full.
        this(10, 0);
    }
    
    /**
     * A growStep of 0 or below doubles capacity; otherwise growStep is added. The result is at
     * least minCapacity. Length 10 grows to 20, or to 15 with step 5, and an empty array grows
     * straight to minCapacity.
     */
    private final void ensureCapacity(final int minCapacity) {
        final int length = this.items.length;
        final Object[] oldItems = this.items;
        int newLength = this.growStep;
        if (newLength <= 0) {
            newLength = length * 2;
        }
        else {
            newLength = length + newLength;
        }
        int capacity = newLength;
        if (newLength < minCapacity) {
            capacity = minCapacity;
        }
        this.items = new Object[capacity];
        // Only the first size slots are copied; the rest of the new array stays null.
        System.arraycopy(oldItems, 0, this.items, 0, this.size);
    }
    
    public final int indexOf(final Object o) {
        return this.indexOfFrom(o, 0);
    }
    
    public final int indexOfFrom(final Object o, final int start) {
        // A null argument is matched by identity because equals cannot be called on it; both
        // searches begin at start and stop before size.
        if (o == null) {
            for (int i = start; i < this.size; ++i) {
                if (this.items[i] == null) {
                    return i;
                }
            }
        }
        else {
            for (int j = start; j < this.size; ++j) {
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
    
    public final void removeAt(final int index) {
        if (index < this.size) {
            if (index < 0) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            final int count;
            // Removing index 2 of 5 moves the 2 entries at 3 and 4 down one slot; removing the
            // last entry moves nothing.
            if ((count = this.size - index - 1) > 0) {
                System.arraycopy(this.items, index + 1, this.items, index, count);
            }
            // Nulling the old last slot drops the list's reference to the moved or removed object.
            this.items[--this.size] = null;
            return;
        }
        else {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer(String.valueOf(index)).append(" >= ").append(this.size).toString());
        }
    }
    
    public final void add(final Object o) {
        final int newSize;
        // ensureCapacity is asked for just one more slot, so its grow step usually decides the new
        // length.
        if ((newSize = this.size + 1) > this.items.length) {
            this.ensureCapacity(newSize);
        }
        this.items[this.size++] = o;
    }
    
    public final boolean remove(final Object o) {
        final int index;
        // Only the first match is removed.
        if ((index = this.indexOfFrom(o, 0)) >= 0) {
            this.removeAt(index);
            return true;
        }
        return false;
    }
    
    public final void clear() {
        for (int i = 0; i < this.size; ++i) {
            this.items[i] = null;
        }
        this.size = 0;
    }
}
