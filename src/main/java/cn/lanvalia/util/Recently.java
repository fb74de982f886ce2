/*
 * Keeps the latest pushed values in a fixed-size ring buffer, each stamped with its push time in
 * milliseconds, and shows them as a read-only map from LocalDateTime to value, newest first. push
 * reserves a serial from writePos and masks it into a power-of-two array. The entry iterator walks
 * serials backwards from the newest one. It stops after capacity items, at an empty slot, or at an
 * entry newer than the first one read, which marks a slot overwritten during iteration.
 */
package cn.lanvalia.util;

import cn.lanvalia.util.tuple.Tuple;
import cn.lanvalia.util.tuple.Tuple2;

import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class Recently<E> extends AbstractMap<LocalDateTime, E> {
	private static final long serialVersionUID = -3195148595268151000L;
	/** 静态计数 实例计数,容量计数 */
	public static final Tuple2<AtomicInteger, AtomicLong> INSTANCE_CNT =  Tuple.of(new AtomicInteger(), new AtomicLong());
	@SuppressWarnings("rawtypes")
	private static final Recently EMPTY = new Recently(1);
	public static <T> Recently<T> empty(){
		return EMPTY;
	}
	private final Map.Entry<Long, E>[] buf;
	// 写入的位置,永远递增
	private final AtomicLong writePos = new AtomicLong(0);
	private final int capacity;
	private final int capacityAlign;
	private final int mask;
	/**
	 * Turns a push time and a value into the stored entry; RecentlyEntry is used when none is
	 * given.
	 */
	private final BiFunction<Long, E, Map.Entry<Long, E>> map;
	
	public Recently() {
		this(16);
	}
	public Recently(int capacity) {
		this(capacity, null);
	}
	
	private static class RecentlyEntry<K, E> extends AbstractMap.SimpleImmutableEntry<K, E>{

		public RecentlyEntry(K key, E value) {
			super(key, value);
		}
	}
	public Recently(int capacity, BiFunction<Long, E, Map.Entry<Long, E>> map) {
		this.capacity = capacity;
		this.capacityAlign = AlignCapacity(capacity);
		mask = capacityAlign - 1;		
		this.buf = new Map.Entry[this.capacityAlign];
		INSTANCE_CNT.e1().incrementAndGet();
		INSTANCE_CNT.e2().addAndGet(capacity);
		this.map = map == null ? RecentlyEntry::new : map;
	}
	@SuppressWarnings("unchecked")
	public E push(E e) {
		Objects.requireNonNull(e);
		// getAndIncrement gives each push its own serial, so concurrent pushes write different
		// slots.
		buf[index(writePos.getAndIncrement())] = this.map.apply(System.currentTimeMillis(), e);
		return e;
	}
	/**
	 * 按掩码取环形缓冲区中的下标
	 */
	private int index(long serial) {
		// The int cast keeps the low 32 bits, which already contain every bit the mask selects.
		return (int)serial & mask;
	}
	private Map.Entry<Long, E> get(long pos){
		return buf[index(pos)];
	}
	
	public void forEach(long limit, BiConsumer<LocalDateTime, E> action) {
		LanvaliaUtil.MapForEachLimit(this, limit, action);
	}
	/**
	 * 总计push次数
	 */
	public long pushTimes() {
		return writePos.longValue();
	}
	public Entry<LocalDateTime, E>[] toArray(){
		return this.entrySet().toArray(new Entry[0]);
	}
	@Override
	public String toString() {
		return toString(10);
	}
	public String toString(long limit) {
		return values().stream().limit(limit).map(String :: valueOf).collect(Collectors.joining(", "));
	}
	private static int AlignCapacity(int anyCapacity) {
		if(anyCapacity <= 1) {
			return 1;
		}
		// Rounds up to a power of two: 10 gives HighBitIndex(9)=3, so 1 << 4 = 16, while 16 gives
		// HighBitIndex(15)=3 and stays 16.
		return 1 << HighBitIndex(anyCapacity - 1) + 1;
	}
	/** 多少bit(从右往左算<u>索引位置</u>), 如val=3,返回1 */
	private static int HighBitIndex(int val) {
		// Scans from bit 31 downwards and returns the first set bit; AlignCapacity only calls it
		// with val of at least 1.
		for(int i = 0 ; i < 32; i++) {
			int moveBitCnt = 31 - i;
			if(((val >>> moveBitCnt) & 1) == 1) {
				return moveBitCnt;
			}
		}
		return 1;
	}
	@Override
	public Set<Entry<LocalDateTime, E>> entrySet() {
		return new AbstractSet<Map.Entry<LocalDateTime,E>>() {

			@Override
			public Iterator<Entry<LocalDateTime, E>> iterator() {
				return new Iterator<Map.Entry<LocalDateTime,E>>() {
					// Snapshot of the newest serial; with no pushes it is -1, which masks to a
					// slot that is still empty.
					final long firstReadPos = writePos.get() - 1;
					final Entry<Long, E> firstReadItem = get(firstReadPos);
					long iteratorNextSerial = firstReadPos;
					@Override
					public boolean hasNext() {
						// 1. next>最老的位置, 2. next元素非空, 3. next时间戳 <= firstRead时间
						long next = iteratorNextSerial;
						Entry<Long, E> nextItem = get(next);
						// Example: writePos 5 and capacity 3 read serials 4, 3 and 2, then stop at
						// 1. A null slot ends iteration before the missing first item is
						// dereferenced.
						return next > firstReadPos - capacity
								&& nextItem != null
								&& nextItem.getKey() <= firstReadItem.getKey();
					}

					@Override
					public Entry<LocalDateTime, E> next() {
						// Does not check hasNext itself; calling it past the end reaches an empty
						// slot and a null entry.
						Entry<Long, E> entry = get(iteratorNextSerial--);
						return new SimpleImmutableEntry<>(LanvaliaUtil.toLocalDateTime(entry.getKey()), entry.getValue());
					}
				};
			}

			@Override
			public int size() {
				return (int) Math.min(writePos.get(), capacity);
			}
		};
	}
}
