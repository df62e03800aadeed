/*
 * Keeps a growable list of int indexes plus a stopped flag, used to record and replay positions
 * taken through a datum. Indexes are appended one at a time or copied from another instance, and
 * reset empties the list without shrinking the array.
 */
package org.talend.maplang.mql.interpreter.datum;

import java.util.Arrays;

public class FastIndexes {

    private int[] indexes;

    private int size;

    /**
     * Set when a lookup cannot follow indexes, as DatumAdapter's default field access does.
     */
    private boolean stopped;

    public FastIndexes() {
        this(1);
    }

    public FastIndexes(int initialCapacity) {
        this.indexes = new int[initialCapacity];
        this.reset();
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Final and called from the constructor; only size and the flag change, so old values stay in
     * the array past size.
     */
    public final void reset() {
        this.size = 0;
        this.stopped = false;
    }

    public boolean hasIndexes() {
        return this.size > 0;
    }

    public int getIndex(int idx) {
        return this.indexes[idx];
    }

    public int getSize() {
        return this.size;
    }

    /**
     * Grows by one slot when full: from capacity 1, the second append makes a 2-slot array and the
     * third makes a 3-slot one.
     */
    public void appendIndex(int index) {
        if (this.size >= this.indexes.length) {
            this.increaseCapacity();
        }
        this.append(index);
    }

    private void append(int index) {
        this.indexes[this.size] = index;
        this.size++;
    }

    /**
     * Grows once by exactly the shortfall: with size 2 and capacity 3, adding 4 indexes gives
     * newSize 6 and grows by 3.
     */
    public void appendIndexes(FastIndexes indexes) {
        int newSize = this.size + indexes.getSize();
        if (newSize > this.indexes.length) {
            this.increaseCapacity(newSize - this.indexes.length);
        }
        for (int i = 0; i < indexes.getSize(); i++) {
            this.append(indexes.getIndex(i));
        }
    }

    private void increaseCapacity() {
        this.increaseCapacity(1);
    }

    private void increaseCapacity(int amount) {
        this.indexes = this.increaseCapacity(this.indexes, amount);
    }

    private int[] increaseCapacity(int[] array, int amount) {
        int[] arrayCopy = new int[array.length + amount];
        System.arraycopy(array, 0, arrayCopy, 0, array.length);
        return arrayCopy;
    }

    @Override
    public String toString() {
        return "FastIndexes [indexes=" + Arrays.toString(this.indexes) + ", stopped=" + this.stopped + "]";
    }
}
