/*
 * Exercises TypeConverters.parse and ValueSerializer.serialize against Bean, whose fields cover
 * generic and sorted collections, arrays, an enum, a Date, boxed and primitive numbers, and a
 * nested object. The tests check three things. JSON values are coerced to each field's declared
 * type. Types that cannot be mapped, and malformed input, throw IllegalArgumentException with a
 * telling message. Serializing a parsed Bean and parsing the result again gives the same values.
 */
package calvatra;

import static org.junit.Assert.*;

import android.app.Application;
import java.lang.reflect.Type;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypeConvertersTest {
    enum Color { RED, BLUE }

    static class Inner { int n; String s; }

    static class Bean {
        List<Integer> ints; Set<String> set; SortedSet<String> sorted; String[] strs; int[] nums;
        Map<String, List<Long>> map; SortedMap<Integer, String> tree; Color color; Date date;
        boolean flag; Long big; double d; Inner inner; List raw; List<String>[] generic; Collection<String> bag;
    }

    /**
     * The fixture mixes values the parser must coerce. It has the string "2" in an int list,
     * "TRUE" for a boolean, "8" for an int and 9 for a String, and 6000000000, beyond int range,
     * in a Long list. Keys are out of order for the sorted map and the sorted set.
     */
    static final String JSON = " {\"ints\":[1,\"2\"],\"bag\":[\"b\",\"a\",\"b\"],\"set\":[\"a\",\"a\",\"b\"],\"sorted\":[\"z\",\"y\"],"
            + "\"strs\":[\"x\",null],\"nums\":[3,4],\"map\":{\"k\":[5,6000000000]},\"tree\":{\"2\":\"b\",\"1\":\"a\"},"
            + "\"color\":\"BLUE\",\"date\":1700000000000,\"flag\":\"TRUE\",\"big\":7,\"d\":1.5,\"inner\":{\"n\":\"8\",\"s\":9}}";

    /**
     * The field's generic type lets a test parse straight into a raw List or a List<String>[]
     * without a Bean around it.
     */
    static Type type(String field) throws Exception {
        return Bean.class.getDeclaredField(field).getGenericType();
    }

    @Test
    public void parsesJsonIntoTypedValues() {
        Bean b = (Bean) TypeConverters.parse(JSON, Bean.class);
        assertEquals(Arrays.asList(1, 2), b.ints);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), b.set);
        assertEquals(Arrays.asList("b", "a", "b"), b.bag);
        // The SortedSet keeps natural order, so z and y come back as y, z. The Set drops its
        // duplicate a, while the plain Collection keeps both b entries in order.
        assertEquals("[y, z]", b.sorted.toString());
        assertArrayEquals(new String[]{"x", null}, b.strs);
        assertArrayEquals(new int[]{3, 4}, b.nums);
        assertEquals(Collections.singletonMap("k", Arrays.asList(5L, 6000000000L)), b.map);
        assertEquals(Integer.valueOf(1), b.tree.firstKey());
        assertEquals(Color.BLUE, b.color);
        assertEquals(new Date(1700000000000L), b.date);
        assertTrue(b.flag);
        assertEquals(Long.valueOf(7), b.big);
        assertEquals(1.5, b.d, 0);
        assertEquals(8, b.inner.n);
        assertEquals("9", b.inner.s);
        // JSON null stays null for boxed, enum, list-element and map-value slots, but a null for
        // the primitive double leaves 0.0.
        Bean n = (Bean) TypeConverters.parse("{\"ints\":[1,null],\"color\":null,\"map\":{\"k\":null},\"d\":null,\"big\":null}", Bean.class);
        assertEquals("[1, null]|null|{k=null}|0.0|null", n.ints + "|" + n.color + "|" + n.map + "|" + n.d + "|" + n.big);
        // Top-level scalars are parsed after trimming. A String target takes the trimmed text as
        // is, even when it is not JSON, and a JSON array parsed to String comes back compact,
        // without its spaces.
        assertEquals(12L, TypeConverters.parse(" 12 ", long.class));
        assertEquals("not json]", TypeConverters.parse(" not json] ", String.class));
        assertEquals("[1,{\"a\":true}]", TypeConverters.parse("[1, {\"a\": true}]", String.class));
    }

    @Test
    public void rejectsWhatItCannotMap() {
        // A raw List has no element type and a generic array cannot be built, so both are refused.
        // An unknown enum constant is named in the message, and malformed JSON reports the
        // character position.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TypeConverters.parse("[1]", type("raw")))
                .getMessage().contains("generics"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TypeConverters.parse("[[\"a\"]]", type("generic")))
                .getMessage().contains("generic array"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TypeConverters.parse("{\"color\":\"GREEN\"}", Bean.class))
                .getMessage().contains("GREEN"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TypeConverters.parse("[1 2]", int[].class))
                .getMessage().contains("at character"));
    }

    @Test
    public void serializesToPlainJsonValues() throws Exception {
        Bean b = (Bean) TypeConverters.parse(JSON, Bean.class);
        b.date = new Date(1000);
        // Serializing yields plain maps, lists and primitives. The sorted set becomes a sorted
        // list, the int array a list of Integer, the enum its name, and the Date its epoch
        // milliseconds.
        Map<?, ?> m = (Map<?, ?>) ValueSerializer.serialize(b);
        assertEquals(Arrays.asList(1, 2), m.get("ints"));
        assertEquals(Arrays.asList("y", "z"), m.get("sorted"));
        assertEquals(Arrays.asList("x", null), m.get("strs"));
        assertEquals(Collections.singletonMap("k", Arrays.asList(5L, 6000000000L)), m.get("map"));
        assertEquals("{1=a, 2=b}", m.get("tree").toString());
        assertEquals("BLUE", m.get("color"));
        assertEquals(1000L, m.get("date"));
        assertEquals(true, m.get("flag"));
        assertEquals(1.5, m.get("d"));
        assertEquals(Arrays.asList(3, 4), m.get("nums"));
        // Feeding the serialized map back through JSON text restores the Date and the int array,
        // so the two directions agree.
        Bean back = (Bean) TypeConverters.parse(new org.json.JSONObject(m).toString(), Bean.class);
        assertEquals(new Date(1000), back.date);
        assertArrayEquals(new int[]{3, 4}, back.nums);
        assertEquals("{a={b=[1, {c=2}]}}", ValueSerializer.serialize(TypeConverters.parse("{\"a\":{\"b\":[1,{\"c\":2}]}}", Map.class)).toString());
        Map<String, Object> inner = new HashMap<>();
        inner.put("n", 8);
        inner.put("s", "9");
        assertEquals(inner, m.get("inner"));
    }
}
