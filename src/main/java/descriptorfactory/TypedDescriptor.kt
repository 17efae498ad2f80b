package descriptorfactory

import kotlin.reflect.jvm.internal.impl.descriptors.s0_2
import structure.MobileConnectState

/** Descriptor that exposes the [MobileConnectState] it was created from. */
interface TypedDescriptor : s0_2 {
    /**
     * Gives back the MobileConnectState this descriptor was built from.
     */
    fun getSource(): MobileConnectState
}
