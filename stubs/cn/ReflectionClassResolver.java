// Stands in for the IMG.LY PhotoEditor SDK's class resolver (cn.ReflectionClassResolver), which is not served.
package cn;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public final class ReflectionClassResolver {
    private ReflectionClassResolver() {}

    public static <T> Class<T> toJavaClass(KClass<T> kClass) {
        return JvmClassMappingKt.getJavaClass(kClass);
    }
}
