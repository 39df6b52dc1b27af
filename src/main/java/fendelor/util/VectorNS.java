/*
 * Holds objects in an array that grows on demand, with elementCount telling how many leading slots
 * are in use. Lookups compare with equals, and null matches only null. Removals null the slots
 * they free, so the array keeps no reference to a removed object.
 */
package fendelor.util;

/**
 * An unsynchronised vector. The element array and count are open to callers that loop over
 * them directly; getAllElements returns the backing array, valid up to size().
 */
public class VectorNS
{
	private Object[] elementData;
	public int elementCount;

	public VectorNS()
	{
		this(10);
	}

	public VectorNS(int initialCapacity)
	{
		elementData = new Object[initialCapacity > 0 ? initialCapacity : 1];
	}

	/**
	 * Doubles the length, or jumps straight to min if doubling falls short; e.g. length 10 and min
	 * 11 gives 20. Only the first elementCount slots are copied.
	 */
	private void ensureCapacity(int min)
	{
		if (min > elementData.length)
		{
			int n = elementData.length * 2;
			Object[] a = new Object[n < min ? min : n];
			System.arraycopy(elementData, 0, a, 0, elementCount);
			elementData = a;
		}
	}

	public int size()
	{
		return elementCount;
	}

	public boolean isEmpty()
	{
		return elementCount == 0;
	}

	public Object elementAt(int index)
	{
		if (index >= elementCount)
			throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
		return elementData[index];
	}

	public Object firstElement()
	{
		return elementAt(0);
	}

	public Object lastElement()
	{
		return elementAt(elementCount - 1);
	}

	public Object[] getAllElements()
	{
		return elementData;
	}

	public void addElement(Object obj)
	{
		ensureCapacity(elementCount + 1);
		elementData[elementCount++] = obj;
	}

	public void insertElementAt(Object obj, int index)
	{
		if (index > elementCount)
			throw new ArrayIndexOutOfBoundsException(index + " > " + elementCount);
		ensureCapacity(elementCount + 1);
		// Shifts the elements from index on one slot to the right; an index equal to elementCount
		// appends, as the copy length is then zero.
		System.arraycopy(elementData, index, elementData, index + 1, elementCount - index);
		elementData[index] = obj;
		elementCount++;
	}

	public void setElementAt(Object obj, int index)
	{
		if (index >= elementCount)
			throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
		elementData[index] = obj;
	}

	public void removeElementAt(int index)
	{
		if (index >= elementCount)
			throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
		System.arraycopy(elementData, index + 1, elementData, index, elementCount - index - 1);
		// After the tail moves left, the last used slot holds a stale copy, so it is nulled as the
		// count drops.
		elementData[--elementCount] = null;
	}

	public boolean removeElement(Object obj)
	{
		int i = indexOf(obj);
		if (i < 0)
			return false;
		removeElementAt(i);
		return true;
	}

	public void removeAllElements()
	{
		for (int i = 0; i < elementCount; i++)
			elementData[i] = null;
		elementCount = 0;
	}

	public int indexOf(Object obj)
	{
		for (int i = 0; i < elementCount; i++)
		{
			if (obj == null ? elementData[i] == null : obj.equals(elementData[i]))
				return i;
		}
		return -1;
	}

	public boolean contains(Object obj)
	{
		return indexOf(obj) >= 0;
	}
}
