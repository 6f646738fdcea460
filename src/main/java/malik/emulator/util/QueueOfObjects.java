package malik.emulator.util;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A first-in first-out queue: push adds at the head, and peek and removeTailElement take the
 * element at the tail, the one pushed earliest. As a java.util.Queue its head is that tail element.
 * Not synchronized.
 */
public class QueueOfObjects extends AbstractQueue<Object> {
	private final ArrayDeque<Object> elements;

	public QueueOfObjects(int initialCapacity) {
		elements = new ArrayDeque<Object>(initialCapacity);
	}

	public void push(Object element) {
		elements.addFirst(element);
	}

	/**
	 * @return the element pushed earliest, or null when the queue is empty.
	 */
	public Object peek() {
		return elements.peekLast();
	}

	/**
	 * Removes the element that peek returns.
	 * 
	 * @throws java.util.NoSuchElementException
	 *             when the queue is empty.
	 */
	public void removeTailElement() {
		elements.removeLast();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public int size() {
		return elements.size();
	}

	public boolean offer(Object element) {
		push(element);
		return true;
	}

	public Object poll() {
		return elements.pollLast();
	}

	public Iterator<Object> iterator() {
		return elements.descendingIterator();
	}
}
