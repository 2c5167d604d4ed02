/*
 * Hands out a stable integer id for each distinct non-null object, kept in two maps so either one
 * can be looked up from the other.
 */
package unnamed;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Objects;

public class IdMap<E>
{
    public final HashMap<E, Integer> idByObject = new HashMap<>();
    public final SparseArray<E> objectById = new SparseArray<>();
    public int nextId = 1;

    public int getOrAddId(E object) {
        Objects.requireNonNull(object);

        Integer id = idByObject.get(object);

        if (id != null) {
            return id;
        }

        // Ids start at 1 and only grow, so 0 is never issued and no id is reused.
        id = nextId++;

        idByObject.put(object, id);
        objectById.put(id, object);

        return id;
    }

    public E getObject(int id) {
        return objectById.get(id);
    }
}
