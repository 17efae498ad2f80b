/*
 * Supplies the declared functions of a function class scope based on the class's kind. A plain
 * Function kind gets one member created with the flag false, and a SuspendFunction kind gets one
 * created with true. Every other kind gets none.
 */
package functions

import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionClassKind
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.scopes.GivenFunctionsMemberScope
import kotlin.reflect.jvm.internal.impl.storage.StorageManager

class FunctionClassMemberScope(storageManager: StorageManager, containingClass: FunctionClassDescriptor) : GivenFunctionsMemberScope(storageManager, containingClass) {
    protected override fun computeDeclaredFunctions(): List<FunctionDescriptor> {
        // The cast relies on the constructor, which only accepts a FunctionClassDescriptor as the
        // containing class.
        return when((containingClass as FunctionClassDescriptor).functionKind) {
            FunctionClassKind.Function -> {
                listOf(FunctionMemberDescriptor.create(containingClass as FunctionClassDescriptor, false))
            }
            FunctionClassKind.SuspendFunction -> {
                listOf(FunctionMemberDescriptor.create(containingClass as FunctionClassDescriptor, true))
            }
            else -> {
                emptyList()
            }
        }
    }
}
