import javax.microedition.lcdui.Graphics;

/**
 * Element container: updates, sorts and draws held entities.
 */
public class SpriteGroup extends Entity {

    /**
     * Held objects list
     *
     * @see Entity#viewport
     */
    public ObjectList sprites;

    /**
     * Entities taken out of {@link #sprites}, released by {@link #clearAll()}
     */
    public ObjectList removed;

    /**
     * Set when {@link #sprites} needs sorting
     */
    public boolean needsSort;

    /**
     * Clip bounds x1, y1, x2, y2 in fixed-point format
     */
    public int[] bounds;
    /**
     * bounds x2 - x1 in fixed-point format
     */
    public int boundsWidth;
    /**
     * bounds y2 - y1 in fixed-point format
     */
    public int boundsHeight;

    public Entity leftKeyLabel;
    public Entity rightKeyLabel;

    /**
     * {@link #posX}, {@link #posY} as x1, y1, posX+{@link #boundsWidth}, posY+{@link #boundsHeight} as x2, y2
     */
    public int[] screenRect;

    public SpriteGroup() {
        bounds = new int[4];
        screenRect = new int[4];
        sprites = new ObjectList();
        this.removed = new ObjectList();
        // Coordinates carry 12 fractional bits; the default bounds cover the whole screen.
        setBounds(0, 0, GameApp.instance.screenWidth << 12, GameApp.instance.screenHeight << 12);
        screenRect[0] = this.posX;
        screenRect[1] = this.posY;
        screenRect[2] = screenRect[0] + boundsWidth;
        screenRect[3] = screenRect[1] + boundsHeight;
    }

    public int update() {
        return 0;
    }

    /**
     * Sorts sprite elements if the size > 1 and needs sort.
     */
    public final void sortIfNeeded() {
        // Sorting waits until needed; addSprite sets the flag.
        if (sprites.size > 1 && needsSort) {
            quickSort(0, sprites.size - 1, sprites);
            needsSort = false;
        }
    }

    /**
     * Quick sort elements by zOrder.<p>
     * After all recursions, the target is in ascending order from 0 to last.
     */
    public final void quickSort(int lowest, int highest, ObjectList list) {
        int low = lowest, high = highest;
        if (low >= high) return;
        // Two remaining elements are compared and swapped directly.
        if (low == high - 1) {    // direct compare if remains 2 elements
            if (((Entity) list.items[low]).zOrder > ((Entity) list.items[high]).zOrder) {
                Object swap = list.items[low];
                list.items[low] = list.items[high];
                list.items[high] = swap;
            }
            return;
        }
        // Move the middle element to the end as pivot
        Object pivot = list.items[low + high >> 1];
        list.items[low + high >> 1] = list.items[high];
        list.items[high] = pivot;
        while (low < high) {
            while (((Entity) list.items[low]).zOrder <= ((Entity) pivot).zOrder && low < high) low++;
            while (((Entity) pivot).zOrder <= ((Entity) list.items[high]).zOrder && low < high) high--;
            if (low < high) {    // do swap
                Object swap = list.items[low];
                list.items[low] = list.items[high];
                list.items[high] = swap;
            }
        }
        // The pivot goes to its final slot at high, then each side is sorted separately.
        list.items[highest] = list.items[high];
        list.items[high] = pivot;
        quickSort(lowest, low - 1, list);
        quickSort(high + 1, highest, list);
    }

    /**
     * Adds an element to the end and sorts when painting update.
     *
     * @param entity the entity to add
     */
    public final void addSprite(Entity entity) {
        sprites.add(entity);
        // The group becomes the entity's viewport.
        entity.viewport = this;
        needsSort = true;
    }

    public int dispose() {
        clearAll();
        return 0;
    }

    public final void clearAll() {
        for (int i = 0; i < sprites.size; i++) {
            Entity entity = (Entity) sprites.items[i];
            // An entity found in both lists is dropped from removed so release runs once.
            int removedIndex = removed.indexOfFrom(entity, 0);
            if (removedIndex != -1) removed.removeAt(removedIndex);    // prevent releasing the same instance again
            entity.release();
        }
        sprites.clear();
        for (int i = 0; i < removed.size; i++) {    // entities are being removed
            Entity entity = (Entity) removed.items[i];
            entity.release();
        }
        removed.clear();
    }

    public final void setBounds(int x1, int y1, int x2, int y2) {    // absolute x1, y1, x2, y2
        bounds[0] = x1;
        bounds[1] = y1;
        bounds[2] = x2;
        bounds[3] = y2;
        boundsWidth = x2 - x1;
        boundsHeight = y2 - y1;
        screenRect[0] = posX;
        screenRect[1] = posY;
        screenRect[2] = screenRect[0] + boundsWidth;
        screenRect[3] = screenRect[1] + boundsHeight;
    }

    public int loadStep(int progress) {
        return 100;
    }

    public void onCovered() {
    }

    public void onHide() {
    }

    public void onPause() {
    }

    public void onReset() {
    }

    public final boolean consumesKey(int key) {
        return false;
    }

    public final boolean consumesKeyUp(int key) {
        return false;
    }

    public void handleInput() {
    }

    /**
     * Renders visible elements clipped to the bounding box.
     */
    public void paintSprites(Graphics g) {
        for (int i = 0; i < sprites.size; i++) {
            Entity entity = (Entity) sprites.items[i];
            if (!entity.visible) continue;
            // Edges are turned into pixels relative to the group, then clipped to the bounds.
            int leftX = (entity.left >> 12) - (posX >> 12);
            int topY = (entity.top >> 12) - (posY >> 12);
            int rightX = (entity.right >> 12) - (posX >> 12);
            int bottomY = (entity.bottom >> 12) - (posY >> 12);
            int startX, startY, endX, endY;
            startX = leftX;
            startY = topY;
            if (leftX < bounds[0] >> 12) startX = bounds[0] >> 12;
            if (topY < bounds[1] >> 12) startY = bounds[1] >> 12;
            if (rightX > bounds[2] >> 12) endX = bounds[2] >> 12;
            else endX = rightX;
            if (bottomY > bounds[3] >> 12) endY = bounds[3] >> 12;
            else endY = bottomY;
            // Fully clipped entities are not drawn.
            if (startX >= endX || startY >= endY) continue;
            // The last two arguments give how much of the left and top was cut. For example, leftX
            // 5 with bound 10 gives startX 10 and offsetX 5.
            entity.draw(g, startX, startY, endX - startX, endY - startY, startX - leftX, startY - topY);
        }
    }

    public void paintLoading(Graphics g, int progress) {
    }

    public final void draw(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY) {
    }

    public void onFinish() {
        for (int i = 0; i < sprites.size; i++) {
            Entity entity = (Entity) sprites.items[i];
            entity.onFinish();
        }
    }

    public void update(int elapsedTime) {
        screenRect[0] = this.posX;
        screenRect[1] = this.posY;
        screenRect[2] = screenRect[0] + this.boundsWidth;
        screenRect[3] = screenRect[1] + this.boundsHeight;
        for (int i = 0; i < sprites.size; i++) {
            Entity entity = (Entity) sprites.items[i];
            entity.update(elapsedTime);
        }
        // Walks backwards so removeAt does not skip the next entry.
        for (int i = sprites.size - 1; i >= 0; i--) {
            Entity entity = (Entity) sprites.items[i];
            // A marked entity has its mark cleared and is moved to removed, which clearAll releases.
            if (entity.markedForRemoval) {
                entity.markedForRemoval = false;        // now removed
                sprites.removeAt(i);
                this.removed.add(entity);
            }
        }
    }
}
