/*
 * Combines two collections into an insertion-ordered set without duplicates, and filters a
 * sequence of scopes into an e_2 result.
 */
package collect

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.utils.e_2

/**
 * Returns base as is when collection is empty, even if base is null, and collection itself when
 * base is null; otherwise base [1,2] plus [2,3] gives [1,2,3].
 */
fun <T> mergeCollections(base: Collection<T>?, collection: Collection<T>): Collection<T>? {
    if (collection.isEmpty()) {
        return base
    }
    if (base == null) {
        return collection
    }
    val result: LinkedHashSet<T>
    if (base is LinkedHashSet<*>) {
        // an existing LinkedHashSet is extended in place
        result = (base as LinkedHashSet<T>)
        result.addAll(collection)
    } else {
        result = LinkedHashSet(base)
        result.addAll(collection)
    }
    return result
}

// Collects the given scopes, skipping nulls and MemberScope.a_2.b.
fun toMemberScopeSet(scopes: Iterable<MemberScope?>): e_2<MemberScope> {
    val result = e_2<MemberScope>()
    for (scope in scopes) {
        if (scope != null && scope !== MemberScope.a_2.b) {
            result.add(scope)
        }
    }
    return result
}
