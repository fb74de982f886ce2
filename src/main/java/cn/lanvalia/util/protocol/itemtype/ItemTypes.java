/*
 * A holder with no members; the private constructor blocks creating instances.
 */
package cn.lanvalia.util.protocol.itemtype;

public class ItemTypes {

    private ItemTypes() {
    }

}
