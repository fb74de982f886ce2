/*
 * Static helpers for numeric narrowing and clamping, null defaults, running tasks with failures
 * caught or rethrown unchecked, time-limited runs on a shared cached pool, iterator adapters,
 * number parsing with radix prefixes and size suffixes, date-time conversion and fixed-pattern
 * formatting, argument checks, collection sorting and limiting, and a recursive file walk. The
 * helpers are largely independent static methods. DecodeLong and the Kilo to Tera multipliers
 * share the binary size constants. The array and list builders use the counting Repeat, which
 * numbers iterations from 1. The charset fields are filled once by the static block.
 */
package cn.lanvalia.util;

import cn.lanvalia.util.function.ExceptionBiConsumer;
import cn.lanvalia.util.function.ExceptionConsumer;
import cn.lanvalia.util.function.ExceptionIntConsumer;
import cn.lanvalia.util.function.ExceptionIntFunction;
import cn.lanvalia.util.function.ExceptionSupplier;
import cn.lanvalia.util.function.ExceptionTriConsumer;
import cn.lanvalia.util.function.NullableFunction;
import cn.lanvalia.util.text.StringLinker;

import java.io.CharArrayWriter;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.LongUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Nearly every member is static; the protected constructor allows construction only by subclasses
 * and classes in the same package.
 */
public class LanvaliaUtil {

    private static final long serialVersionUID = 11369096262707202L;

    /**
     * Shared boxed and BigInteger constants; BIG_INT_FF holds 255, the largest unsigned byte
     * value.
     */
    public static final Integer INTEGER_0 = 0;
    public static final Long LONG_0 = 0L;
    public static final Double DOUBLE_0 = 0.0;
    public static final BigInteger BIG_INT_0 = BigInteger.valueOf(0L);
    public static final BigInteger BIG_INT_10 = BigInteger.valueOf(10L);
    public static final BigInteger BIG_INT_100 = BigInteger.valueOf(100L);
    public static final BigInteger BIG_INT_FF = BigInteger.valueOf(255L);


    /**
     * Copies each string-valued key of prop, defaults included, into the system properties only
     * when that key is absent there. A clash leaves the existing system value in place and is
     * reported by printing, not throwing, an exception's stack trace, so the loop goes on with the
     * remaining keys.
     */
    public void ImportPropertiesToSystemIfNoExisted(Properties prop) {
        for (String key : prop.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, prop.getProperty(key));
            } else {
                new IllegalArgumentException("Can not replace system propertiy " + key + "=" + System.getProperty(key) + " -> " + prop.getProperty(key)).printStackTrace();
            }
        }
    }


    
    protected LanvaliaUtil() {

    }
    
    /**
     * Keeps only the low 8 bits, so 300 becomes 44.
     */
    public static byte Byte(long val) {
        return (byte)val;
    }
    
    /**
     * Keeps the low 32 bits, so values outside int range wrap: 4294967297L gives 1.
     */
    public static int Int(long val) {
        return (int)val;
    }
    
    /**
     * Reads the short as unsigned: masking with 0xFFFF turns -1 into 65535 instead of keeping the
     * sign.
     */
    public static int Int(short val) {
        return val & 0xFFFF;
    }
    
    /**
     * Unsigned view of a byte: (byte)-1 gives 255, while (byte)0x7F stays 127.
     */
    public static int Int(byte val) {
        return val & 0xFF;
    }
    
    /**
     * The cast drops the fraction toward zero, so -2.7 gives -2; NaN gives 0, and values beyond
     * int range clamp to Integer.MIN_VALUE or MAX_VALUE.
     */
    public static int Int(double val) {
        return (int)val;
    }
    
    /**
     * Scales by 10 to the power digits, rounds half up with Math.round, then divides back:
     * Round(1.25, 1) computes 12.5, rounds to 13 and returns 1.3. A negative digits rounds to tens
     * or hundreds: Round(1234, -2) gives 1200.
     */
    public static double Round(double val, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(val*scale)/scale;
    }
    
    /**
     * Starts from Integer.MAX_VALUE, so a call with no arguments returns MAX_VALUE instead of
     * failing.
     */
    public static int min(int...vals) {
        int min = Integer.MAX_VALUE;
        for(int val: vals) {
            min = Math.min(min, val);
        }
        return min;
    }
    
    /**
     * With no arguments the starting value Integer.MIN_VALUE is returned.
     */
    public static int max(int...vals) {
        int max = Integer.MIN_VALUE;
        for(int val: vals) {
            max = Math.max(max, val);
        }
        return max;
    }
    
    /**
     * Same scheme for longs; empty input yields Long.MAX_VALUE, and for max below it yields
     * Long.MIN_VALUE.
     */
    public static long min(long...vals) {
        long min = Long.MAX_VALUE;
        for(long val: vals) {
            min = Math.min(min, val);
        }
        return min;
    }
    
    public static long max(long...vals) {
        long max = Long.MIN_VALUE;
        for(long val: vals) {
            max = Math.max(max, val);
        }
        return max;
    }
    
    /**
     * Starts at Double.MAX_VALUE, so empty input returns that rather than infinity; Math.min
     * propagates NaN, so one NaN argument makes the result NaN.
     */
    public static double min(double...vals) {
        double min = Double.MAX_VALUE;
        for(double val: vals) {
            min = Math.min(min, val);
        }
        return min;
    }
    
    public static double max(double...vals) {
        // -Double.MAX_VALUE is the most negative finite double (Double.MIN_VALUE is the smallest
        // positive one), so empty input returns it.
        double max = -Double.MAX_VALUE;
        for(double val: vals) {
            max = Math.max(max, val);
        }
        return max;
    }
    
    /**
     * With no values count stays 0 and 0.0/0 yields NaN rather than an exception.
     */
    public static double Avg(double... vals) {
        double sum = 0.0;
        int count = 0;
        for (double val:vals) {
            sum += val;
            count++;
        }
        return sum/count;
    }
    
    /**
     * Sorting goes through a TreeSet built with c, so elements c calls equal collapse into one
     * before the middle is picked. With n distinct elements the one at index n/2 is returned, the
     * upper middle for even n: four distinct values give the third. An empty collection returns
     * null.
     */
    public static <T> T MiddleValue(Collection<T> vals, Comparator<T> c) {
        TreeSet<T> set = new TreeSet<T>(c);
        set.addAll(vals);
        int middleIndex = set.size()/2;
        int i = 0;
        for (T o : set) {
            if (i == middleIndex) {
                return o;
            }
            i++;
        }
        return null;
    }
    
    /**
     * Sorts the caller's array in place, then takes index length/2: {5, 1, 3, 2} sorts to {1, 2,
     * 3, 5} and 3 is returned. Empty input throws ArrayIndexOutOfBoundsException.
     */
    public static long MiddleValue(long...vals) {
        Arrays.sort(vals);
        return vals[vals.length/2];
    }

    /**
     * Int counterpart; it also reorders the caller's array.
     */
    public static int MiddleValue(int...vals) {
        Arrays.sort(vals);
        return vals[vals.length/2];
    }
    
    /**
     * defaultVal is evaluated by the caller even when val is non-null, unlike the Supplier
     * overload below.
     */
    public static <T> T WithDefault(T val, T defaultVal) {
        return val == null ? defaultVal : val;
    }

    /**
     * The supplier runs only when val is null.
     */
    public static <T> T WithDefault(T val, Supplier<T> defaultVal) {
        return val == null ? defaultVal.get() : val;
    }

    /**
     * A null val skips the mapper and yields defaultVal; a mapper that itself returns null passes
     * that null through.
     */
    public static <T, R> R WithDefault(T val, R defaultVal, Function<T, R> mapper) {
        return val == null ? defaultVal : mapper.apply(val);
    }
    /**
     * The two mappers are chained through NullableFunction, which receives defaultVal and decides
     * the null handling between steps.
     */
    public static <T, T2, R> R WithDefault(T val, R defaultVal, Function<T, T2> mapper, Function<T2, R> mapper2) {
        return NullableFunction.of(mapper).then(mapper2).apply(val, defaultVal);
    }
    public static <T, T2, T3, R> R WithDefault(T val, R defaultVal, Function<T, T2> mapper, Function<T2, T3> mapper2, Function<T3, R> mapperR) {
        return NullableFunction.of(mapper).then(mapper2).then(mapperR).apply(val, defaultVal);
    }

    /**
     * Non-null values are turned into text with String.valueOf; null gives defaultVal.
     */
    public static <T> String WithDefault(T val, String defaultVal) {
        return WithDefault(val, defaultVal, String::valueOf);
    }
    /**
     * Each boxed-number overload substitutes zero of its own type for null, e.g. a null Integer
     * becomes 0; the Boolean and String versions use false and "".
     */
    public static Integer WithDefault(Integer val) {
        return WithDefault(val, 0);
    }

    public static Long WithDefault(Long val) {
        return WithDefault(val, 0L);
    }

    public static Short WithDefault(Short val) {
        return WithDefault(val, (short)0);
    }

    public static Byte WithDefault(Byte val) {
        return WithDefault(val, (byte)0);
    }

    public static Double WithDefault(Double val) {
        return WithDefault(val, (double)0);
    }

    public static Float WithDefault(Float val) {
        return WithDefault(val, (float)0);
    }

    public static Boolean WithDefault(Boolean val) {
        return WithDefault(val, false);
    }
    public static String WithDefault(String val) {
        return WithDefault(val, "");
    }
    
    /**
     * The collection overloads substitute the shared immutable empty instances from Collections,
     * so a result produced from null input rejects add or put.
     */
    public static <T> List<T> WithDefault(List<T> val) {
        return val != null ? val : Collections.emptyList();
    }

    public static <T> Set<T> WithDefault(Set<T> val) {
        return val != null ? val : Collections.emptySet();
    }

    public static <T> SortedSet<T> WithDefault(SortedSet<T> val) {
        return val != null ? val : Collections.emptySortedSet();
    }

    public static <T> NavigableSet<T> WithDefault(NavigableSet<T> val) {
        return val != null ? val : Collections.emptyNavigableSet();
    }

    public static <K, V> Map<K, V> WithDefault(Map<K,V> val) {
        return val != null ? val : Collections.emptyMap();
    }

    public static <K, V> SortedMap<K, V> WithDefault(SortedMap<K,V> val) {
        return val != null ? val : Collections.emptySortedMap();
    }
    public static <K, V> NavigableMap<K, V> WithDefault(NavigableMap<K,V> val) {
        return val != null ? val : Collections.emptyNavigableMap();
    }

    /**
     * Runs op on val, null included, and returns val so the call can sit inside an expression.
     */
    public static <T> T WithConsumer(T val, Consumer<T> op) {
        op.accept(val);
        return val;
    }

    /**
     * op is skipped for null, and the null is still returned.
     */
    public static <T> T WithNotNullConsumer(T val, Consumer<T> op) {
        if (val != null) {
            op.accept(val);
        }
        return val;
    }

    /**
     * Unlike WithNotNullConsumer nothing is returned.
     */
    public static <T> void ifPresent(T param, Consumer<T> consumer) {
        if (param != null) {
            consumer.accept(param);
        }
    }

    /**
     * Wrapping the task in RunnableWithCatchAny prints any Throwable instead of leaving it
     * uncaught on the thread; as a daemon the thread does not keep the JVM alive, and it is
     * already started when returned.
     */
    public static Thread StartDaemonThread(String threadName, ITask task) {
        Thread thread = new Thread(RunnableWithCatchAny(task), threadName);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
    
    /**
     * Catches Throwable, Errors included, and only prints it; the caller never sees the failure.
     */
    public static void ExecuteWithCatchAny(ITask task) {
        try {
            task.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only Exception is converted through toRuntimeException; an Error from the task propagates
     * unchanged.
     */
    public static void ExecuteWithThrowAny(ITask task) {
        try {
            task.run();
        } catch (Exception e) {
            throw toRuntimeException(e);
        }
    }

    /**
     * Defers the work: the task runs each time the returned Runnable runs, not when this method is
     * called.
     */
    public static Runnable RunnableWithCatchAny(ITask task) {
        return () -> ExecuteWithCatchAny(task);
    }

    public static Runnable RunnableWithThrowAny(ITask task) {
        return () -> ExecuteWithThrowAny(task);
    }

    /**
     * Checked exceptions from call() leave as unchecked ones built by toRuntimeException; Errors
     * are not caught.
     */
    public static <T> T CallWithThrowAny(Callable<T> task) {
        try {
            return task.call();
        } catch (Exception e) {
            throw toRuntimeException(e);
        }
    }

    /**
     * Any Throwable is printed and replaced by defaultVal, so a task that returns defaultVal looks
     * the same to the caller as one that failed.
     */
    public static <T> T CallWithCatchAny(Callable<T> task, T defaultVal) {
        try {
            return task.call();
        } catch (Throwable e) {
            e.printStackTrace();
            return defaultVal;
        }
    }

    public static boolean WithTimeout(Runnable task, Duration timeout) {
        final Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();

        try {
            thread.join(timeout.toMillis());
            thread.interrupt();
            return false;
        } catch (InterruptedException ex) {
            return true;
        }
    }

    /**
     * Cached pool shared by both WithTimeout2Beta overloads; it creates threads on demand and
     * reuses idle ones, and its default threads are not daemons.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * invokeAny with a single callable waits up to timeout for it to finish and returns its
     * result, which is discarded. On return or timeout invokeAny cancels the unfinished task. A
     * timeout, an interrupt of the caller or an exception from the task all surface as
     * CompletionException with the original as cause.
     */
    public static void WithTimeout2Beta(ITask task, Duration timeout) {
        try {
            pool.invokeAny(Collections.singleton((Callable<Object>) () -> {
                task.run();
                return task;
            }), timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            throw new CompletionException("TimeoutException of " + timeout + " when execute task:" + task, ex);
        }
    }


    /**
     * Reruns the task back to back, each run bounded by timeout, until the wall-clock deadline now
     * plus expiredTime passes. The deadline is checked only between runs, so the last run may end
     * up to one timeout after it. A zero expiredTime can mean no run at all, and the first failure
     * ends the loop by throwing.
     */
    public static void WithTimeout2Beta(ITask task, Duration timeout, Duration expiredTime) {
        LocalDateTime to = LocalDateTime.now().plus(expiredTime);

        while (LocalDateTime.now().isBefore(to)) {
            try {
                pool.invokeAny(Collections.singleton((Callable<Object>) () -> {
                    task.run();
                    return null;
                }), timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                throw new CompletionException("TimeoutException of " + timeout + " when execute task:" + task, ex);
            }
        }
    }

    
    /**
     * ExecuteWithThrowAny, CallWithThrowAny and the counting Repeat convert checked exceptions
     * through this method.
     */
    public static RuntimeException toRuntimeException(Exception e) {
        return RuntimeExceptionFromException.of(e);
    }
    
    public static Exception toOriginalException(RuntimeException e) {
        return RuntimeExceptionFromException.toOriginal(e);
    }
    
    /**
     * Zero or negative times runs nothing; each run goes through ITask.executeWithThrowAny.
     */
    public static void Repeat(int times, ITask task) {
        for (int i = 1; i <= times; i++) {
            task.executeWithThrowAny();
        }
    }
    
    /**
     * Passes the 1-based iteration number to the task; the first exception stops the loop and is
     * rethrown unchecked, so later iterations never run. The array and list builders below depend
     * on this 1-based count.
     */
    public static void Repeat(int times, ExceptionIntConsumer task) {
        int i = 1;
        while (i <= times) {
            try {
                task.accept(i);
                i++;
            } catch (Exception e) {
                throw toRuntimeException(e);
            }
        }
    }

    /**
     * The text is built by StringLinker's addRepeat.
     */
    public static String Repeat(int times, CharSequence msg) {
        return StringLinker.of().addRepeat(msg, times).toString();
    }

    /**
     * Calls task with attempt numbers 1, 2, and so on, and returns the first successful result;
     * each failure is printed and the next attempt follows at once with no delay. If every attempt
     * fails, or times is below 1, null is returned, the same as a successful null result.
     */
    public static<R> R RetryTimes(int times, ExceptionIntFunction<R> task) {
        int i = 1;
        while (i <= times) {
            try {
                return task.apply(i);
            } catch (Exception e) {
                e.printStackTrace();
                i++;
            }
        }
        return null;
    }


    // Repeat counts from 1, array indexes from 0
    @SuppressWarnings("unchecked")
    public static <T> T[] newArray(Class<T> aClass, int size, ExceptionIntFunction<T> func) {
        // Array.newInstance gives the array a runtime type of aClass[], so the unchecked cast to
        // T[] holds for reference classes.
        T[] array = (T[])Array.newInstance(aClass, size);

        // Repeat passes 1 to size, so i - 1 fills indexes 0 to size-1: size 3 calls func with 0, 1
        // and 2. An exception from func stops the fill and is rethrown unchecked.
        Repeat(size, i -> array[i - 1] = func.apply(i - 1));
        return array;
    }


    public static byte[] newByteArray(int size, IntUnaryOperator func) {
        byte[] array = new byte[size];
        // Only the low 8 bits of each result are stored, so 256 becomes 0 and 255 becomes -1.
        Repeat(size, i -> array[i - 1] = (byte)func.applyAsInt(i - 1));
        return array;
    }

    public static int[] newIntArray(int size, IntUnaryOperator func) {
        int[] array = new int[size];
        Repeat(size, i -> array[i - 1] = func.applyAsInt(i - 1));
        return array;
    }

    public static long[] newLongArray(int size, LongUnaryOperator func) {
        long[] array = new long[size];
        Repeat(size, i -> array[i - 1] = func.applyAsLong(i - 1));
        return array;
    }


    /**
     * Shared zero-length arrays; having no elements to change, one instance serves every caller.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];
    private static final int[] EMPTY_INT_ARRAY = new int[0];
    private static final long[] EMPTY_LONG_ARRAY = new long[0];
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public static <T> T[]emptyArray() {
        // The runtime type is Object[], not T[]; assigning the result to a variable of a concrete
        // array type such as String[] throws ClassCastException.
        return (T[])EMPTY_ARRAY;
    }


    public static int[] emptyIntArray() {
        return EMPTY_INT_ARRAY;
    }

    public static long[] emptyLongArray()  {
        return EMPTY_LONG_ARRAY;
    }
    public static byte[] emptyByteArray() {
        return EMPTY_BYTE_ARRAY;
    }
    

    /**
     * hasNext pulls the next value from the supplier and caches it for next, so iteration ends at
     * the first null the supplier yields. Every hasNext call consumes a value, so hasNext and next
     * must alternate strictly, as a for-each loop does. All iterators share the one supplier, and
     * checked exceptions from get are rethrown unchecked.
     */
    public static <T> Iterable<T> IterableAdapter(final ExceptionSupplier<T> sup) {
        return new Iterable<T>() {
            
            public Iterator<T> iterator() {
                return new Iterator<T>() {
                    T cur;
                    public boolean hasNext() {
                        cur = CallWithThrowAny(sup::get);
                        return cur != null;
                    }
                    
                    public T next() {
                        return cur;
                    }
                };
            }
        };
        
    }
    
    /**
     * Single-use iterator with the same pull-in-hasNext scheme.
     */
    public static <T> Iterator<T> IteratorAdapter(final ExceptionSupplier<T> sup) {
        return new Iterator<T>() {
            T cur;
            public boolean hasNext() {
                cur = CallWithThrowAny(sup::get);
                return cur != null;
            }
            
            public T next() {
                return cur;
            }
        };
    }
    
    /**
     * Reads the array in place without copying, so writes to it during iteration are seen; each
     * iterator() call starts a fresh cursor at index 0.
     */
    public static<T> Iterable<T> IterableAdapter(final T[] array) {
        return new Iterable<T>() {
            
            public Iterator<T> iterator() {
                return new Iterator<T>() {
                    int i = 0;
                    
                    public boolean hasNext() {
                        return i < array.length;
                    }
                    
                    public T next() {
                        return array[i++];
                    }
                };
            }
        };
        
    }
    
    public static<T> Iterator<T> IteratorAdapter(final T[] array) {
        return new Iterator<T>() {
            int i = 0;
            
            public boolean hasNext() {
                return i < array.length;
            }
            
            public T next() {
                return array[i++];
            }
        };
    }
    
    /**
     * Every iterator() reads the same Enumeration, so the Iterable can be walked once; a second
     * loop finds it exhausted.
     */
    public static <E> Iterable<E> IterableAdapter(final Enumeration<E> source) {
        return new Iterable<E>() {
            
            public Iterator<E> iterator() {
                return new Iterator<E>() {
                    
                    public boolean hasNext() {
                        return source.hasMoreElements();
                    }
                    
                    public E next() {
                        return source.nextElement();
                    }
                };
            }
        };
        
    }
    
    public static <E> Iterator<E> IteratorAdapter(final Enumeration<E> source) {
        return new Iterator<E>() {
            
            public boolean hasNext() {
                return source.hasMoreElements();
            }
            
            public E next() {
                return source.nextElement();
            }
        };
        
    }
    
    /**
     * hasNext advances the cursor through rs.next() and next returns the ResultSet itself
     * positioned on the current row, so columns must be read before the next hasNext; calling
     * hasNext twice skips a row. SQLException is rethrown unchecked.
     */
    public static Iterable<ResultSet> IterableAdapter(final ResultSet rs) {
        return new Iterable<ResultSet>() {
            
            public Iterator<ResultSet> iterator() {
                return new Iterator<ResultSet>() {
                    
                    public boolean hasNext() {
                        return CallWithThrowAny(rs::next);
                    }
                    
                    public ResultSet next() {
                        return rs;
                    }
                };
            }
        };
        
    }
    
    public static Iterator<ResultSet> IteratorAdapter(final ResultSet rs) {
        return new Iterator<ResultSet>() {
            
            public boolean hasNext() {
                return CallWithThrowAny(rs::next);
            }
            
            public ResultSet next() {
                return rs;
            }
        };
        
    }

    /**
     * Copies eagerly into a new list the elements that are instances of aClass; nulls fail
     * isInstance and are dropped, and later changes to list are not seen.
     */
    public static<T, R> Iterable<R> IterableFilter(Iterable<T> list, Class<R> aClass) {
        List<R> ret = new ArrayList<>();
        for (T e : list) {
            if (aClass.isInstance(e)) {
                ret.add((R) e);
            }
        }
        return ret;
    }


    /**
     * Counts calls to next, so a limit of 0 yields nothing; next itself does not check the limit,
     * so callers must consult hasNext.
     */
    public static <E> Iterator<E> LimitIterator(final long limit, final Iterator<E> original) {
        return new Iterator<E>() {
            long i = 0;

            public boolean hasNext() {
                return original.hasNext() && i < limit;
            }

            public E next() {
                i++;
                return original.next();
            }
        };
    }


    
    /**
     * Despite the name it copies eagerly into a list through Limit.
     */
    public static<E> Collection<E> LimitIterator(Collection<E> original, long limit) {
        return Limit(original, limit);
    }
    @Deprecated
    public static <E> Iterable<E> LimitIterable(final long limit, final Iterable<E> original) {
        // Each iterator() call wraps a fresh iterator of original, so the view stays lazy and can
        // be walked again.
        return () -> {
            return LimitIterator(limit, original.iterator());
        };
    }

    /**
     * Copies at most limit elements, in iteration order, into a new ArrayList and stops reading
     * once the limit is reached; a limit of 0 or less gives an empty list.
     */
    public static <E> Collection<E> Limit(final Iterable<E> original, long limit) {
        Collection<E> ret = new ArrayList<>();
        int i = 0;
        for (E e: original) {
            if (i >= limit) {
                break;
            }
            ret.add(e);
            i++;
        }
        return ret;
    }

    public static <K, V> Map<K, V> LimitMap(final Map<K, V> original, final long limit) {
        // entrySet is rebuilt on every call from the first limit entries in original's iteration
        // order, so get, size and containsKey rescan a fresh copy and follow later changes to
        // original. The kept entries then sit in a HashSet, in hash order. put throws
        // UnsupportedOperationException, as AbstractMap does by default.
        return new AbstractMap<K, V>() {
            public Set<Map.Entry<K, V>> entrySet() {
                return new HashSet<>(LanvaliaUtil.Limit(original.entrySet(), limit));
            }
        };
    }

    /**
     * Same iteration as IterableAdapter over a supplier: it ends at the first null.
     */
    public static <E> Iterable<E> ForEachFrom(ExceptionSupplier<E> sup) {
        return IterableAdapter(sup);
    }

    /**
     * Narrows the long result to int, so "4G", 4 times 2 to the 30th, becomes 0 rather than
     * failing.
     */
    public static int DecodeInt(String nm) throws NumberFormatException {
        return (int)DecodeLong(nm);
    }

    /**
     * A trailing k, m or g in either case multiplies by 1024, 1024 squared or 1024 cubed and the
     * rest is parsed by _decodeLong: "2K" is 2048, "0x10M" is 16777216, "-1k" is -1024. Any other
     * last character keeps danwei at 1 and the whole string is parsed. An empty string throws
     * StringIndexOutOfBoundsException from SuffixOf, and a bare "k" fails in _decodeLong with a
     * zero-length error.
     */
    public static long DecodeLong(String nm) throws NumberFormatException {
        String danweiStr = SuffixOf(nm, 1);
        long danwei = 1;

        switch (danweiStr) {
            case "k":
            case "K":
                danwei = LanvaliaUtil.KILO;
                break;
            case "m":
            case "M":
                danwei = LanvaliaUtil.MEGA;
                break;
            case "g":
            case "G":
                danwei = LanvaliaUtil.GIGA;
                break;
        }

        // danwei stays 1 unless a suffix matched; the product is not range checked and wraps on
        // overflow.
        if (danwei > 1) {
            return _decodeLong(LanvaliaUtil.ExcludeEndOf(nm, 1)) * danwei;
        }

        return _decodeLong(nm);
    }

    /**
     * Decodes a long with an optional sign and radix prefix.
     * @param      nm the {@code String} to decode.
     * @return     the {@code long} value represented by the argument in
     *             decimal (if it starts with signed digit or unsigned digit),
     *             hexadecimal (if it starts with '0x', '0X' or '#'),
     *             octal (if it starts with '0o' or '0O'),
     *             or binary (if it starts with '0b' or '0B').
     */
    private static long _decodeLong(String nm) throws NumberFormatException {
        int radix = 10;
        int index = 0;
        boolean negative = false;
        Long result;

        // Tested first so that charAt(0) below cannot fail.
        if (nm.length() == 0) {
            throw new NumberFormatException("Zero length string");
        }
        char firstChar = nm.charAt(0);
        // Handle sign, if present
        if (firstChar == '-') {
            negative = true;
            index++;
        } else if (firstChar == '+') {
            index++;
        }

        // Handle radix specifier, if present
        if (nm.startsWith("0x", index) || nm.startsWith("0X", index)) {
            index += 2;
            radix = 16;
        }
        else if (nm.startsWith("#", index)) {
            index ++;
            radix = 16;
        }
        else if (nm.startsWith("0o", index) || nm.startsWith("0O", index)) {
            index += 2;
            radix = 8;
        }
        else if (nm.startsWith("0b", index) || nm.startsWith("0B", index)) {
            index += 2;
            radix = 2;
        }

        // A sign after the prefix, as in "0x-5", is rejected here because Long.valueOf would
        // otherwise accept it.
        if (nm.startsWith("-", index) || nm.startsWith("+", index)) {
            throw new NumberFormatException("Sign character in wrong position");
        }

        try {
            // For "-#1F", index ends at 2 with radix 16, so "1F" parses to 31 and the result is
            // -31.
            result = Long.valueOf(nm.substring(index), radix);
            result = negative ? -result : result;
        } catch (NumberFormatException e) {
            // If number is Long.MIN_VALUE, we'll end up here. The next line
            // handles this case, and causes any genuine format error to be
            // rethrown.
            String constant = negative ? ("-" + nm.substring(index))
                    : nm.substring(index);
            result = Long.valueOf(constant, radix);
        }
        return result;
    }

    /**
     * Splits on commas and decodes each part with DecodeInt, so prefixes and suffixes work per
     * item: "1,0x10,2k" gives [1, 16, 2048]. Spaces are not trimmed, and an empty item as in
     * "1,,2" makes the whole call throw; null or empty input gives an immutable empty list.
     */
    public static List<Integer> DecodeIntegers(String str) {
        return IsEmptyString(str) ? Collections.emptyList() :
                Arrays.stream(str.split(",")).map(LanvaliaUtil::DecodeInt).collect(Collectors.toList());
    }

    /**
     * Long counterpart; values beyond int range survive here, so "4G" gives 4294967296.
     */
    public static List<Long> DecodeLongs(String str) {
        return IsEmptyString(str) ? Collections.emptyList() :
                Arrays.stream(str.split(",")).map(LanvaliaUtil::DecodeLong).collect(Collectors.toList());
    }

    /**
     * Matched case-insensitively after toUpperCase, so "yes", "On" and "t" give true; anything
     * else, including "" or text with surrounding spaces, falls back to defaultBool, which null
     * also returns.
     */
    public static Boolean parseBoolean(String boolStr, Boolean defaultBool) {
        if (boolStr == null) return defaultBool;
        Boolean ret;
        switch (boolStr.toUpperCase()) {
            case "YES":
            case "Y":
            case "TRUE":
            case "T":
            case "ON":
                ret = true;
                break;
            case "NO":
            case "N":
            case "FALSE":
            case "F":
            case "OFF":
                ret = false;
                break;
            default:
                ret = defaultBool;
        }
        return ret;
    }

    public static long parseUnsignedLong(String s) throws NumberFormatException {
        return Long.parseUnsignedLong(s);
    }

    public static long parseUnsignedLong(String s, int radix) throws NumberFormatException {
        return Long.parseUnsignedLong(s, radix);
    }

    public static int parseUnsignedInt(String s) throws NumberFormatException {
        return Integer.parseUnsignedInt(s);
    }

    public static int parseUnsignedInt(String s, int radix) throws NumberFormatException {
        return Integer.parseUnsignedInt(s, radix);
    }

    public static short parseUnsignedShort(String s) throws NumberFormatException {
        return parseUnsignedShort(s, 10);
    }

    /**
     * parseUnsignedInt already rejects a leading minus; val >= 0 excludes values of 2^31 and
     * above, which it returns as negative ints, and the upper test caps at 65535. The cast keeps
     * the bit pattern, so "65535" returns (short)-1, which Int(short) turns back into 65535.
     */
    public static short parseUnsignedShort(String s, int radix) throws NumberFormatException {
        int val = Integer.parseUnsignedInt(s, radix);
        if (val >= 0 && val <= 0xFFFF) {
            return (short)val;
        }
        throw new NumberFormatException();
    }


    public static short parseUnsignedByte(String s) throws NumberFormatException {
        return parseUnsignedByte(s, 10);
    }

    /**
     * The range is a byte's but the return type is short, so "255" comes back as 255 with no sign
     * folding.
     */
    public static short parseUnsignedByte(String s, int radix) throws NumberFormatException {
        int val = Integer.parseUnsignedInt(s, radix);
        if (val >= 0 && val <= 0xFF) {
            return (short)val;
        }
        throw new NumberFormatException();
    }


    /**
     * Null in gives null out; otherwise the mapper's result is returned.
     */
    public static<T, R>R ToObject(T obj, Function<T, R> mapper) {
        if (obj == null) return null;
        else return mapper.apply(obj);
    }

    /**
     * Only intValue is tested, so the value is narrowed first: 0.5 gives FALSE, and a Long of 2^32
     * also gives FALSE because its low 32 bits are zero.
     */
    public static Boolean ToBoolean(Number obj) {
        if (obj == null) return null;
        return obj.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
    }
    
    public static Integer ToInteger(Boolean obj) {
        if (obj == null) {
            return null;
        }
        return obj ? 1 : 0;
    }
    
    /**
     * Uses DecodeInt, so "0x10" and "1k" are accepted; an empty string throws.
     */
    public static Integer ToInteger(String obj) {
        if (obj == null) {
            return null;
        }
        return DecodeInt(obj);
    }

    /**
     * Integers are returned as they are; other Number types are narrowed with intValue, dropping
     * fractions and high bits.
     */
    public static Integer ToInteger(Number obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Integer) {
            return (Integer)obj;
        }
        return obj.intValue();
    }

    public static Long ToLong(Number obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Long) {
            return (Long)obj;
        }
        return obj.longValue();
    }

    public static Long ToLong(String obj) {
        if (obj == null) {
            return null;
        }
        return DecodeLong(obj);
    }

    /**
     * Double.parseDouble trims surrounding whitespace and accepts forms like "1e3", but not the
     * radix prefixes or size suffixes DecodeLong handles.
     */
    public static Double ToDouble(String obj) {
        if (obj == null) {
            return null;
        }
        return Double.parseDouble(obj);
    }
    public static Double ToDouble(Number obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Double) {
            return (Double)obj;
        }
        return obj.doubleValue();
    }

    /**
     * Null stays null instead of becoming the text "null" as String.valueOf would give.
     */
    public static String ToString(Object obj) {
        if (obj == null) return null;
        if (obj instanceof String) return (String)obj;
        return obj.toString();
    }

    /**
     * Null and "" count as empty; a string of spaces does not.
     */
    public static boolean IsEmptyString(String str) {
        return !IsNotEmptyString(str);
    }

    public static boolean IsNotEmptyString(String str) {
        return str != null && str.length() > 0;
    }
    /**
     * A charCount larger than the length throws StringIndexOutOfBoundsException; there is no null
     * check.
     */
    public static String SuffixOf(String str, int charCount) {
        return str.substring(str.length() - charCount);
    }

    public static String PrefixOf(String str, int charCount) {
        return str.substring(0, charCount);
    }

    /**
     * Drops the last charCount characters: ExcludeEndOf("12k", 1) is "12".
     */
    public static String ExcludeEndOf(String str, int charCount) {
        return str.substring(0, str.length() - charCount);
    }



    /**
     * StringBuilder.append(Object) writes "null" for null items, so ToString(null, 1) gives
     * "null1", unlike the one-argument ToString.
     */
    public static String ToString(Object first, Object second, Object...items) {
        StringBuilder buf = new StringBuilder().append(first).append(second);
        for (Object item:items) {
            buf.append(item);
        }
        return buf.toString();
    }
    
    /**
     * try-with-resources closes the PrintWriter before the buffer is read, which flushes all
     * output into the CharArrayWriter; closing a CharArrayWriter keeps its contents readable.
     */
    public static String PrintStackTraceToString(Throwable e) {
        CharArrayWriter bout = new CharArrayWriter(512);
        
        try(PrintWriter print = new PrintWriter(bout, true)) {
            e.printStackTrace(print);
        }
        return bout.toString();
    }
    
    public static String GpsDoubleToString(double gps) {
        // Always six decimal places, rounded half up by Formatter, in the default locale, which
        // may use a comma as the decimal separator.
        return String.format("%.6f", gps);
    }
    
    /**
     * Splits at the first occurrence: SubstringAfter("a=b=c", "=") is "b=c". A missing delimiter
     * gives null, not the whole string.
     */
    public static String SubstringAfter(String msg, String delimiter) {
        if (msg == null) {
            return null;
        }
        int index = msg.indexOf(delimiter);
        if (index >= 0) {
            return msg.substring(index + delimiter.length());
        }
        return null;
    }
    
    /**
     * SubstringBefore("a=b=c", "=") is "a"; no match gives null.
     */
    public static String SubstringBefore(String msg, String delimiter) {
        if (msg == null) {
            return null;
        }
        int index = msg.indexOf(delimiter);
        if (index >= 0) {
            return msg.substring(0, index);
        }
        return null;
    }
    
    /**
     * from is clamped at 0, so ("abcdef", 3) gives "def" and ("ab", 3) gives "ab"; a negative
     * charCntMax puts from past the end and substring throws.
     */
    public static String lastSubstring(String msg, int charCntMax) {
        if (msg == null) {
            return null;
        }
        int from = Math.max(msg.length() - charCntMax, 0);
        return msg.substring(from, msg.length());
    }

    /**
     * Binary multiples, powers of 1024, shared by DecodeLong and the Kilo to Tera helpers.
     */
    private static final long KILO = 1024L;
    private static final long MEGA = 1024L*1024L;
    private static final long GIGA = 1024L*1024L*1024L;
    private static final long TERA = 1024L*1024L*1024L*1024L;
    
    public static long Kilo(long val) {
        return val*KILO;
    }
    
    public static long Mega(long val) {
        return val*MEGA;
    }

    public static long Giga(long val) {
        return val*GIGA;
    }

    /**
     * These products are not range checked; Tera(8388608) already reaches 2^63 and wraps to
     * Long.MIN_VALUE.
     */
    public static long Tera(long val) {
        return val*TERA;
    }
    
    /**
     * The offset is the default zone's raw offset, which leaves out daylight-saving time, applied
     * the same for every date.
     */
    public static long toEpochMilli(LocalDateTime ldt) {
        return ldt.toInstant(ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getRawOffset()/1000)).toEpochMilli();
    }

    public static long toEpochMilli(OffsetDateTime odt) {
        return odt.toInstant().toEpochMilli();
    }

    /**
     * The offset comes from the system zone's rules at that instant.
     */
    public static OffsetDateTime toOffsetDateTime(long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }
    
    /**
     * Timestamp.toLocalDateTime reads the fields in the JVM default zone, so 0 gives midnight of
     * the epoch day only when that zone is UTC.
     */
    public static LocalDateTime toLocalDateTime(Long millis) {
        if (millis == null) {
            return null;
        }
        return new Timestamp(millis).toLocalDateTime();
    }
    
    public static LocalDateTime toLocalDateTime(Date oldTime) {
        if (oldTime == null) {
            return null;
        }
        return LocalDateTime.ofInstant(oldTime.toInstant(), ZoneId.systemDefault());
    }

    public static LocalDateTime toLocalDateTime(FileTime oldTime) {
        if (oldTime == null) {
            return null;
        }
        return LocalDateTime.ofInstant(oldTime.toInstant(), ZoneId.systemDefault());
    }
    
    public static Timestamp toTimestamp(LocalDateTime ldt) {
        if (ldt == null) {
            return null;
        }
        // Goes through toEpochMilli, so it uses the raw-offset conversion above.
        return new Timestamp(toEpochMilli(ldt));
    }
    
    public static Date toDate(LocalDateTime ldt) {
        if (ldt == null) {
            return null;
        }
        // atZone resolves through the system zone's rules: at an overlap the earlier offset is
        // taken, and a time in a gap moves forward by the gap's length.
        return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
    }
    
    public static Date toDate(LocalDate ld) {
        if (ld == null) {
            return null;
        }
        // Converts midnight at the start of ld in the system zone.
        return toDate(ld.atStartOfDay());
    }
    
    public static LocalDate toLocalDate(Date oldTime) {
        // A null Date makes toLocalDateTime return null, and the chained toLocalDate then throws
        // NullPointerException.
        return toLocalDateTime(oldTime).toLocalDate();
    }

    public static LocalDateTime LocalDateTime2000_01_01 = LocalDateTime.of(2000, 1, 1, 0, 0);
    /**
     * TIMESTAMP_NULL holds epoch millisecond 0; both fields are public and can be reassigned by
     * any caller.
     */
    public static Timestamp TIMESTAMP_NULL = new Timestamp(0);
    
    /**
     * DateTimeFormatter instances are immutable and thread-safe, so one static copy per pattern
     * serves every thread; the long overloads below make a new SimpleDateFormat per call, since
     * that class keeps mutable state.
     */
    private static final DateTimeFormatter YYYYMMDD_HHMMSSXXX = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter YYYYMMDD_HHMMSS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter YYYYMMDD_HHMM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter HHMMSS = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * The LocalDateTime formatters return null for null rather than throwing.
     */
    public static String HHMM(LocalDateTime time) {
        if (time == null) {
            return null;
        }
        return HHMM.format(time);
    }

    /**
     * time is epoch milliseconds formatted in the default time zone; DateFormat.format(Object)
     * accepts the boxed long as a Number.
     */
    public static String HHMM(long time) {
        return new SimpleDateFormat("HH:mm").format(time);
    }

    public static String HHMMSS(LocalDateTime time) {
        if (time == null) {
            return null;
        }
        return HHMMSS.format(time);
    }

    public static String HHMMSS(long time) {
        return new SimpleDateFormat("HH:mm:ss").format(time);
    }
    
    public static String YYYYMMDD(LocalDateTime time) {
        if (time == null) {
            return null;
        }
        return YYYYMMDD.format(time);
    }

    public static String YYYYMMDD(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }

    public static String YYYYMMDD_HHMM(LocalDateTime time) {
        if (time == null) {
            return null;
        }
        return YYYYMMDD_HHMM.format(time);
    }

    public static String YYYYMMDD_HHMM(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
    }

    public static String YYYYMMDD_HHMMSS(LocalDateTime time) {
        if (time == null) {
            return null;
        }
        return YYYYMMDD_HHMMSS.format(time);
    }

    public static String YYYYMMDD_HHMMSS(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }

    public static String YYYYMMDD_HHMMSSXXX(LocalDateTime time) {
        if (time == null) {
            return null;
        }
        return YYYYMMDD_HHMMSSXXX.format(time);
    }

    public static String YYYYMMDD_HHMMSSXXX(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(time);
    }

    /**
     * Charset.forName throws UnsupportedCharsetException when the runtime lacks the charset.
     */
    public static Charset GBK() {
        return Charset.forName("GBK");
    }
    public static Charset GB18030() {
        return Charset.forName("GB18030");
    }

    /**
     * Left null when the runtime lacks the charset, because the static block discards the lookup
     * failure.
     */
    public static Charset GBK = null;
    public static Charset GB18030 = null;
    
    static {
        try {
            GBK = GBK();
        } catch (Exception e) {}

        try {
            GB18030 = GB18030();
        } catch (Exception e) {}
    }
    
    /**
     * Counts bytes in GBK, where ASCII takes one byte and Chinese characters two, so "A中" measures
     * 3.
     */
    public static int msgLedWidth(String msg) {
        return msg.getBytes(GBK()).length;
    }
    
    public static<T> Comparator<T> BusLineNameComparator(Function<T, String> func) {
        return ChineseLinenameComparator.of(func);
    }

    public static Comparator<String> BusLineNameComparator() {
        return BusLineNameComparator(Function.identity());
    }

    /**
     * Returns a new list and leaves original unchanged; sorting an ordered stream is stable, so
     * elements with equal names keep their encounter order.
     */
    public static<T> List<T> SortedListByBusLineName(Collection<T> original, Function<T, String> toBusLineName) {
        return original.stream().sorted(LanvaliaUtil.BusLineNameComparator(toBusLineName)).collect(Collectors.toList());
    }

    public static<T> Comparator<T> ChineseNameComparator(Function<T, String> func) {
        return ChineseNameComparator.of(func);
    }

    public static Comparator<String> ChineseNameComparator() {
        return ChineseNameComparator(Function.identity());
    }

    /**
     * Same approach with the ChineseNameComparator order.
     */
    public static<T> List<T> SortedListByChineseName(Collection<T> original, Function<T, String> toChineseName) {
        return original.stream().sorted(LanvaliaUtil.ChineseNameComparator(toChineseName)).collect(Collectors.toList());
    }

    /**
     * An exception from task propagates and no Duration is returned.
     */
    public static Duration Duration(Runnable task) {
        LocalDateTime from = LocalDateTime.now();
        task.run();
        LocalDateTime to = LocalDateTime.now();
        return Duration.between(from, to);
    }

    /**
     * Reads the bits as unsigned: -1 gives "18446744073709551615".
     */
    public static String toUnsignedString(long val) {
        return Long.toUnsignedString(val);
    }

    public static String toUnsignedString(long val, int radix) {
        return Long.toUnsignedString(val, radix);
    }

    /**
     * 对任意的对象进行比较，
     * 首先不同类型的数字按double值比较;
     * 然后同类的Comparable按自然顺序比较;
     * 然后null排在前面;
     * 然后含CharSequence时按字符串比较，其余按hashCode比较
     */
    public static <A> int CompareAny(A a1, A a2) {
        // Equal values, two nulls included, return 0 before any type test.
        if (Objects.equals(a1, a2)) {
            return 0;
        }

        if (
                (a1 instanceof Number) && (a2 instanceof Number) &&
                        a1.getClass() != a2.getClass()
        ) {
            // Integer 3 against Long 5 gives a negative result, and Integer 3 against Double 3.0
            // gives 0 here although equals was false.
            return Double.compare(((Number)a1).doubleValue(), ((Number)a2).doubleValue());
        }

        if (
                (a1 instanceof Comparable) &&
                        (a2 instanceof Comparable) &&
                        a1.getClass() == a2.getClass()
        ) {
            // The raw natural-order comparator lets same-class values use their own compareTo
            // without a Comparable bound on A.
            Comparator c = Comparator.naturalOrder();
            return Objects.compare(a1, a2, c);
        }
        if (a1 == null && a2 != null ){
            return -1;
        }
        if (a1 != null && a2 == null ){
            return 1;
        }

        if (a1 != null && a2 != null ) {
            if (
                    a1 instanceof CharSequence
                    || a2 instanceof CharSequence
            ) {
                // Both sides are compared as strings: "10" against Integer 9 compares "10" with
                // "9" and returns a negative value.
                return String.valueOf(a1).compareTo(String.valueOf(a2));
            } else {
                // Two unequal objects with the same hashCode compare as 0 here.
                return Integer.compare(a1.hashCode(), a2.hashCode());
            }
        }

        
        throw new UnsupportedOperationException("不应该还有进入到这里的情况。如果你看到我说明有遗漏的情况。");
    }


    /**
     * Uses CompareAny's ordering, so mixed types and nulls are accepted.
     */
    public static <A> Comparator<A> AnyComparator() {
        return LanvaliaUtil::CompareAny;
    }
    
    public static InputStream FilterInputStream(InputStream in, IntUnaryOperator func) {
        return new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int ch = read();
                if (ch == -1) {
                    throw new EOFException();
                }
                b[off] = (byte)func.applyAsInt(ch);
                return 1;
            }
        };
    }

    /**
     * Only write(int) is overridden; FilterOutputStream's array writes call write(int) per byte,
     * so every byte passes func, and the underlying write keeps the low 8 bits of its result.
     */
    public static OutputStream FilterOutputStream(OutputStream out, IntUnaryOperator func) {
        return new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                super.write(func.applyAsInt(b));
            }
        };
    }

    /**
     * IntForceRange(15, 0, 10) gives 10 and (-3, 0, 10) gives 0.
     */
    public static int IntForceRange(int val, int min, int max) {
        if (val < min) {
            return min;
        } else if (val > max) {
            return max;
        }
        return val;
    }

    public static int UnsignedIntForceRange(int val, int min, int max) {
        // Widens each int to its unsigned long value before clamping, so -1 counts as 4294967295:
        // UnsignedIntForceRange(-1, 0, 100) gives 100. The cast back keeps the bit pattern.
        return (int)LongForceRange(val & 0xFFFFFFFFL, min & 0xFFFFFFFFL, max & 0xFFFFFFFFL);
    }

    public static long LongForceRange(long val, long min, long max) {
        if (val < min) {
            return min;
        } else if (val > max) {
            return max;
        }
        return val;
    }

    /**
     * Clamps every field instead of rejecting it: month 13 becomes 12, day 40 then 31, hour 25
     * becomes 23 and minute 61 becomes 59.
     */
    public static LocalDateTime ForceToLocalDateTime(int year, int month, int day, int hour, int minute, int second) {
        LocalDate date = ForceToLocalDate(year, month, day);
        hour = IntForceRange(hour, 0, 23);
        minute = IntForceRange(minute, 0, 59);
        second = IntForceRange(second, 0, 59);

        return LocalDateTime.of(date, LocalTime.of(hour, minute, second));
    }

    public static LocalDate ForceToLocalDate(int year, int month, int day) {
        year = IntForceRange(year, 1000, 9999);
        month = IntForceRange(month, 1, 12);
        // The day is clamped after year and month, so its upper bound is that month's real length,
        // e.g. 29 for February in a leap year.
        day = IntForceRange(day, 1, daysOfMonth(year, month));
        return LocalDate.of(year, month, day);
    }

    /**
     * Measures the Duration from the month's first midnight to the next month's; LocalDateTime
     * carries no zone, so every day counts 24 hours and the days come out whole.
     */
    public static int daysOfMonth(int year, int month) {
        LocalDateTime from = LocalDateTime.of(year, month, 1, 0, 0 ,0);
        LocalDateTime to = from.plusMonths(1);

        return (int)Duration.between(from, to).toDays();
    }

    /**
     * Returns the checked value so the call can sit inline; false throws IllegalArgumentException
     * with a fixed message.
     */
    public static boolean require(boolean val) {
        return require(val, "requireTrue");
    }

    public static boolean require(boolean val, String msg) {
        if (!val) {
            throw new IllegalArgumentException(msg);
        }
        return val;
    }

    private static String assertMessage(Object expected, Object actual) {
        return "expected: " + expected + ", but actual: " + actual;
    }
    private static String assertMessage(Object expected, Object actual, String msg) {
        return "expected: " + expected + ", but actual: " + actual + ", " + msg;
    }

    /**
     * Objects.equals treats two nulls as equal; both values enter the message through string
     * concatenation.
     */
    public static <T> void requireEquals(T expected, T actual) {
        if (!Objects.equals(expected, actual)) {
            throw new IllegalArgumentException(assertMessage(expected, actual));
        }
    }

    public static <T> void requireEquals(T expected, T actual, String msg) {
        if (!Objects.equals(expected, actual)) {
            throw new IllegalArgumentException(assertMessage(expected, actual, msg));
        }
    }

    /**
     * The primitive overloads compare with != and box only to build the message.
     */
    public static void requireEquals(int expected, int actual) {
        if (expected != actual) {
            throw new IllegalArgumentException(assertMessage(expected, actual));
        }
    }

    public static void requireEquals(long expected, long actual) {
        if (expected != actual) {
            throw new IllegalArgumentException(assertMessage(expected, actual));
        }
    }

    /**
     * Passes when val equals limit; only val above limit throws.
     */
    public static void requireLessThenOrEqual(int val, int limit) {
        if (val > limit) {
            throw new IllegalArgumentException(val + "应小于或等于限定值" + limit);
        }
    }

    public static void requireLessThenOrEqual(long val, long limit) {
        if (val > limit) {
            throw new IllegalArgumentException(val + "应小于或等于限定值" + limit);
        }
    }

    /**
     * Strict bound: val equal to limit throws.
     */
    public static void requireLessThen(int val, int limit) {
        if (val >= limit) {
            throw new IllegalArgumentException(val + "应小于限定值" + limit);
        }
    }

    public static void requireLessThen(long val, long limit) {
        if (val >= limit) {
            throw new IllegalArgumentException(val + "应小于限定值" + limit);
        }
    }


    /**
     * Returns obj so the check can sit inline.
     */
    public static<T>T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }



    public static<T>T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    /**
     * Both bounds are inclusive: requireIntRange(10, 0, 10) returns 10, and 11 throws.
     */
    public static int requireIntRange(int val, int min, int max) {
        if (val >= min && val <= max) {
            return val;
        }
        throw new IllegalArgumentException("" + val + " not in [" + min + ", " + max + "]");
    }

    public static long requireLongRange(long val, long min, long max) {
        if (val >= min && val <= max) {
            return val;
        }
        throw new IllegalArgumentException("" + val + " not in [" + min + ", " + max + "]");
    }

    /**
     * Only get is remapped; set, remove, subList and the other index methods keep standard
     * indexing.
     */
    static class SimpleArrayList<E> extends ArrayList<E> {
        // a negative index counts from the end of the list
        @Override
        public E get(int index) {
            // get(-1) reads size()-1, the last element; an index below -size() stays negative and
            // ArrayList throws IndexOutOfBoundsException.
            index = index >= 0 ? index : this.size() + index;
            return super.get(index);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * The raw Comparable bound only restricts the key type; the map still uses natural ordering,
     * so keys must be mutually comparable and not null.
     */
    public static <K extends Comparable, V> TreeMap<K, V> newTreeMap() {
        return new TreeMap<>();
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    public static <K, V> HashMap<K, V> newHashMap(int expectedSize) {
        // Sizes the table so expectedSize entries fit under HashMap's default 0.75 load factor
        // without a resize: 12 gives 12*4/3 + 1 = 17.
        return new HashMap<>(expectedSize * 4/3 + 1);
    }

    public static <K extends Comparable, V> ConcurrentSkipListMap<K, V> newConcurrentSkipListMap() {
        return new ConcurrentSkipListMap<>();
    }


    public static <K extends Comparable> TreeSet<K>newTreeSet() {
        return new TreeSet<>();
    }

    public static <T> List<T> newArrayList() {
        return new ArrayList<>();
    }

    public static <T> LinkedList<T> newLinkedList() {
        return new LinkedList<>();
    }

 
    /**
     * Repeat passes 1-based counts, so unlike newArray the function receives 1 to size: newList(3,
     * f) calls f(1), f(2) and f(3).
     */
    public static <T> List<T> newList(int size, ExceptionIntFunction<T> func) {
        List<T> list = new ArrayList<T>();
        Repeat(size, i -> list.add(func.toFunction().apply(i)));
        return list;
    }



    /**
     * Fills size nulls so that indexes 0 to size-1 can be set afterwards.
     */
    public static <T> List<T> newList(int size) {
        List<T> list = new ArrayList<T>();
        Repeat(size, i -> list.add(null));
        return list;
    }

    public static <K extends Comparable> ConcurrentSkipListSet<K>newConcurrentSkipListSet() {
        return new ConcurrentSkipListSet<>();
    }


    /**
     * The mapper reshapes the entry stream, for example by filtering, sorting or limiting, before
     * each surviving entry is handed to action as key and value.
     */
    public static <K, V> void MapForEach(Map<K, V> map, UnaryOperator<Stream<Map.Entry<K, V>>> mapper, BiConsumer<K, V> action) {
        mapper.apply(map.entrySet().stream()).forEach(e -> action.accept(e.getKey(), e.getValue()));
    }

    /**
     * Visits the first limit entries in the map's own iteration order.
     */
    public static <K, V> void MapForEachLimit(Map<K, V> map, long limit, BiConsumer<K, V> action) {
        MapForEach(map, stream -> stream.limit(limit), action);
    }

    /**
     * A SortedMap is walked as it is, in its own comparator's order, which may differ from natural
     * order; other maps are copied into a natural-order TreeMap, which throws for a null key.
     */
    public static <K extends Comparable, V> void MapForEachOrdered(
            Map<K, V> map, BiConsumer<? super K, ? super V> action) {
        if (map instanceof SortedMap) {
            map.forEach(action);
        } else {
            new TreeMap<>(map).forEach(action);
        }
    }

    public static <K, V> void MapForEachOrdered(
            Map<K, V> map, Comparator<? super K> comparator, BiConsumer<? super K, ? super V> action) {

        // Copying into a TreeMap merges keys the comparator deems equal, keeping the value put
        // last.
        Map<K, V> ret = new TreeMap<>(comparator);
        ret.putAll(map);
        ret.forEach(action);
    }

    /**
     * Sets are copied into a TreeSet, so elements equal under c collapse into one; other iterables
     * go into a list sorted stably, keeping duplicates. Either way a new collection is returned
     * and the input is left alone.
     */
    public static <T> Collection<T> Sort(Iterable<T> collect, Comparator<? super T> c) {
        if (collect instanceof Set) {
            SortedSet<T> ret = new TreeSet<>(c);
            for (T e : collect) {
                ret.add(e);
            }
            return ret;
        } else {
            List<T> ret = new ArrayList<>();
            for (T e : collect) {
                ret.add(e);
            }
            Collections.sort(ret, c);
            return ret;
        }
    }

    /**
     * Natural-order twin of the method above, with the same Set versus list split.
     */
    public static <T extends Comparable> Collection<T> Sort(Iterable<T> collect) {
        if (collect instanceof Set) {
            SortedSet<T> ret = new TreeSet<>();
            for (T e : collect) {
                ret.add(e);
            }
            return ret;
        } else {
            List<T> ret = new ArrayList<>();
            for (T e : collect) {
                ret.add(e);
            }
            Collections.sort(ret);
            return ret;
        }
    }

    public static <T> Collection<T> Sort(
            Iterable<T> arg, Function<? super T, ? extends Comparable> keyExtractor) {

        // Comparator.comparing orders by the extracted keys; a null key throws during sorting.
        return Sort(arg, Comparator.comparing(keyExtractor));
    }

    /**
     * Returns a new TreeMap; keys equal under c collapse into one entry.
     */
    public static <T, K> SortedMap<K, T> Sort(Map<K, T> arg, Comparator<? super K> c) {
        SortedMap<K, T> ret = new TreeMap<>(c);
        ret.putAll(arg);
        return ret;
    }

    public static <T, K> SortedMap<K, T> Sort(Map<K, T> arg, Function<? super K, ? extends Comparable> keyExtractor) {
        return Sort(arg, Comparator.comparing(keyExtractor));
    }

    /**
     * Backed by SimpleArrayList, so get(-1) returns the last element.
     */
    public static<E> List<E> minusIndexableList() {
        return new SimpleArrayList<>();
    }

    public static <E> List<E> minusIndexableList(List<E> list) {
        // The elements are copied, so later changes to either list do not reach the other.
        SimpleArrayList<E> ins = new SimpleArrayList<>();
        ins.addAll(list);
        return ins;
    }

    /**
     * An empty list gives null, which looks the same as a trailing null element.
     */
    public static<T> T LastItem(List<T> list) {
        if (list.isEmpty()) {
            return null;
        }
        
        return list.get(list.size() - 1);
    }

    public static<T> T LastItem(T[] list) {
        if (list.length == 0) {
            return null;
        }
        
        return list[list.length - 1];
    }
    
    public static <E> List<E> Reverse(List<E> srcList) {
        List<E> dest = new ArrayList<>(srcList);
        Collections.reverse(dest);
        return dest;
    }

    /**
     * Swaps pairs on a copy, working from the middle outward: for length 5 the loop runs i = 1
     * then 0 and leaves index 2 in place. src is not modified.
     */
    public static byte[] Reverse(byte[] src) {
        int len = src.length;
        byte[] dst = Arrays.copyOf(src, len);
        for (int i = len/2 - 1; i >= 0; i--) {
            byte tmp = dst[i];
            dst[i] = dst[len - 1 - i];
            dst[len - 1 - i] = tmp;
        }

        return dst;
    }
    
    public static<T> T[] Reverse(T[] src) {
        int len = src.length;
        // Arrays.copyOf keeps src's runtime component type, so the result has the same array
        // class.
        T[] dst = Arrays.copyOf(src, len);
        for (int i = len/2 - 1; i >= 0; i--) {
            T tmp = dst[i];
            dst[i] = dst[len - 1 - i];
            dst[len - 1 - i] = tmp;
        }


        return dst;
    }
    

    /**
     * Any exception from close is discarded, so a close failure cannot replace one already
     * propagating.
     */
    public static void Close(AutoCloseable closeable) {
        if (closeable != null) {
            try {closeable.close();} catch (Exception e) {

            }
        }
    }

    public static AutoCloseable AutoCloseable(ITask closeTask) {
        // The method reference adapts ITask.run to AutoCloseable.close, so the task runs when
        // try-with-resources closes the result.
        return closeTask::run;
    }

    /**
     * Rolls back only when auto-commit is off; every exception, including one from getAutoCommit,
     * is discarded.
     */
    public static void Rollback(Connection conn) {
        try {
            if (conn != null && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike Rollback, a SQLException from getAutoCommit or commit propagates.
     */
    public static void Commit(Connection conn) throws SQLException {
        if (conn != null && !conn.getAutoCommit()) {
            conn.commit();
        }
    }

    /**
     * Failures are printed and discarded inside run, so a throwing task does not end the Timer's
     * thread.
     */
    public static TimerTask TimerTask(ITask task) {
        return new TimerTask() {
            public void run() {
                ExecuteWithCatchAny(task);
            }
        };
    }

    /**
     * Orders by hashCode, so distinct objects with equal hashes compare as 0; a null element
     * throws.
     */
    public static <T> Comparator<T> HashComparator() {
        return Comparator.comparingInt(Object::hashCode);
    }

    /**
     * Compares os.name with "Linux" ignoring case; a missing property gives false.
     */
    public static boolean IsLinux() {
        return "Linux".equalsIgnoreCase(System.getProperty("os.name"));
    }

    public static void accesssFiles(Path baseFolder, String test, final ExceptionBiConsumer<Path, LocalDateTime> fileConsumer) throws Exception {
        // The level argument is dropped for this two-argument consumer.
        accesssFiles(baseFolder, test, (p, t, l) -> fileConsumer.accept(p, t));
    }

    public static void accesssFiles(Path baseFolder, String test, final ExceptionTriConsumer<Path, LocalDateTime, Integer> fileConsumer) throws Exception {
        accesssFiles(baseFolder, test, fileConsumer, 0);
    }

    private static void accesssFiles(Path baseFolder, String test, ExceptionTriConsumer<Path, LocalDateTime, Integer> fileConsumer, int level) throws Exception {
        if (!test.startsWith("glob:") && !test.startsWith("regex:")) {
            test = "glob:" + test;
        }
        final PathMatcher matcher = FileSystems.getDefault().getPathMatcher(test);

        Predicate<Path> predicate = a -> matcher.matches(a);
        accesssFiles(baseFolder, predicate, fileConsumer, level);
    }

    public static void accesssFiles(Path baseFolder, final ExceptionConsumer<Path> fileConsumer) throws Exception {
        // Every non-directory entry passes the test.
        accesssFiles(baseFolder, a -> true, (p, t, l) ->  fileConsumer.accept(p));
    }

    public static void accesssFiles(Path baseFolder, final ExceptionBiConsumer<Path, LocalDateTime> fileConsumer) throws Exception {
        accesssFiles(baseFolder, a -> true, (p, t, l) ->  fileConsumer.accept(p, t));
    }

    public static void accesssFiles(Path baseFolder, Predicate<Path> test, final ExceptionBiConsumer<Path, LocalDateTime> fileConsumer) throws Exception {
        accesssFiles(baseFolder, test, (p, t, l) ->  fileConsumer.accept(p, t));
    }
    public static void accesssFiles(Path baseFolder, Predicate<Path> test, final ExceptionTriConsumer<Path, LocalDateTime, Integer> fileConsumer) throws Exception {
        // The walk starts at level 0, so files directly in baseFolder are reported with level 1.
        accesssFiles(baseFolder, test, fileConsumer, 0);
    }

    /**
     * Walks depth-first without following symbolic links, so a link to a directory is tested like
     * a file. Non-directory entries that pass test reach the consumer with their modification time
     * in local time and a level one deeper than the directory being listed.
     */
    private static void accesssFiles(Path baseFolder, final Predicate<Path> test, final ExceptionTriConsumer<Path, LocalDateTime, Integer> fileConsumer, Integer level) throws Exception {
        FileSystems.getDefault().getPathMatcher("glob:**/ttep-*.jar");
        // try-with-resources closes each directory stream even when the consumer throws;
        // exceptions from the consumer or from I/O propagate and end the whole walk.
        try (final DirectoryStream<Path> stream = Files.newDirectoryStream(baseFolder)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    accesssFiles(entry, test, fileConsumer, level + 1);
                } else {
                    if (test.test(entry)) {
                        LocalDateTime fileTime = toLocalDateTime(Files.getLastModifiedTime(entry, LinkOption.NOFOLLOW_LINKS));
                        fileConsumer.accept(entry, fileTime, level +1);
                    }
                }
            }
        }

    }

}
