package descriptorfactory

import structure.MobileConnectState

/** Creates a typed descriptor for a MobileConnectState. */
interface DescriptorFactory {
    /**
     * The return type is non-null, so every state yields a descriptor.
     */
    fun createDescriptor(state: MobileConnectState): TypedDescriptor
}
