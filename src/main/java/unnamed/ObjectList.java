/*
 * Stores Sprite2 items in a growable array whose first size slots hold the live items. add appends
 * at slot size and calls grow first when every slot is in use. get and remove check the index
 * against size. remove shifts later items down one slot so the order is kept.
 */
package unnamed;

/**
 * Keeps Sprite2 items in insertion order within the first size slots. Null is rejected.
 */
public final class ObjectList {

	private Sprite2[] items;
	/**
	 * Slots added each time the array fills; grow adds one slot instead when this is 0.
	 */
	private int growStep;
	/**
	 * Count of live items; get and remove reject any index at or past it.
	 */
	public int size;

	public ObjectList() {
		this(32, 32);
	}

	public ObjectList(int initialCapacity, int growStep) {
		this.items = new Sprite2[initialCapacity];
		this.growStep = growStep;
	}

	public final Sprite2 get(int index) {
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException("the index [" + index + "] is not valid for this list with the size [" + this.size + "].");
		}
		return this.items[index];
	}

	public final Sprite2 remove(int index) {
		if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("the index [" + index + "] is not valid for this list with the size [" + this.size + "].");
		}
		Sprite2 member = this.items[index];
		// Moves each later item down one slot; with size 4 and index 1, items 2 and 3 move to
		// slots 1 and 2.
		for (int i = (index + 1); i < this.size; i++) {
			this.items[i - 1] = this.items[i];
		}
		this.size--;
		return member;
	}

	public final void clear() {
		for (int i = 0; i < this.size; i++) {
			this.items[i] = null;
		}
		this.size = 0;

	}

	public final void add(Sprite2 item) {
		if (item == null) {
			throw new IllegalArgumentException("crlArrayList cannot contain null.");
		}
		if (this.size >= this.items.length) {
			this.grow();
		}
		this.items[this.size] = item;
		this.size++;
	}

	private void grow() {
		int length = this.items.length;
		int newLength = length + this.growStep;
		// A growStep of 0 would leave the length unchanged and the write in add would overflow, so
		// one slot is added instead.
		if (newLength == length) {
			newLength++;
		}
		Sprite2[] newMembers = new Sprite2[newLength];
		// Only the first size slots are copied because later slots hold no live item.
		System.arraycopy(this.items, 0, newMembers, 0, this.size);
		this.items = newMembers;
	}
}
