/*
 * Deprecated MapBuilder subclass that adds no members of its own.
 */
package cn.lanvalia.util.collection;

@Deprecated
public class MapFluent<K, V> extends MapBuilder<K, V> {
	private static final long serialVersionUID = 1L;
}
