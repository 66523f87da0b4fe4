/*
 * Base for intervals identified by name: two NamedInterval objects are equal when their names are
 * equal, and the hash code is the name's.
 */
package ch.eldeza.intervalmusiccompositor.intervals;

import java.util.Observer;

public abstract class NamedInterval implements Observer {

    private final String name;

    protected NamedInterval(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof NamedInterval) {
            return name.equals(((NamedInterval) o).name);
        }
        // Any other type falls back to identity, which is false here because o cannot be this
        // object.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
