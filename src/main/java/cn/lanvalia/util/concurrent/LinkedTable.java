package cn.lanvalia.util.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Append-only singly linked list that many threads may add to and read at once. Nodes are never
 * removed, next pointers are volatile and add is synchronized, so readers need no lock, never see
 * a ConcurrentModificationException and see nodes added while they walk.
 */
public class LinkedTable<T> implements Iterable<T> {

  private static final long serialVersionUID = 1L;

  /**
   * Sentinel before the first element. It holds no value and exists while the table is empty.
   */
  private final LinkedNode head = new LinkedNode(null);

  /**
   * Last node; only changed inside add.
   */
  private volatile LinkedNode tail = head;

  public LinkedTable(Class<T> elementType) {
  }

  /**
   * Appends at the end.
   */
  public synchronized void add(T t) {
    LinkedNode node = new LinkedNode(t);
    // The node is fully built before it is published through the volatile next.
    tail.next = node;
    tail = node;
  }

  public LinkedNode headNode() {
    return head;
  }

  /**
   * First node, in insertion order, whose value matches; null when none does.
   */
  public LinkedNode findNode(Predicate<? super T> predicate) {
    for (LinkedNode node = head.next; node != null; node = node.next) {
      if (predicate.test(node.value)) {
        return node;
      }
    }
    return null;
  }

  /**
   * Walks the elements in insertion order, including those added during the walk.
   */
  @Override
  public Iterator<T> iterator() {
    return new Iterator<T>() {
      private LinkedNode current = head;

      @Override
      public boolean hasNext() {
        return current.next != null;
      }

      @Override
      public T next() {
        LinkedNode next = current.next;
        if (next == null) {
          throw new NoSuchElementException();
        }
        current = next;
        return next.value;
      }
    };
  }

  public class LinkedNode {

    private final T value;
    private volatile LinkedNode next;

    private LinkedNode(T value) {
      this.value = value;
    }

    /**
     * The element, or null for the head sentinel.
     */
    public T get() {
      return value;
    }

    /**
     * Tests each data node once, starting after this one and wrapping round to the first, this
     * node last when it holds data. Returns the first node the predicate accepts, or null after a
     * full round without a match. Nodes added during the walk are visited when reached.
     */
    public LinkedNode loopFindNextNormalNode(Predicate<LinkedNode> predicate) {
      LinkedNode node = this.next;
      // Only the part after this node is walked before wrapping; from the head that is all of it.
      boolean wrapped = this == head;
      while (true) {
        if (node == null) {
          if (wrapped) {
            return null;
          }
          wrapped = true;
          node = head.next;
          // Cannot be null: this node is a data node, so the table holds at least one.
          continue;
        }
        if (predicate.test(node)) {
          return node;
        }
        if (node == this) {
          return null;
        }
        node = node.next;
      }
    }
  }
}
