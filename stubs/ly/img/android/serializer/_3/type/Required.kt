// Stands in for the IMG.LY SDK's serializer annotation Required (ly.img.android.serializer._3.type), which is not
// served: marks a field of the edit file that must be present.
package ly.img.android.serializer._3.type

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Required
