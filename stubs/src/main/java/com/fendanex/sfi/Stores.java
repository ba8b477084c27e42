/*
 * Stand-in for the host program's API (com.fendanex.sfi): the stores behind Macro, Scalar and
 * Matrix, one per result class. A name "r(x)", "e(x)", "s(x)" or "c(x)" names x in that class,
 * a plain name the plain globals; the type codes 1 to 6 of setGlobal and setValue select
 * plain, r(), a separate store, e(), c() and s().
 */
package com.fendanex.sfi;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class Stores<T>
{
    private final Map<Character, Map<String, T>> stores = new HashMap<>();

    /** The class letter of a type code: 'g' plain, 'r', '3', 'e', 'c', 's'. */
    static char classOf(int type)
    {
        return type >= 1 && type <= 6 ? " gr3ecs".charAt(type) : 'g';
    }

    /** The class letter of a name: "e(x)" gives 'e', a plain name 'g'. */
    static char classOf(String name)
    {
        if (name.matches("[rescRESC]\\(.*\\)")) return Character.toLowerCase(name.charAt(0));
        return 'g';
    }

    /** The name inside the class: "e(x)" gives "x". */
    static String keyOf(String name)
    {
        return classOf(name) == 'g' ? name : name.substring(2, name.length() - 1);
    }

    /** The store of one class, sorted by name. */
    Map<String, T> of(char cls)
    {
        return stores.computeIfAbsent(cls, c -> new TreeMap<>());
    }

    /** The store that a name such as "e(x)" refers to. */
    Map<String, T> of(String name)
    {
        return of(classOf(name));
    }
}
