/*
 * Blocking queue that hides each element until a delay has passed since it was added. The delay is
 * either the default given to the constructor or one passed to offer. Every element is wrapped in
 * an Entry holding an absolute due time and stored in a DelayQueue, which hands entries out in
 * due-time order and only once they are due. The public methods unwrap the value again on the way
 * out. The queue is unbounded, so put and the timed offer never wait.
 */
package cn.lanvalia.util.collection;

import java.time.Duration;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class EasyDelayQueue<E> extends AbstractQueue<E>
    implements BlockingQueue<E> {

  private static final long serialVersionUID = 1L;

  /**
   * Delay used by offer, put and the timed offer, kept in milliseconds, so any sub-millisecond
   * part of the Duration is dropped.
   */
  private final long defaultDelayMillis;
  final DelayQueue<Entry<E>> queue;

  public EasyDelayQueue(Duration defaultDelay) {
    defaultDelayMillis = defaultDelay.toMillis();
    queue = new DelayQueue<>();
  }

  @Override
  public Iterator<E> iterator() {
    Iterator<Entry<E>> itr = queue.iterator();
    return new Iterator<E>() {
      @Override
      public boolean hasNext() {
        return itr.hasNext();
      }

      @Override
      public E next() {
        Entry<E> entry = itr.next();
        return entry == null ? null : entry.getValue();
      }
    };
  }

  @Override
  public int size() {
    return queue.size();
  }

  @Override
  public boolean offer(E e) {
    return queue.offer(new Entry<>(e, defaultDelayMillis));
  }

  /**
   * The due time is fixed at the moment of the call: offering with 500 ms makes the element
   * available about 500 ms later.
   */
  public boolean offer(E e, Duration delay) {
    long millis = delay.toMillis();
    return queue.offer(new Entry<>(e, millis));
  }

  @Override
  public E poll() {
    Entry<E> entry = queue.poll();
    return entry == null ? null : entry.getValue();
  }

  @Override
  public E peek() {
    // DelayQueue.peek returns the head even before it is due, so peek can show an element that
    // poll would still refuse.
    Entry<E> entry = queue.peek();
    return entry == null ? null : entry.getValue();
  }

  @Override
  public void put(E e) throws InterruptedException {
    offer(e);
  }

  @Override
  public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
    // The timeout is passed through, but the unbounded DelayQueue never blocks, and the default
    // delay is applied.
    return queue.offer(new Entry<>(e, defaultDelayMillis), timeout, unit);
  }

  @Override
  public E take() throws InterruptedException {
    return queue.take().getValue();
  }

  @Override
  public E poll(long timeout, TimeUnit unit) throws InterruptedException {
    Entry<E> entry = queue.poll(timeout, unit);
    return entry == null ? null : entry.getValue();
  }

  @Override
  public int remainingCapacity() {
    return queue.remainingCapacity();
  }

  @Override
  public int drainTo(Collection<? super E> c) {
    return drainTo(c, Integer.MAX_VALUE);
  }

  /**
   * DelayQueue moves only entries that are already due, so elements not yet due stay queued and
   * are not counted.
   */
  @Override
  public int drainTo(Collection<? super E> c, int maxElements) {
    Collection<Entry<E>> list = new ArrayList<>();
    int count = queue.drainTo(list, maxElements);
    list.forEach(e -> c.add(e.getValue()));
    return count;
  }

  static class Entry<T> implements Delayed {
    final long destTime;
    final T e;

    Entry(T e, long millis) {
      // Absolute due time in epoch milliseconds, so getDelay shrinks as time passes and turns
      // negative once the entry is due.
      this.destTime = System.currentTimeMillis() + millis;
      this.e = e;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      return unit.convert(destTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
      // Ordering by remaining delay matches ordering by due time: an element due in 100 ms comes
      // out before one due in 500 ms.
      return Long.compare(this.getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
    }

    private T getValue() {
      return e;
    }
  }

}
